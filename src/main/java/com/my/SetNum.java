/*
 * A row with a number and a text whose root is 80% of the screen width. The constructor inflates
 * the layout and fixes the root width. setData fills both fields and hides whichever one is empty.
 */
package com.my;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

public class SetNum extends LinearLayout {
	LinearLayout root;
	public Context context;
	TextView c_num;
	TextView c_text;
	int screenWidth;
	public int Width;
	public int Height;
	
	public SetNum(Context context) {
		super(context);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.set_num, this, true);
		root=(LinearLayout) this.findViewById(R.id.root);
		c_num=(TextView) this.findViewById(R.id.c_num);
		c_text=(TextView) this.findViewById(R.id.c_text);
		
		DisplayMetrics metric = getResources().getDisplayMetrics();
        float density  = metric.density; 
        screenWidth = metric.widthPixels; 
        // Width is 80% of the screen width, truncated: a 1080 px screen gives 864.
        Width=screenWidth=(int) (screenWidth*0.8);
        // 45 dp converted to pixels, for example 135 at density 3.0.
        Height=dip2px(45);
        
        root.setLayoutParams(new LinearLayout.LayoutParams(Width, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	public void setData(String num,String text)
	{
		c_num.setText(num);
		// An empty number becomes INVISIBLE and keeps its space, while an empty text is GONE and
		// takes none. A later non-empty call does not restore either one.
		if (num.equals("")) c_num.setVisibility(View.INVISIBLE);
		
		c_text.setText(text);
		if (text.equals("")) c_text.setVisibility(View.GONE);
	}
	public int dip2px(float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Adds 0.5 before truncating so the result rounds to the nearest pixel: 45 dp at density
        // 2.75 is 123.75 + 0.5, which becomes 124.
        return (int) (dpValue * scale + 0.5f);  
   }
}
