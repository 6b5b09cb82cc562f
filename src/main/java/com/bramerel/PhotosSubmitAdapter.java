/*
 * Feeds a list of Photo objects to an adapter view as image-only rows, each loaded by its path
 * through Glide with a placeholder.
 */
package com.bramerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brilatra.R;

import java.util.List;

public class PhotosSubmitAdapter extends BaseAdapter {

	private ViewCache holder;

	private Context context;

	/**
	 * 存放的数据
	 */
	private List<Photo> PhotoList;

	public LayoutInflater inflater;

	public PhotosSubmitAdapter(Context context, List<Photo> PhotoList) {
		this.PhotoList = PhotoList;

		this.context = context;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return PhotoList.size();
	}

	@Override
	public Object getItem(int position) {
		return PhotoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewCache {
		ImageView list_pic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView pic;

		// A new row is inflated once and its ImageView stored in a ViewCache tag; a recycled row
		// takes the ImageView back from that tag instead of searching the layout again.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.photos_submit_item, parent,
					false);

			pic = (ImageView) convertView.findViewById(R.id.pic);

			ViewCache cache = new ViewCache();
			cache.list_pic = pic;
			convertView.setTag(cache);

		} else {
			pic = ((ViewCache) convertView.getTag()).list_pic;
		}

		Photo photo = PhotoList.get(position);
		// The plain path is loaded, not path2, so no ratio or scale query is added.
		String path = photo.getPath();
		Glide.with(context).load(path).placeholder(R.drawable.empty).into(pic);

		return convertView;
	}

}
