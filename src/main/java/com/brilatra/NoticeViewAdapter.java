/*
 * Shows each user record from the inherited JSON array as a visitor_item row with a round avatar
 * loaded by Glide, a nickname and a time. Clicking a row opens UserActivity for that record's uid.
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

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeViewAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    public NoticeViewAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Fields default to empty; a missing key leaves that field and every later one empty.
        String head = "";
        String time = "";
        String nick = "";
        try {
            JSONObject obj = array.get(position);
            // 缺少 uid 的条目不显示内容
            obj.getString("uid");
            head = obj.getString("head");
            nick = obj.getString("nick");
            time = obj.getString("time");
        } catch (JSONException e) {

        }
        // 自定义视图
        final Cache cache;
        // Rows are recycled, and the Cache tag keeps the looked-up views so each is found only
        // once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.visitor_item, parent, false);
            cache = new Cache();
            cache.head = convertView.findViewById(R.id.head);
            cache.nick = convertView.findViewById(R.id.nick);
            cache.time = convertView.findViewById(R.id.time);
            convertView.setTag(cache);
        } else
            cache = (Cache) convertView.getTag();
        //数据填充
        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
        cache.nick.setText(nick);
        cache.time.setText(time);
        return convertView;
    }

    /**
     * Any exception is ignored, so a record without uid does nothing on click. The Activity cast
     * runs after startActivity, so it can only affect the transition animation.
     */
    @Override
    public void Click(int position){
        try {
            JSONObject obj = array.get(position);
            String uid = obj.getString("uid");
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (Exception e) {
        }
    }

    private final class Cache {
        public RoundImageView head;
        public TextView nick;
        public TextView time;
    }
}
