/*
 * Supplies list cells that each show one photo, loaded by Glide from the photo's path with a
 * placeholder; the checked flag is only logged, not drawn. Recycled cells keep their ImageView in
 * a ViewCache tag.
 */
package com.elteren.photo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brilatra.R;

import java.util.List;

public class PhotoSubAdapter extends BaseAdapter {
	private List<Photo> PhotoList ;
	public LayoutInflater inflater;
	private Context context;
	final int checked_off = R.drawable.photo_check; 
	final int checked_on = R.drawable.photo_check_on; 
	
	public PhotoSubAdapter(Context context, List<Photo> l){
		this.PhotoList = l;
		this.context = context;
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

	/**
	 * Shared field overwritten on every getView call, so it only refers to the cell currently
	 * being bound.
	 */
	private ViewCache holder;
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		if(view==null){
			ImageView pic;

			// Inflated without attaching to the parent, because the AdapterView adds the returned
			// row itself.
			view = inflater.inflate(R.layout.add_photo_sub_list, arg2, false);

			pic = (ImageView) view.findViewById(R.id.list_pic);
			
			holder = new ViewCache();
			
			holder.list_pic = pic;

			view.setTag(holder);
		
		} else {
			holder = (ViewCache) view.getTag();
		}

		Photo p = PhotoList.get(position);
		int id = p.getID();

		String path = p.getPath();
		
		// Logs each photo's checked flag under the tag pic_id on every bind.
		Log.i("pic_id",String.valueOf(p.getChecked()));
		
		Glide.with(context)
	     .load(path)
	     .placeholder(R.drawable.empty_pic)
	     .into(holder.list_pic);
		
		return view;
	}
	
	static class ViewCache{
		ImageView list_pic;
	}

}
