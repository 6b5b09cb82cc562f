/*
 * A single text line as wide as the screen. setData receives its content, colour and size as
 * strings; the constructor inflates the layout and sets the root width to the full screen width.
 */
package com.my;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

public class SetOK extends LinearLayout {
	LinearLayout root;
	public Context context;
	TextView c_text;
	int screenWidth;
	public int Width;
	public int Height;
	
	public SetOK(Context context) {
		super(context);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.set_ok, this, true);
		root=(LinearLayout) this.findViewById(R.id.root);
		c_text=(TextView) this.findViewById(R.id.c_text);
		
		DisplayMetrics metric = getResources().getDisplayMetrics();
        float density  = metric.density; 
        screenWidth = metric.widthPixels; 
        Width=screenWidth;
        // 45 dp in pixels, rounded the way dip2px does it.
        Height=dip2px(45);
        
        root.setLayoutParams(new LinearLayout.LayoutParams(Width, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	public void setData(String num,String size,String color)
	{
		
		c_text.setText(num);
		// Empty content hides the text with GONE, and a later non-empty call leaves it hidden.
		if (num.equals("")) c_text.setVisibility(View.GONE);
		
		// color must be in a form that Color.parseColor accepts, such as #RRGGBB, and size must
		// parse as a float, read in sp. Bad input throws IllegalArgumentException or
		// NumberFormatException.
		c_text.setTextColor(Color.parseColor(color));
		c_text.setTextSize(Float.parseFloat(size));
	}
	public int dip2px(float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
   }
}
