/*
 * Shows a list of round profile photos. Each array entry is turned into a string and loaded by
 * Glide into a recycled row, whose photo view is cached in the row's tag. The array must be
 * supplied through setArray before the list asks for a count, because getCount reads its size
 * directly.
 */
package com.brilatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.Adapter;
import com.my.RoundImageView;

import java.util.ArrayList;

public class UserVisitorAdapter extends Adapter {
	public ArrayList array;
	
	public void setArray(ArrayList value){
		array=value;		
	}	
	public Context context;
	public LayoutInflater inflater;
	
public UserVisitorAdapter(Context context){
	this.context=context;
	inflater=LayoutInflater.from(context);	
}
public int getCount() {
	
	return array.size();
}

public Object getItem(int arg0) {
	
// Positions past the end give null instead of throwing.
if (arg0>=this.getCount())
	return null;
	

	return array.get(arg0);
}

public long getItemId(int position) {

	return position;
}



public View getView(int position, View convertView, ViewGroup parent) {
	Cache cache=null;
	if (convertView==null){
		convertView=inflater.inflate(R.layout.user_visitor_item,parent,false);
		cache=new Cache();
		cache.photo=(RoundImageView)convertView.findViewById(R.id.photo);		
		convertView.setTag(cache);
	}
	else{
		cache=(Cache)convertView.getTag();
	}
	// The image is loaded only when called on the main thread; otherwise a recycled row keeps
	// whatever image it showed before.
	if (Util.isOnMainThread()) {
		Glide.with(context.getApplicationContext()).
		load(array.get(position).toString()).
		placeholder(R.drawable.empty_circle).
		into(cache.photo);
	}
	return convertView;
}
private final class Cache
{
	public RoundImageView photo;
	
}

}
