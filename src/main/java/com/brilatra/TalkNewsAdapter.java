/*
 * An adapter for notification rows. Each row is a JSONObject in the inherited array, shown as
 * nick, avatar, decoded content and time in the letters_item layout, with views held in a Cache.
 * Tapping the name or avatar opens UserActivity for the row's uid. Tapping the row or its content
 * marks it read locally, sends a read action to news.act.jsp on a background thread, and opens
 * TalkMsgActivity at that talk, message and reply. The listeners find their row through the uid or
 * index stored as the view's content description.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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

public class TalkNewsAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    public JSONArray jsons;
    public User user;
    public String sid;

    public TalkNewsAdapter(Context c) {
        this.inflater = LayoutInflater.from(c);
        this.context = c;
        this.user = new User(c);
        this.sid = this.user.getSID2();
    }

    //重载单击事件
    public void Click(int position){
        MyToast.show(context, "123");
    }

    //重载长按事件
    public void LongClick(int position){
        MyToast.show(context, "456");
    }

    View.OnLongClickListener longClick =  new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            MyToast.show(context, "123");
            return true;
        }
    };

    //构造列表
    public View getView(int index, View view, ViewGroup parent) {
        //每一行的属性
        String uid = "",nick = "",time = "123";
        // These defaults stay in place for any key after a failing one, since the first
        // JSONException skips the rest of the block, so a row with no time shows "123".
        String content = "", head = "";
        try {
            JSONObject obj = (JSONObject) array.get(index);
            uid = obj.getString("uid");
            nick = obj.getString("nick");
            head = obj.getString("head");
            time = obj.getString("time");
            content = obj.getString("content");
            content = URLDecoder.decode(content, "UTF-8");

            String id = obj.getString("id");
            String talk_id = obj.getString("talk_id");
            String item_text = obj.getString("item_text");
            String state = obj.getString("state");

        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) { }finally{}


        Cache cache;
        // A new row is inflated only when there is no recycled view; a recycled view brings back
        // its Cache from its tag.
        if (view == null) {
            cache = new Cache();
            view = this.inflater.inflate(R.layout.letters_item, parent,false);

            cache.nick =  (TextView) view.findViewById(R.id.nick);
            cache.head = (RoundImageView) view.findViewById(R.id.head);
            cache.content = (TextView) view.findViewById(R.id.content);
            cache.time = (TextView) view.findViewById(R.id.time);
            cache.num = (TextView) view.findViewById(R.id.num);
            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }

        //隐藏用户未读信件的小圆点
        cache.num.setVisibility(View.GONE);

        //点击用户名称跳转到用户页面
        cache.nick.setContentDescription(uid);
        // Nick and avatar carry the uid for user_click, while the content and row carry the index
        // for talk_click.
        cache.head.setContentDescription(uid);
        cache.nick.setOnClickListener(user_click);
        cache.head.setOnClickListener(user_click);

        //进入主帖子页面
        cache.content.setContentDescription("" + index);
        cache.content.setOnClickListener(talk_click);

        //进入主帖子页面
        view.setContentDescription("" + index);
        view.setOnClickListener(talk_click);
        view.setOnLongClickListener(longClick);

        // The head value is loaded as given, with no server prefix added.
        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);

        cache.nick.setText(nick);
        cache.content.setText(content);
        cache.time.setText(time);

        return view;
    }


    // 点击用户，跳转到用户页面
    private View.OnClickListener user_click = new View.OnClickListener() {
        public void onClick(View view) {
            // The description was set from a String, so this cast holds. A uid of "0" marks an
            // anonymous post, so a toast shows instead of the profile, while the transition below
            // runs either way.
            String uid = (String) view.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            if (uid.equals("0")) {
                MyToast.show(context, "对方匿名发布");
            } else {
                context.startActivity(intent);
            }
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };


    //进入帖子页面
    private View.OnClickListener talk_click = new View.OnClickListener() {
        public void onClick(View view) {
            String talk_id="",msg_id = "",reply_id="",id = "";
            // The index comes from the description that getView set to the row position.
            int index = Integer.parseInt( (String) view.getContentDescription() );

            //打开查看文章信息
            try {
                // The row's state becomes "read" in the array itself, so redrawing shows it as
                // read before the server answers.
                JSONObject obj = (JSONObject) array.get(index);
                id = obj.getString("id");
                talk_id = obj.getString("talk_id");
                msg_id = obj.getString("msg_id");
                reply_id = obj.getString("reply_id");

                //标记为已读
                obj.put("state","read");
                TalkNewsAdapter.this.notifyDataSetChanged();
            } catch (JSONException e) { }

            //发消息已读
            NewsAct(id,"read");


            Intent intent = new Intent(context, TalkMsgActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("talk_id", talk_id);
            bundle.putString("msg_id", msg_id);
            bundle.putString("reply_id", reply_id);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
    };


    /**
     * For id 9 and act "read", the GET goes to the server string +
     * "talk/news.act.jsp?id=9&act=read&sid=" followed by this adapter's sid.
     */
    public void NewsAct(final String id,final String act){
        try {
            new Thread(){
                public void run() {
                    String url = context.getString(R.string.server) + "talk/news.act.jsp";
                    url = url + "?id="+id+"&act="+act+"&sid="+sid;
                    myURL.get(url);
                }
            }.start();
        }catch(Exception err) {}finally{}
    }

    //缓存列表
    private final class Cache {
        /**
         * These view references are found once per inflated row and reused when the view is
         * recycled.
         */
        public TextView nick,num,time,content;
        public RoundImageView head;
    }
}
