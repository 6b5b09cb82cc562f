/*
 * Toggle switch made of a track and a thumb, with a label from android:text and an optional remark
 * from android:contentDescription. Its state lives in the checked field. setChecked swaps the
 * track drawable and slides the thumb with a TranslateAnimation, and fillAfter keeps the thumb at
 * the end position. setChecked2 does the same with zero duration, so the state can be set without
 * visible motion. The view does not toggle itself on click: setListener hands the track's clicks
 * to the caller, whose listener has to call setChecked to change state. The single-argument
 * constructor inflates nothing.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class MySwitch extends LinearLayout {
	public OnClickListener listener;
	int thumb_width;
	int track_width;
	public Context context;
	public TextView  c_text;
	RelativeLayout track;
	View thumb;
	TextView c_remark;
	public MySwitch(Context context) {
		super(context);
		this.context=context;
	}
	
	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.my_switch, this, true);
		c_text= (TextView) findViewById(R.id.text);
		track= (RelativeLayout) findViewById(R.id.track);
		thumb =  findViewById(R.id.thumb);
		c_remark= (TextView) findViewById(R.id.remark);

		String c_title="";
		c_title=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		c_text.setText(c_title);
		String c_description = "";
		c_description=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
		// getAttributeValue returns null when the attribute is absent; turning that into "" lets
		// one check hide the remark.
		if(c_description==null){
			c_description="";
		}
		if(c_description.equals("")){
			c_remark.setVisibility(View.GONE);
		}else{
			c_remark.setVisibility(View.VISIBLE);
			c_remark.setText(c_description);
		}
				
	}

	public void setListener(OnClickListener listener){
		// The listener is attached to the track, not to this view, so only taps on the track reach
		// it.
		setClickable(true);
		track.setOnClickListener(listener);
	}

	public void setRemark(String remark){
		c_remark.setVisibility(View.VISIBLE);
		c_remark.setText(remark);
	}

	boolean checked=false;
	public boolean getChecked(){
		return checked;
	}
	public void setChecked2(boolean check) {
		setChecked(check,0);
	}
	public void setChecked(boolean check) {
		setChecked(check,200);
	}
	public int dip2px(float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	/**
	 * The slide distance is a fixed 24 dp, which is 72 px at density 3, and speed is the duration
	 * in ms. The animation always starts from the opposite end, so calling setChecked(true) twice
	 * replays the slide from 0 to 24 dp.
	 */
	public void setChecked(boolean check,int speed) {
		checked=check;
		track_width = track.getWidth() ;
		thumb_width = thumb.getWidth();
		int distance = dip2px(24);
		if(check){
			track.setBackgroundResource(R.drawable.switch_track_on);
			TranslateAnimation ta = new TranslateAnimation(0, distance, 0, 0);
			ta.setDuration(speed);
			ta.setFillAfter(true);
			thumb.startAnimation(ta);

		}else{
			track.setBackgroundResource(R.drawable.switch_track_off);
			TranslateAnimation ta = new TranslateAnimation(distance,0, 0, 0);
			ta.setDuration(speed);
			ta.setFillAfter(true);
			thumb.startAnimation(ta);

		}

	}
	OnClickListener listener2=new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			track_width = track.getWidth() ;
			thumb_width = thumb.getWidth();
			// Here the distance is the track width minus the thumb width measured at click time,
			// for example 60 − 24 = 36 px, instead of setChecked's fixed 24 dp.
			int distance = track_width - thumb_width;
			
			if(!checked){
				track.setBackgroundResource(R.drawable.switch_track_on);
				TranslateAnimation ta = new TranslateAnimation(0, distance, 0, 0);
				ta.setDuration(200);
				ta.setFillAfter(true);
				thumb.startAnimation(ta);
				checked=true;
			}else{
				track.setBackgroundResource(R.drawable.switch_track_off);
				TranslateAnimation ta = new TranslateAnimation(distance,0, 0, 0);
				ta.setDuration(200);
				ta.setFillAfter(true);
				thumb.startAnimation(ta);
				checked=false;
			}
			
		}
	};


}
