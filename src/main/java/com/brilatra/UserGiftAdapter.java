/*
 * Shows a grid of gift images from a list of URLs set through setArray, which must run before
 * getCount is called. Position 0 always shows the fixed send-gift drawable. Other positions load
 * their URL with Glide.
 */
package com.brilatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;

import java.util.ArrayList;

public class UserGiftAdapter extends Adapter {
	public ArrayList array;
	public Context context;
	public LayoutInflater inflater;
	public UserGiftAdapter(Context c) {
		this.context = c;
		inflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return array.size();
	}
	
	public void setArray(ArrayList array){
		this.array = array;
	}

	public Object getItem(int position) {
		// Positions past the end give null. Negative positions are not checked.
		if (position >= getCount()) {return null;}
		return array.get(position);
	}

	/**
	 * The item id is simply the position.
	 */
	public long getItemId(int id) {
		return id;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache cache = null;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.user_gift_item, parent,false);
			cache = new Cache();
            cache.photo = (ImageView)convertView.findViewById(R.id.photo);
            convertView.setTag(cache);
		}else{cache = (Cache)convertView.getTag();}
		
		// Glide loads only on the main thread; elsewhere the fixed drawable is shown. The
		// application context ties the load to the app rather than to one activity.
		if (position == 0 || !Util.isOnMainThread()){
			cache.photo.setImageResource(R.drawable.user_gift_send);
		}else{
			Glide.with(context.getApplicationContext()).load(array.get(position).toString()).placeholder(R.drawable.empty).into(cache.photo);
		}
		
		return convertView;
	}
	
	private final class Cache {
        public ImageView photo;
    }
}
