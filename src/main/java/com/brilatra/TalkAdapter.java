/*
 * Renders talk posts from a JSON array as list rows and handles their taps: the avatar or nickname
 * opens the poster's profile, and the row opens the post's messages. Each row stores the ids it
 * needs in content descriptions, so shared listeners read them back from the tapped view without
 * per-row state. Act writes an action into the item's local "state", refreshes the list, then
 * reports the action to the server on a background thread using the uid read at construction.
 * Deletion goes through AskDel, which confirms first, then calls Act and removes the item locally.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkAdapter extends MyAdapter
{


    public TalkAdapter(Context c)
    {
        inflater = LayoutInflater.from(c);
        context = c;

        user = new User(context);
        // Read once here; Act sends this uid with every action request.
        uid = user.getUID2();
        sid = user.getSID2();

    }

    @Override
    public int getViewTypeCount()
    {
        return 6;
    }

    String uid = "";
    String sid = "";

    private View.OnClickListener user_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The poster id comes from the content description set in getView; "0" marks an
            // anonymous post and shows a toast instead of opening the profile.
            String uid = (String) v.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            if (uid.equals("0"))
                MyToast.show(context, "对方匿名发布");
            else
                context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };


    private View.OnClickListener click = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // The row's content description holds the post id, passed on to TalkMsgActivity as
            // "talk_id".
            String talk_id = (String) v.getContentDescription();
            Intent intent = new Intent(context, TalkMsgActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("talk_id", talk_id);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    /**
     * Expects a view whose content description is the array position as text and whose tag is the
     * action name; "del" goes through a confirmation, any other action runs at once.
     */
    View.OnClickListener act_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {

            // A non-numeric content description throws NumberFormatException here.
            int position = Integer.parseInt((String) view.getContentDescription());

            String act=view.getTag().toString();

            if(act.equals("del"))  AskDel(position,act);
            else  Act(position,act);
        }
    };

    /**
     * Shows a confirmation dialog; only the "ok" choice sends the delete and removes the item at
     * position from the local array.
     */
    public void AskDel(int position,String act)
    {
        MsgDialog dialog = new MsgDialog(context, "温馨提示",
                "确定删除吗？", "", "取消", "确定");

        dialog.listener = new MsgDialog.MsgDialogListener()
        {
            @Override
            public void Select(String act)
            {

                if (act.equals("ok"))
                {
                    Act(position, "del");
                    // Act runs first because it reads the post id from the element at position;
                    // after the removal that index holds the next item, or none.
                    array.remove(position);
                    notifyDataSetChanged();
                }
            }
        };

        dialog.show();

    }



    /**
     * Reads the post id into the shared id field, stores act as the item's "state" and refreshes
     * the rows before starting the request thread; on a JSONException the error text is toasted
     * and the request is still sent.
     */
    public void Act(int position,String act)
    {

        try
        {
            JSONObject json;
            json = (JSONObject) array.get(position);
            id=json.getString("id");
            json.put("state",act);
            notifyDataSetChanged();
        } catch ( JSONException e)
        {
            MyToast.show(context,e.toString());
        }


        // Copied into a final local so the thread sends this call's action.
        final String action = act;
        Thread thread = new Thread()
        {
            public void run()
            {
                // The URL is built inside the thread from the id field as it stands when the
                // thread runs.
                String myurl = context.getString(R.string.server) + "talk/act.jsp";
                myurl += "?uid=" + uid + "&id=" + id+"&act="+action;
                // The response is not read, so the user gets no result for the action.
                myURL.get(myurl);
                Log.e("123","myurl:"+myurl);
            }
        };
        thread.start();

    }


    /**
     * Holds the id of the item most recently passed to Act and is read by Act's request thread.
     */
    String id="";

    //提取对象
    public View getView(int p, View v, ViewGroup vg)
    {

        JSONObject json;

        String uid = "";
        String id = "";
        String head = "";
        String nick = "";
        String title = "";
        String content = "";
        String time = "123";
        String price_text="";
        int reply_num = 0;
        int view_num = 0;
        // Keys are read in order inside one try, so the first missing key or decoding failure
        // leaves that field and every later one at its default; for example, a missing "title"
        // still shows uid, nick, head, time and content, but no title, id, counts or price.
        try
        {
            json = (JSONObject) array.get(p);
            uid = json.getString("uid");
            // Anonymous posts get uid "0", which user_click treats as anonymous.
            if(json.getString("anon").equals("yes")) uid="0";
            nick = json.getString("nick");
            String gender = json.getString("gender");
            head = json.getString("head");
            time = json.getString("time");
            content = json.getString("content");
            // content and title arrive URL-encoded and are decoded as UTF-8, so "a+b%21" becomes
            // "a b!".
            content = URLDecoder.decode(content, "UTF-8");
            title = json.getString("title");
            title = URLDecoder.decode(title, "UTF-8");
            id = json.getString("id");
            view_num = json.getInt("praise_num");
            json.getInt("view_num");

            reply_num = json.getInt("reply_num");
            price_text = json.getString("price_text");

            String state=json.getString("state");


        } catch (JSONException | UnsupportedEncodingException e)
        {
        }

        Cache cache;
        // Recycled rows reuse the Cache from their tag, so views are looked up only on first
        // inflation.
        if (v == null)
        {
            cache = new Cache();
            v = inflater.inflate(R.layout.talk_item, vg, false);

            cache.nick = (TextView) v.findViewById(R.id.nick);
            cache.head = (RoundImageView) v.findViewById(R.id.head);
            cache.time = (TextView) v.findViewById(R.id.time);
            cache.title = (TextView) v.findViewById(R.id.title);
            cache.content = (TextView) v.findViewById(R.id.content);
            cache.view_num = (TextView) v.findViewById(R.id.view_num);
            cache.reply_num = (TextView) v.findViewById(R.id.reply_num);
            cache.price_text = (TextView) v.findViewById(R.id.price_text);


            v.setTag(cache);
        } else
        {
            cache = (Cache) v.getTag();
        }


        cache.reply_num.setText(reply_num + "");
        cache.view_num.setText(view_num + "");

        // Ids go into content descriptions so user_click and click can read them back from the
        // tapped view; the listeners are set on every bind because a recycled row may now show a
        // different post.
        cache.nick.setContentDescription(uid);
        cache.head.setContentDescription(uid);

        cache.nick.setOnClickListener(user_click);
        cache.head.setOnClickListener(user_click);

        v.setContentDescription(id);
        v.setOnClickListener(click);

        // Both branches set text, so a recycled row never keeps an older post's price.
        if(!price_text.equals("")) cache.price_text.setText(price_text);
        else cache.price_text.setText("");

        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
        cache.nick.setText(nick);
        cache.time.setText(time);
        cache.title.setText(title);
        cache.content.setText(content);

        return v;
    }

    private final class Cache
    {

        public RoundImageView head;
        public TextView nick;
        public TextView time;
        public TextView title;
        TextView reply_num;
        TextView price_text;

        TextView view_num;
        public TextView content;

    }

    public JSONArray jsons;

    public LayoutInflater inflater;
    public Context context;
    public User user;
}
