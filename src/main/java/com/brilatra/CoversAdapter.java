/*
 * Binds each JSON item in the shared list to a grid cell and loads its picture with Glide, using
 * the mid-size variant of its URL.
 */
package com.brilatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoversAdapter extends BaseAdapter
{
	public LayoutInflater inflater;
	public ArrayList array = new ArrayList();
	
	public Context context;

	private GridView gridview;

	public CoversAdapter(Context context, GridView gridview)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.gridview = gridview;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	public void setArray(ArrayList array)
	{
		this.array = array;
	}

	@Override
	public int getCount()
	{
		return array.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions at or past the end give null.
		if (position >= getCount())
			return null;
		else
			return array.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ImageView item_pic;
		
		// A new cell stores its ImageView in a ViewCache tag, so a recycled cell skips
		// findViewById.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.covers_item, parent, false);
			
			item_pic = (ImageView)convertView.findViewById(R.id.item_pic);
			
			ViewCache cache = new ViewCache();
			cache.item_pic=item_pic;
		
			convertView.setTag(cache);
		}
		else
		{
			ViewCache cache = (ViewCache) convertView.getTag();
				
			item_pic = cache.item_pic;
		}
		
		String url = "";

		try
		{
			url = ((JSONObject) array.get(position)).getString("url");
			// Example: .../small/a.jpg becomes .../mid/a.jpg; an item without url loads an empty
			// string.
			url = url.replace("small", "mid");
		}
		catch (JSONException e)
		{

		}
		Glide.with(context).load(url).centerCrop().placeholder(R.drawable.empty).into(item_pic);

		return convertView;
	}
	
	private final class ViewCache
	{
		public ImageView item_pic;
	}

}
