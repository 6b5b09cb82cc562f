/*
 * Supplies photo grid cells. Each cell shows a Glide-loaded image from the photo's path and a
 * check mark whose drawable follows the photo's checked flag. The act string given at construction
 * picks a mode; when it is "cut", the check mark is hidden on every cell.
 */
package com.elteren.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brilatra.R;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {
	private List<Photo> PhotoList ;
	public LayoutInflater inflater;
	private Context context;
	/**
	 * Drawable ids for the check mark's unchecked and checked states.
	 */
	final int checked_off = R.drawable.photo_check; 
	final int checked_on = R.drawable.photo_check_on; 
	
	/**
	 * Must not be null, since getView calls act.equals; the constructor overwrites this default.
	 */
	String act = "";
	
	public PhotoAdapter(Context context, List<Photo> l, String act){
		this.PhotoList = l;
		this.context = context;
		this.act = act;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return PhotoList.size();
	}

	@Override
	public Object getItem(int i) {
		return PhotoList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		Cache cache = null;
		if(view==null){
			cache = new Cache();
			view = inflater.inflate(R.layout.add_photo_item, arg2, false);
			
			cache.photo = (ImageView)view.findViewById(R.id.photo);
			cache.check = (ImageView)view.findViewById(R.id.check);
			

			view.setTag(cache);
		
		} else {
			cache = (Cache)view.getTag();			
		}
		Photo p = PhotoList.get(position);
		p.getID();

		String path = p.getPath();

		// Both branches set the background, so a recycled cell never keeps the previous photo's
		// check state.
		if(p.getChecked()){
			cache.check.setBackgroundResource(checked_on);
		}else{
			cache.check.setBackgroundResource(checked_off);
		}
		
		if(act.equals("cut")){
			//切图模式，不显示check
			cache.check.setVisibility(View.GONE);
		}
		
		Glide.with(context)
	     .load(path)
	     .placeholder(R.drawable.empty)
	     .into(cache.photo);
		
		return view;
	}
	
	class Cache{
		ImageView photo;
		ImageView check;
	}

}
