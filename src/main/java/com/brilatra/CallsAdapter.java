/*
 * Binds call-history rows with an avatar, a nickname, the age on a gender-coloured badge, an
 * address, the call result, a time and a call-direction icon. Tapping a row opens UserActivity for
 * its uid. A long press shows a one-item dialog whose delete choice goes to Del, which drops the
 * row locally and then sends the delete to the server on a worker thread. Rows whose style is
 * "chatting" get yellow result text, and all others get grey.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class CallsAdapter extends MyAdapter {

    public Context context;
    public LayoutInflater inflater;
    User user;
    /**
     * Both colours are resolved once in the constructor, so getView does not look them up for
     * every row.
     */
    int yellow = 0;
    int grey = 0;

    public CallsAdapter(Context context){
        this.context=context;
        this.user=new User(context);
        inflater = LayoutInflater.from(context);

        yellow = context.getResources().getColor(R.color.yellow);
        grey = context.getResources().getColor(R.color.grey);
    }


    /**
     * pos is used directly as the array index. A bad index or a missing uid is caught, and nothing
     * opens.
     */
    public void Click(int pos) {
        try {
            JSONObject jo =  (JSONObject)array.get(pos);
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

    public void LongClick(final int position){

        final ListDialog dialog = new ListDialog(context);
        dialog.show();

        // The dialog is dismissed on any pick, but only the "delete" item leads to Del.
        dialog.listener = new ListDialog.ListDialogListener() {
            public void Select(String id, String value) {
                dialog.dismiss();
                if(id.equals("delete")){
                    Del(position);
                }
            }
        };

        dialog.setTitle("none");
        JSONArray jo = new JSONArray();

        try{
            // The item list is a JSON literal with one entry; if it failed to parse, the empty
            // array made above would be passed to the dialog instead.
            jo = new JSONArray("[{'id':'delete','value':'删除该记录'}]");
        }catch(JSONException e){
            e.printStackTrace();
        }
        dialog.SetJSON(jo);
    }

    public void Del(int pos){

        try{
            final String sid = user.getSID();
            // uid and t are read before the row is removed, because afterwards the index no longer
            // points at this record. Any error here, such as a missing key, stops the delete
            // before the list changes.
            JSONObject jo =  (JSONObject)array.get(pos);
            final String uid2 = jo.getString("uid");
            final String t = jo.getString("t");
            array.remove(pos);
            notifyDataSetChanged();

            new Thread() {
                public void run() {
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("sid", sid);
                    params.put("uid2", uid2);
                    params.put("time", t);

                    String server = App.getServer() + "home/calls.del.jsp";
                    // sid, uid2 and time are sent as query parameters on a GET, and the reply is
                    // ignored.
                    String url = server + "?sid=" + sid + "&uid2=" + uid2 + "&time=" + t;
                    myURL.get(url);
                }
            }.start();
        }catch(Exception e){}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;

        String uid="";
        String gender ="";
        String age = "";
        String nick = "";
        String head = "";
        String time = "";
        String address = "";
        String chat_res = "";
        String style = "";

        // Keys are read in order, so the first missing key leaves that field and every later one
        // empty. A missing head leaves no "?t=1", and a missing style gives grey result text.
        try {
            JSONObject jo = array.get(position);

            uid = jo.getString("uid");
            gender = jo.getString("gender");
            age = jo.getString("age");
            nick = jo.getString("nick");
            // A fixed "?t=1" is appended to the avatar address before it is handed to Glide.
            head = jo.getString("head")+"?t=1";
            time = jo.getString("time");
            address = jo.getString("address");
            chat_res = jo.getString("chat_res");
            style = jo.getString("style");

        } catch (JSONException e) {}


        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.calls_item, parent, false);

            cache.head = (RoundImageView) convertView.findViewById(R.id.head);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.age = (TextView) convertView.findViewById(R.id.age);
            cache.address = (TextView) convertView.findViewById(R.id.address);
            cache.res = (TextView) convertView.findViewById(R.id.res);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.style = (ImageView) convertView.findViewById(R.id.style);

            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }


        cache.nick.setText(nick);
        cache.time.setText(time);
        cache.address.setText(address);
        cache.res.setText(chat_res);

        cache.age.setText(age);
        // Padding is saved before the background change and restored after it, because setting a
        // background drawable can replace the view's padding with the drawable's own.
        int pb = cache.age.getPaddingBottom();
        int pt = cache.age.getPaddingTop();
        int pr = cache.age.getPaddingRight();
        int pl = cache.age.getPaddingLeft();

        if (gender.equals("boy")) {
            cache.age.setBackgroundResource(R.drawable.gender_boy_small);
        } else {
            cache.age.setBackgroundResource(R.drawable.gender_girl_small);
        }

        cache.age.setPadding(pl, pt, pr, pb);

        // Each known style value selects its own icon; "chatting" also turns the result text
        // yellow.
        if (style.equals("called0")) {cache.style.setImageResource(R.drawable.called0);}
        if (style.equals("called1")) {cache.style.setImageResource(R.drawable.called1);}
        if (style.equals("caller0")) {cache.style.setImageResource(R.drawable.caller0);}
        if (style.equals("caller1")) {cache.style.setImageResource(R.drawable.caller1);}
        if (style.equals("chatting")) {cache.style.setImageResource(R.drawable.call_chatting);cache.res.setTextColor(yellow);
        }else{cache.res.setTextColor(grey);}

        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);

        return convertView;
    }

    private final class Cache {
        public RoundImageView head;
        public TextView nick;
        public TextView age;
        public TextView address;
        public TextView res;
        public TextView time;
        public ImageView style;
    }

    /**
     * Opens UserActivity for the uid held in the clicked view's content description, with the same
     * transition that Click uses.
     */
    private View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String uid = (String) view.getContentDescription();

            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };



}
