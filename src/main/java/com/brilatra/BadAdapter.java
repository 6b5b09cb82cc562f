/*
 * Renders list rows from the inherited JSON `array`, each row showing nick, remark, time and res
 * text plus a head image and a level image loaded by Glide. A click on a row opens UserActivity
 * for that row's uid.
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
import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class BadAdapter extends Adapter {

	public Context context;
	public LayoutInflater inflater;
	int yellow = 0, grey = 0;
	User user;

	public BadAdapter(Context c) {
		context = c;
		user = new User(context);
		inflater = LayoutInflater.from(c);
	}

	/**
	 * View holder kept in the row's tag, so a recycled row reuses its found views instead of
	 * searching again.
	 */
	private final class Cache{
		public ImageView head, level_img;
		public TextView nick, remark, time, res;
	}

	//点击
	@Override
	public void Click(int p) {
		String uid;
		try {
			// Clicks are ignored while the list has its click flag cleared.
			if(listview.click == false){
				return;
			}
			// Click positions run one ahead of array indices: p = 1 opens array item 0, and p = 0
			// is ignored.
			if(p < 1){
				return;
			}
			JSONObject item = (JSONObject) array.get(p - 1);
			uid = item.getString("uid");
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		} catch (Exception e) {

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    JSONObject json;
		String
				uid = "",
				nick = "",
				head = "",
				time = "",
				res = "",
				level_img = "",
				remark ="";
		// Keys are read in order; a missing key stops the reads, and the remaining values stay ""
		// and show blank in the row.
		try {
			json = (JSONObject) array.get(position);
			uid = json.getString("uid");
			nick = json.getString("nick");
			head = json.getString("head");
			// The head URL always gets "?t=1" appended before Glide loads it; if "head" is missing
			// the exception skips this step.
			head += "?t=1";

			level_img = json.getString("level_img");
			time = json.getString("time");
			res = json.getString("res");
			remark = json.getString("remark");

		} catch (JSONException e) {

		}

		Cache cache = null;
		if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.bad_item, parent, false);
            cache.head = (ImageView) convertView.findViewById(R.id.head);
            cache.level_img = (ImageView) convertView.findViewById(R.id.level_img);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.remark = (TextView) convertView.findViewById(R.id.remark);
            cache.time = (TextView) convertView.findViewById(R.id.time);
            cache.res = (TextView) convertView.findViewById(R.id.res);
            convertView.setTag(cache);
        } else {
            // A recycled row keeps its old views, but every field is set again below, so no text
            // from the previous item remains.
            cache = (Cache) convertView.getTag();
        }

        cache.nick.setText(nick);
        cache.remark.setText(remark);
        cache.time.setText(time);
        cache.res.setText(res);

        // Placeholders fill both images until Glide finishes loading. An empty or failing URL
        // keeps whatever Glide shows for a failed load.
        Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
        Glide.with(context).load(level_img).placeholder(R.drawable.empty).into(cache.level_img);

		return convertView;
	}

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
