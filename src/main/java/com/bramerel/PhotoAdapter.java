/*
 * Shows a list of Photo objects as rows with a thumbnail, a check mark and a cover overlay.
 * getView reuses recycled rows through a tag holder, sets the check drawable and the cover from
 * each photo's checked flag, and loads the image by path with Glide. The act string passed to the
 * constructor hides the check mark in the modes it names.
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

public class PhotoAdapter extends BaseAdapter {

	private Context context;

	final int checked_off = R.drawable.photo_check;
	final int checked_on = R.drawable.photo_check_on;

	private List<Photo> PhotoList;

	public LayoutInflater inflater;

	String act = "";

	public PhotoAdapter(Context context, List<Photo> PhotoList, String act) {
		this.PhotoList = PhotoList;

		this.context = context;

		this.act = act;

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

	class Cache {
		ImageView photo;
		View cover;
		ImageView check;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Cache cache;

		if (convertView == null) {

			cache = new Cache();

			convertView = inflater.inflate(R.layout.photos_item, parent, false);

			cache.photo = (ImageView) convertView.findViewById(R.id.photo);
			cache.check = (ImageView) convertView.findViewById(R.id.check);
			cache.cover = convertView.findViewById(R.id.cover);

			convertView.setTag(cache);

		} else {
			cache = (Cache) convertView.getTag();
		}

		Photo photo = PhotoList.get(position);
		photo.getID();
		String path = photo.getPath();

		// Both branches set the drawable and the cover, because a recycled row may still show the
		// previous photo's state.
		if (photo.getChecked()) {

			cache.check.setBackgroundResource(checked_on);
			cache.cover.setVisibility(View.VISIBLE);
		} else {
			cache.check.setBackgroundResource(checked_off);
			cache.cover.setVisibility(View.GONE);
		}

		// In "cut" or "upload" mode every row hides its check mark; act is fixed at construction,
		// so no row ever needs it made visible again.
		if (act.equals("cut") || act.equals("upload")) {
			cache.check.setVisibility(View.GONE);
		}

		Glide.with(context).load(path).placeholder(R.drawable.empty).into(cache.photo);
		return convertView;
	}

}
