/*
 * Shows a list of blocked users, each row with an avatar, a nickname and a remove button, built
 * from the JSON rows in the inherited array. Tapping a row opens UserActivity for that uid. The
 * remove button goes through the shared click listener to a confirm dialog, and on confirm Del2
 * drops the row from the array, refreshes the list and tells the server on a background thread.
 * getView stores the uid and the row position on each button so the listener can read them back.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.Adapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class BlackAdapter extends Adapter {

    public Context context;
    public LayoutInflater inflater;
    User user;

    public BlackAdapter(Context context){
        this.context=context;
        this.user=new User(context);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Row positions here are one ahead of array indexes, so position 1 reads array[0]. Positions
     * below 1, and taps while listview.click is false, do nothing. Any failure, such as a row with
     * no uid, is swallowed and nothing opens.
     */
    public void Click(int pos) {
        try {

            if (listview.click == false) {return;}
            if(pos<1){return;}
            JSONObject jo =  (JSONObject)array.get(pos-1);
            String uid = jo.getString("uid");
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        }catch (Exception e){

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;

        String head = "";
        String nick = "";
        String uid = "";
        // A row without uid leaves all three strings empty. A row with uid but no head keeps head
        // and nick empty, and a row with head but no nick keeps only nick empty.
        try {
            JSONObject jo = (JSONObject)array.get(position);
            uid = jo.getString("uid");
            try{
                head = jo.getString("head");
                nick = jo.getString("nick");
            }catch (JSONException e){

            }

        } catch (JSONException e) {}



        // A recycled row view carries its Cache as the tag, so the findViewById lookups run once
        // per inflated view.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.black_item, parent, false);
            cache = new Cache();

            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.btn_del = (Button) convertView.findViewById(R.id.btn_del);

            convertView.setTag(cache);

        } else {
            cache = (Cache) convertView.getTag();
        }

        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);

        cache.nick.setText(nick);

        // The button carries the uid in its content description and the array index in its tag;
        // the click listener reads both back.
        cache.btn_del.setContentDescription(uid);
        cache.btn_del.setTag(position);
        cache.btn_del.setOnClickListener(click);

        return convertView;
    }

    /**
     * Only btn_del gets this listener in getView. Its id breaks out of the switch and reaches Del
     * with the stored position and uid, while ids not listed return without doing anything.
     */
    private View.OnClickListener click=new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String uid = (String) view.getContentDescription();
            int id = view.getId();
            switch (id) {
                case R.id.head:
                    SeeUser(uid);
                    break;
                case R.id.nick:
                    SeeUser(uid);
                    break;
                case R.id.btn_del:
                    break;
                default:
                    return;
            }
            int position = (Integer) view.getTag();
            Del(position, uid);
        }
    };

    private final class Cache {
        public RoundImageView head;
        public TextView nick;
        Button btn_del;
    }

    public void Del(final int position, final String uid2){

        if(context==null){return;}

        MsgDialog m = new MsgDialog(context,
                "黑名单", "确定移除黑名单吗？",
                "取消", "确定");

        m.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String str)
            {
                if (str.equals("ok")) {
                    Del2(position,uid2);
                }
            }
        };

        m.show();
    }
    /**
     * The row leaves the list at once, before the server request is made; the request runs off the
     * main thread and its reply is not read.
     */
    public void Del2(final int position,final String uid2){
        array.remove(position);
        notifyDataSetChanged();

        final String uid = user.getUID();
        final String url= App.getServer()+"home/black.del.jsp?uid="+uid+"&uid2="+uid2;
        new Thread(){
            public void run(){
                myURL.get(url);
            }
        }.start();
    }

    public void SeeUser(String uid) {
        Intent intent = new Intent(context, UserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

}
