/*
 * Binds the rows of a ranking list and opens a user's page when a row is tapped. getView reads one
 * JSONObject per row from the inherited array and fills the row's rank, nick and remark. It shows
 * a medal for ranks one to three and loads the avatar and level badge with Glide. Row views are
 * reused through a Cache holder kept in the view's tag. Click maps list positions to array indexes
 * one lower and starts UserActivity with the row's uid.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.list.Adapter;
import com.my.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class TopAdapter extends Adapter {
	public Context context;
	public LayoutInflater inflater;
	
	public TopAdapter(Context c) {
		this.context = c;
		inflater = LayoutInflater.from(c);
	}
	
	/**
	 * Position 0 is ignored, so position 1 opens array index 0. Nothing happens while
	 * listview.click is false. Any exception, such as a missing uid, is swallowed, so the tap just
	 * does nothing.
	 */
	public void Click(int position){
		try{
			if (!listview.click) {return;}
			if (position < 1){
				return;
			}
			JSONObject item = (JSONObject)array.get(position-1);
			String uid = item.getString("uid");
			Intent intent = new Intent(context,UserActivity.class);
			Bundle b = new Bundle();
			b.putString("uid", uid);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}catch(Exception e){}
	}
    public void LongClick(int position){}
	public View getView(int position, View convertView, ViewGroup parent) {
		// Defaults stay for every key after the first one that fails to parse, so a row without
		// num still shows rank 1 with the gold medal.
		Cache cache = null;
		
		//初始化
		String uid="";
		String nick="";
		String head="";
		String remark="";
		String level_img = "";
		int num = 1;
		
		//取值
		try{
			JSONObject item = (JSONObject)array.get(position);
			num = item.getInt("num");
			uid = item.getString("uid");
			nick = item.getString("nick");
			head = item.getString("head");
			remark = item.getString("remark");
			level_img = item.getString("level_img");
		}catch(JSONException e){}
		
		// A fresh row gets its child views looked up once and stored in the tag, and a recycled
		// row reuses them.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.top_item, parent,false);
			cache = new Cache();
            cache.num = (TextView)convertView.findViewById(R.id.num);
            cache.head = (RoundImageView)convertView.findViewById(R.id.head);
            cache.top_icon = (ImageView)convertView.findViewById(R.id.top_icon);
            cache.nick = (TextView)convertView.findViewById(R.id.nick);
            cache.level = (ImageView)convertView.findViewById(R.id.level);
            cache.remark = (TextView)convertView.findViewById(R.id.remark);
            convertView.setTag(cache);
		}else{
			cache = (Cache)convertView.getTag();
		}
		
		cache.num.setText(String.valueOf(num));
		cache.nick.setText(nick);
		cache.remark.setText(remark);
		
		// Ranks above 3 hide the medal with INVISIBLE, which keeps its space. Only 1, 2 and 3 map
		// to a medal drawable.
		if (num > 3){
			cache.top_icon.setVisibility(View.INVISIBLE);
		}else{
			cache.top_icon.setVisibility(View.VISIBLE);
			if (num == 1){cache.top_icon.setImageResource(R.drawable.top_1);}
			if (num == 2){cache.top_icon.setImageResource(R.drawable.top_2);}
			if (num == 3){cache.top_icon.setImageResource(R.drawable.top_3);}
		}
		
		Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
		Glide.with(context).load(level_img).into(cache.level);
		
// The URL is saved in the holder so the async callback can tell whether this view has since been
// bound to another row.
final ImageView img = cache.level;
final Cache holder = cache;
final String levelUrl = level_img;
holder.levelUrl = level_img;
Glide.with(context).load(level_img).asBitmap().into(new SimpleTarget<Bitmap>() {
	@Override
	public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
		// A recycled view now showing another row's badge drops this late result.
		if (!levelUrl.equals(holder.levelUrl)) {return;}
		int w = resource.getWidth();
		int h = resource.getHeight();
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) img.getLayoutParams();
		// The badge is 19 dp high and its width keeps the bitmap's ratio, using int division
		// before the conversion. For example, 30x20 gives 19*30/20 = 28 dp, and at density 2.0
		// that is (int)(56.5) = 56 px.
		par.width = dip2px(19*w/h);
		par.height = dip2px(19);
		img.setLayoutParams(par);
		img.setImageBitmap(resource);
	}
});		
		
		return convertView;
	}
	
	/**
	 * Converts dp to pixels and rounds half up by adding 0.5 before the cast. For example, 19 dp
	 * at density 1.5 gives (int)(29.0) = 29.
	 */
	public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        int i = (int) (dpValue * scale + 0.5f);
        return i;
    }
	
	/**
	 * Holder for one row's views, plus the badge URL last requested for that row.
	 */
	private final class Cache {
		public TextView num;
        public RoundImageView head;
        public ImageView top_icon;
        public TextView nick;
        public ImageView level;
        public TextView remark;
        public String levelUrl;
    }
	
	private View.OnClickListener user_click = new View.OnClickListener() {
	// Reads the uid from the view's content description and opens UserActivity the same way Click
	// does.
	public void onClick(View v) {
				String uid = (String) v.getContentDescription();
				
				Intent intent = new Intent(context, UserActivity.class);
				Bundle b = new Bundle();
				b.putString("uid", uid);
				intent.putExtras(b);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			}
        };
	
}
