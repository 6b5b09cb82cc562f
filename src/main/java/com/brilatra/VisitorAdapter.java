/*
 * Renders visitor rows from JSON objects held in the inherited array, and opens a user's page when
 * a row is clicked. getView pulls uid, head, nick and time from each object, then binds the head
 * image with Glide and the texts to views cached in the row tag. Click maps list positions to
 * array indexes and starts UserActivity with the chosen uid.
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
import com.list.Adapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorAdapter extends Adapter {

	public Context context;
	public LayoutInflater inflater;
	public VisitorAdapter(Context c){
		context=c;
		inflater=LayoutInflater.from(context);		
	}

	@Override
	public void Click(int position) {
		try
		{
			// Clicks are ignored while the list view reports click as false.
			if (!listview.click) return;
			// Position 0 is skipped and position n reads array index n-1, so position 3 opens the
			// visitor at index 2.
			if (position<1) return;
			JSONObject obj= (JSONObject)array.get(position-1);
			String uid=obj.getString("uid");
			Intent it=new Intent(context,UserActivity.class);
			Bundle b=new Bundle();
			b.putString("uid",uid);
			it.putExtras(b);
			context.startActivity(it);		
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}
		catch(Exception ex){}		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String uid="";
		String nick="";
		String time="";
		String head="";
		try{
		JSONObject obj= (JSONObject)array.get(position);
		uid=obj.getString("uid");
		head=obj.getString("head");
		// A missing nick also leaves time empty, but uid and head are already kept; if uid or head
		// is missing, the outer catch leaves every later field empty.
		try{
		nick=obj.getString("nick");
		time=obj.getString("time");
		}catch(JSONException e) {}
		}catch(JSONException e) {}
		
		Cache cache;
		if (convertView==null){
			convertView=inflater.inflate(R.layout.visitor_item,parent,false);
			cache = new Cache();	
			cache.head=(RoundImageView)convertView.findViewById(R.id.head);
			cache.nick=(TextView)convertView.findViewById(R.id.nick);
			cache.time=(TextView)convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		}
		else{
			cache=(Cache)convertView.getTag();
		}
		Glide.with(context).load(head).
		placeholder(R.drawable.empty_circle).into(cache.head);
		cache.nick.setText(nick);
		cache.time.setText(time);
		return convertView;	
	}
	
	private final class Cache {
		public RoundImageView head;
		public TextView nick;
		public TextView time;
	}

}
