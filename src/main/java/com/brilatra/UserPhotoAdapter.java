/*
 * Shows a user's photos from a list of URL strings set through setArray. Each cell loads its image
 * with Glide and keeps its position in the content description. Tapping a cell opens
 * PhotoViewActivity with every URL and the tapped index. Request parses query values such as sum
 * and num out of each URL.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;
import com.bramerel.Pic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tools.User;

public class UserPhotoAdapter extends Adapter {
	public ArrayList array;
	public Context context;
	public LayoutInflater inflater;
	public String uid;
	User user;
	
	/**
	 * Overwritten by every getView call, so they hold only the values from the last row bound.
	 */
	String sum = "";
	String num = "";
	
	public UserPhotoAdapter(Context c,String uid) {
		this.context = c;
		user = new User(c);
		inflater = LayoutInflater.from(c);
		this.uid =uid;
	}
	
	public int getCount() {
		return array.size();
	}
	
	public void setArray(ArrayList array){
		this.array = array;
	}

	public Object getItem(int position) {
		if (position >= getCount()) {return null;}
		return array.get(position);
	}

	public long getItemId(int id) {
		return id;
	}
	
	/**
	 * Returns the last value of key name among the query parameters, or "" if absent. Appending
	 * "&1=1" makes split return a trailing part. A part without "=" is skipped.
	 */
	public String Request(String url,String name){
	String result = "";
	// A quick check: without "name=" anywhere in the URL the result stays "". A longer key ending
	// in name also passes this check but finds no exact key in the loop. For example,
	// "a.jpg?sum=3&num=5" with "num" splits into "sum=3", "num=5" and "1=1" and returns "5".
	int at = url.indexOf(name+"=");
	if (at != -1){
		int i = url.indexOf("?");
		if (i != -1){url = url.substring(i+1);}
		String[] parts = (url+"&1=1").split("&");
		for (int k=0;k<parts.length;k++){
			int eq = parts[k].indexOf("=");
			if (eq == -1) continue;
			String key = parts[k].substring(0,eq);
			String value = parts[k].substring(eq+1);
			if (key.equals(name)){
				result = value;
			}
		}
	}
	return result;
}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.user_photo_item, parent,false);
			cache = new Cache();
            cache.photo = (ImageView)convertView.findViewById(R.id.photo);
            cache.photo_lock = (RelativeLayout)convertView.findViewById(R.id.photo_lock);
            cache.lock_sum = (TextView)convertView.findViewById(R.id.lock_sum);
            convertView.setTag(cache);
		}else{cache = (Cache)convertView.getTag();}
		
		String url = array.get(position).toString();
		sum = Request(url,"sum");
		num = this.Request(url,"num");
		// The lock overlay is hidden on every row, including recycled ones.
		cache.photo_lock.setVisibility(View.GONE);
		
		if (Util.isOnMainThread()){
			Glide.with(context.getApplicationContext()).load(array.get(position).toString()).placeholder(R.drawable.empty).into(cache.photo);
		}
		
		// The position is stored as text so the shared click listener knows which photo was
		// tapped.
		cache.photo.setContentDescription(""+position);
		cache.photo.setOnClickListener(click);
	
		return convertView;
	}
	
	
	
	private View.OnClickListener click = new View.OnClickListener() {
	public void onClick(View v) {
				// Passes the full URL list as Pic objects, plus the tapped index as the string
				// "cur".
				String id = (String) v.getContentDescription();
				
				Intent intent = new Intent(context, PhotoViewActivity.class);
				Bundle b = new Bundle();
				
				List<Pic>lists = new ArrayList<Pic>();
			    for (int i=0;i < array.size();i++){
			    		String url = array.get(i).toString();
			    		lists.add(new Pic(url));
			    	}
			    	
			    b.putSerializable("pics", (Serializable) lists);
				b.putString("cur", id);
				b.putString("type", "photo");
				
				// NEW_TASK lets a non-Activity context start the viewer. EXCLUDE_FROM_RECENTS
				// keeps the viewer out of the recent-apps list.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtras(b);
				context.startActivity(intent);
				
			}
        };
	
	private final class Cache {
        public ImageView photo;
        public RelativeLayout photo_lock;
        public TextView lock_sum;
    }
}
