/*
 * Turns a list of JSON records, each with uid, head, nick, time and anon keys, into rows showing
 * an avatar, a nickname and a time, and opens a profile when a row is clicked. getView keeps each
 * row's child views in a Cache stored as the view's tag, so findViewById runs only when a row is
 * first inflated. Click reads the same array entry and either shows an anonymous-user toast or
 * starts UserActivity with the uid.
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

import tools.MyToast;

public class TalkPraiseAdapter extends MyAdapter {
	public Context context;
	public LayoutInflater inflater;
	
	public TalkPraiseAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public void Click (int position) {
		// Every exception is swallowed here, so a record missing uid or anon makes the click do
		// nothing.
		try {JSONObject jo = (JSONObject) array.get(position);
			String uid = jo.getString("uid");
			String anon = jo.getString("anon");
			// Only the exact string "yes" counts as anonymous; any other value opens the profile.
			if (anon.equals("yes"))
				MyToast.show(context, "匿名用户");
			else {
				Intent intent = new Intent(context, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("uid", uid);
				intent.putExtras(bundle);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);  
			}
	} catch (Exception e) {}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 得到JSONObject道具
		JSONObject jo;
		// The empty defaults let a broken record still render: getString throws at the first
		// missing key, so if "nick" is missing, nick, time and anon stay empty while head is
		// already set.
		String uid = "";
		String nick = "", head = "", time = "", anon = "";
		try {
			jo = (JSONObject) array.get(position);
			uid = jo.getString("uid");
			head = jo.getString("head");
			nick = jo.getString("nick");
			time = jo.getString("time");
			anon = jo.getString("anon");
		} catch (JSONException e1) {}
		
		Cache cache = null;
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.visitor_item, parent, false);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			
			convertView.setTag(cache);
		} else
			cache = (Cache) convertView.getTag();
		// The image is loaded on every bind, not just on inflate, so a recycled row replaces the
		// previous row's avatar.
		Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
				
		cache.nick.setText(nick);
		cache.time.setText(time);
		
		return convertView;
	}

	/**
	 * Holds one row's child views so a recycled row skips findViewById.
	 */
	class Cache {
		RoundImageView head;
		TextView nick;
		TextView time;
	}
	
	
}
