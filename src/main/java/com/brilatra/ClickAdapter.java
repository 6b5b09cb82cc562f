/*
 * Renders each object in the loaded JSON array as a row with ip, the address in parentheses, and
 * time. Tapping a row opens UserActivity for that entry's uid. array and listview come from the
 * Adapter base. Row views are reused through a Cache kept in the view's tag.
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

import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class ClickAdapter extends Adapter {

	public Context context;
	public LayoutInflater inflater;	
	
	int yellow = 0;
	int grey = 0;
	
	User user;
	
	public ClickAdapter(Context context) {
		this.context = context;
		user = new User(context);
		inflater = LayoutInflater.from(context);
		
		yellow = context.getResources().getColor(R.color.yellow);
		grey = context.getResources().getColor(R.drawable.grey);
	}

	@Override
	public void Click(int i) {

		try {
			// Taps are ignored while the list's click flag is false.
			if (listview.click == false)
				return;
			
			// position 0 is the list header
			i = i - 1;
			if (i < 0)
				return;

			// A bad index or a missing uid throws, and the catch drops it, so the tap does
			// nothing.
			JSONObject object = (JSONObject) array.get(i);
			String uid = object.getString("uid");

			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);

			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			
		} catch (Exception e) {

		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Cache cache;

		String ip = "";
		String address = "";
		String time = "";

		try {
			// Fields are read in order, so a missing key leaves it and every later field empty.
			// For example, a missing "address" leaves both address and time as "" and the row
			// shows "()".
			JSONObject object = (JSONObject) array.get(position);
			ip = object.getString("ip");
			address = object.getString("address");
			time = object.getString("time");
		} catch (JSONException e) {

		}

		// A new row view is inflated only when there is none to reuse; otherwise the TextViews
		// come back from the tag without another findViewById.
		if (convertView == null) {
			cache = new Cache();
			
			convertView = inflater.inflate(R.layout.click_item, parent, false);		
			cache.ip = (TextView)convertView.findViewById(R.id.ip);
			cache.address = (TextView)convertView.findViewById(R.id.address);
			cache.time = (TextView)convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		
		cache.time.setText(time);
		cache.address.setText("(" + address + ")");
		cache.ip.setText(ip);

		return convertView;
	}

	private final class Cache {

		public TextView ip;
		public TextView address;
		public TextView time;

	}

	/**
	 * Reads the uid from the clicked view's content description, so any view using this listener
	 * must carry the uid there.
	 */
	private View.OnClickListener user_click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {


			String uid = (String) view.getContentDescription();
			
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);

			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			
		}
	};

}
