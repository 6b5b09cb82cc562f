/*
 * A checkable text label. Each tap flips mChecked, which adds state_checked to the drawable state
 * so a state-list background can react, and switches the text between the white and grey colour
 * resources. Only the constructor that takes attributes inflates the layout, reads android:text
 * and registers the click listener. After the one-argument constructor c_text is null, so the text
 * and colour methods depend on the attribute constructor.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class ReportTextView extends RelativeLayout implements View.OnClickListener{
	Context context;
	TextView c_text;
	LinearLayout root;
	/**
	 * Extra state that onCreateDrawableState merges in while mChecked is true.
	 */
	private static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};
	boolean mChecked=false;
	public String getText()
	{
		return c_text.getText().toString();
	}
	public void setColor(int id)
	{
		c_text.setTextColor(id);
	}
	public ReportTextView(Context context) {
		super(context);
		this.context=context;
		
		
	}
	public ReportTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.report_text, this, true);
		
		c_text=(TextView) this.findViewById(R.id.c_text);
		
		// Raw android:text value taken straight from the XML attributes of this view.
		String text=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		
		c_text.setText(text);
		
		root=(LinearLayout) this.findViewById(R.id.root);
		
		this.setClickable(true);
		this.setOnClickListener(this);
	}
	public void setText(String txt)
	{
		c_text.setText(txt);
	}
	@Override
	public void onClick(View v) {
		if(this.isChecked())
		{
			this.setChecked(false);
		}else{
			this.setChecked(true);
		}
	
	}
	 @Override
     public int[] onCreateDrawableState(int extraSpace) {
             // Asks for one extra slot so that mergeDrawableStates has room to append
             // state_checked.
             final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
             if (isChecked()) {
                     mergeDrawableStates(drawableState, CHECKED_STATE_SET);
             }
             return drawableState;
     }
     public boolean isChecked() {
     	return mChecked;
     }
     public void setChecked(boolean checked) {
         // Setting the same value again does nothing, so the drawable state and colour change only
         // on a real transition.
         if (mChecked != checked) {
             mChecked = checked;
             refreshDrawableState();

             // Checked shows white text and unchecked shows grey; this overrides any colour given
             // earlier through setColor.
             if (mChecked) {
            	 c_text.setTextColor(getResources().getColor(R.color.white));
             } else {
            	 c_text.setTextColor(getResources().getColor(R.color.grey));
             }
         }
     }
}
