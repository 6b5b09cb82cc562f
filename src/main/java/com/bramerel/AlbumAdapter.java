/*
 * Feeds a list of Album objects to an adapter view, one row per album. getView reuses recycled
 * rows through a tag that holds their child views. It then fills each row with the album's first
 * image, loaded by Glide from its path, plus its name and photo count. The caller's list is read
 * directly, so changes to it show only after the adapter is told the data changed.
 */
package com.bramerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilatra.R;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

	private Context context;

	/**
	 * 存放的数据
	 */

	private List<Album> AlbumList;

	public LayoutInflater inflater;

	public AlbumAdapter(Context context, List<Album> AlbumList) {
		this.AlbumList = AlbumList;
		this.context = context;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return AlbumList.size();
	}

	@Override
	public Object getItem(int position) {
		return AlbumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Child views of one inflated row, stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	static class Cache {
		ImageView photo;
		TextView name;
		TextView count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Cache cache;

		if (convertView == null) {
			cache = new Cache();

			convertView = inflater.inflate(R.layout.photo_album_item, parent,
					false);

			cache.photo = (ImageView) convertView.findViewById(R.id.photo);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.count = (TextView) convertView.findViewById(R.id.count);

			convertView.setTag(cache);

		} else {
			cache = (Cache) convertView.getTag();
		}

		Album album = AlbumList.get(position);

		@SuppressWarnings("unused")
		int photo=album.getFirstId();
		String path=album.getPath();
		
		Glide.with(context).load(path).placeholder(R.drawable.empty).into(cache.photo);
		cache.name.setText(album.getName());
		// The count gets a fixed suffix, e.g. 12 photos shows as "12张".
		cache.count.setText(String.valueOf(album.getCount()) + "张");

		return convertView;
	}

}
