/*
 * Feeds a list of Album objects to an AdapterView. Each row shows the album's cover image, loaded
 * asynchronously by Glide from the album's first photo path, then its name, then its photo count
 * followed by 张. Rows are recycled through a Cache holder stored as the view's tag.
 */
package com.elteren.photo;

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
	private List<Album> AlbumList ;
	public LayoutInflater inflater;
	private Context context;
	
	public AlbumAdapter(Context context, List<Album> l){
		this.AlbumList = l;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return AlbumList.size();
	}

	@Override
	public Object getItem(int i) {
		return AlbumList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		Cache cache = null;
		// A fresh row is inflated and its three child views looked up once; a recycled row reuses
		// the Cache from its tag and skips findViewById.
		if(view==null){
			cache = new Cache();
			view = inflater.inflate(R.layout.add_album_item, arg2, false);
			
			cache.photo = (ImageView)view.findViewById(R.id.photo);
			cache.name = (TextView)view.findViewById(R.id.name);
			cache.count = (TextView)view.findViewById(R.id.count);

			view.setTag(cache);
		
		} else {

			cache = (Cache)view.getTag();
		}
		Album a = AlbumList.get(position);
		int id = a.getFirstId();

		String path = a.getPath();
		
		// Glide shows the placeholder until the path loads, so a recycled row does not keep
		// showing the previous album's cover.
		Glide.with(context)
	     .load(path)
	     .placeholder(R.drawable.empty_pic)
	     .into(cache.photo);
		
		cache.name.setText(a.getName());
		cache.count.setText(String.valueOf(a.getCount()) + "张");
		
		return view;
	}
	
	static class Cache{
		ImageView photo;
		TextView name;
		TextView count;
	}

}
