/*
 * Shows an image loaded through Glide, scaled to 55% of the screen width, with overlays laid on it
 * from a JSON array of text labels, ovals and rectangles. Each overlay is positioned by fractions
 * of the image size. Once the bitmap arrives, LoadPic fixes Width and Height; if setJsons was
 * called first, it then walks the array with the shared index cur. Each item handler advances cur
 * and calls showJson for the next item, so items are added one at a time in array order. The
 * fields x, y, w and h hold the last values read, so an item missing a key reuses the previous
 * item's value.
 */
package com.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brilatra.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPic extends RelativeLayout {
	RelativeLayout root;
	ImageView c_pic;
	JSONArray jsons=null;
	public Context context;
	int cur=0;
	double x=1;
	double y=1;
	double w=0.2;
	double h=0.2;
	int screenWidth;
	public int Width;
	public int Height;
	public SetPic(Context context) {
		super(context);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.set_pic, this, true);
		root=(RelativeLayout) this.findViewById(R.id.root);
		c_pic=(ImageView) this.findViewById(R.id.c_pic);
		jsons=null;
		DisplayMetrics metric = getResources().getDisplayMetrics();
		float density  = metric.density; 
		screenWidth = metric.widthPixels; 
		// Target display width is 55% of the screen: a 1080 px screen gives 594.
		screenWidth=(int) (screenWidth*0.55);
	}
	public void setJsons(JSONArray jsons)
	{
		this.jsons=jsons;
	}
	public void LoadPic(String url)
	{
		Log.e("--",url);
		Glide.with(context.getApplicationContext())
		.load(url)
		.asBitmap()
        .skipMemoryCache(false)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
		.into(new SimpleTarget<Bitmap>() {
	        @Override
	        public void onResourceReady(Bitmap loadedImage,GlideAnimation<? super Bitmap> anim) {
	        	Width=loadedImage.getWidth();
				Height=loadedImage.getHeight();
				// Scales the height by the same ratio as the width: a 1200×800 bitmap with a 594
				// target gives 800*594/1200 = 396.
				Height=Height*screenWidth/Width;
				Width=screenWidth;
				c_pic.setImageBitmap(loadedImage);
				setSize(c_pic,Width,Height);
				root.setLayoutParams(new RelativeLayout.LayoutParams(Width,Height));
				// Overlays are added only here, after Width and Height are known, because every
				// position is a fraction of them.
				if (jsons!=null) showJsons();
	        }
	    });
	}
	public void showJsons()
	{
		if(jsons==null)return ;
		// Starts again from the first item; calling this a second time adds every overlay again.
		cur=0;
		showJson();
	}
	public void showJson()
	{
		String type="";
		try {
			
			JSONObject json=jsons.getJSONObject(cur);
			type=json.getString("type");
			
			Log.e("--", "set:"+type);
			
			// An item whose type is none of text, oval or rect does not advance cur, so the walk
			// stops there. A JSONException stops it the same way.
			if(type.equals("text")){ addText(json);}
			if(type.equals("oval")){ addImg(json,type); }
			if(type.equals("rect")){ addImg(json,type); }
			
		} catch (JSONException e) {}
		
	}
	public void addText(JSONObject json)
	{
		String txt="";
		try {
			
			txt=json.getString("content");
			x=json.getDouble("x");
			y=json.getDouble("y");
			
		} catch (JSONException e) {}
		final TextView t=(TextView) LayoutInflater.from(context).inflate(R.layout.set_pic_text,null);
	
		
		t.setText(txt);
		root.addView(t);
		
		// position the label once it has been measured, then continue with the next item
		t.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){  
		    public void onGlobalLayout() {  
		        int width = t.getWidth();  
		        int height = t.getHeight();  
		        // Removing the listener first keeps it from running on later layout passes, which
		        // would move the label again and advance cur twice.
		        t.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
		        RelativeLayout.LayoutParams params=(LayoutParams) t.getLayoutParams();
		        
		        // Left edge at fraction x of the image width: x=0.25 on 594 px gives 148.
		        params.leftMargin=(int) (Width*x);
		        // Subtracting the label's measured height puts its bottom edge at fraction y:
		        // y=0.5 on a 396 px image with a 40 px label gives a top margin of 158.
		        params.topMargin=(int)(Height*y-height);
		        
		        t.setLayoutParams(params);
		        
		        cur++;
				if(cur<jsons.length()) showJson();
		        
		    }  
		});
	}
	public void addImg(JSONObject json,String type)
	{
		try {
			
			x=json.getDouble("x");
			y=json.getDouble("y");
			w=json.getDouble("w");
			h=json.getDouble("h");
			
		} catch (JSONException e) {}
		ImageView img=new ImageView(context);
		if(type.equals("rect")) img.setImageResource(R.drawable.set_rect);
		if(type.equals("oval")) img.setImageResource(R.drawable.set_oval);
		root.addView(img);
		  
		  // addView has given the image default RelativeLayout params, which are cast and edited
		  // here.
		  RelativeLayout.LayoutParams params=(LayoutParams) img.getLayoutParams();
	        
	        params.leftMargin=(int) (Width*(x));
	        params.topMargin=(int)(Height*(y));
	        params.width=(int)(Width*(w));
	        // The height is based on Width, not Height, so w and h are both fractions of the image
	        // width: w=h=0.2 on 594 px gives a 118 px square.
	        params.height=(int)(Width*(h));
	        img.setScaleType(ImageView.ScaleType.FIT_XY);
	        
	        img.setLayoutParams(params);
	        cur++;
			// Image items continue the walk at once, while text items wait for their layout pass.
			if(cur<jsons.length()) showJson();
	}
	public void setSize(View v,int width,int height)
	{
		// The view must already carry RelativeLayout.LayoutParams, or the cast throws
		// ClassCastException.
		RelativeLayout.LayoutParams params=(LayoutParams) v.getLayoutParams();
		params.width=width;
		params.height=height;
		v.setLayoutParams(params);
	}
	
	public int dip2px(float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
   }
}
