/*
 * Header view that shows a spinning loading icon. Only the two-argument constructor inflates
 * letter_head and finds head_icon, so showHead and hideHead need an instance built that way.
 * showHead sets the loading image and starts the round_loading animation; hideHead stops the
 * animation but leaves the image in place.
 */
package com.elmetec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatra.R;

public class Head extends RelativeLayout {
	
	public Context context;
	public ImageView icon;
	public int img_loading = R.drawable.loading;
	public int height = 60;

	public Head(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.letter_head, this, true);
		icon = (ImageView)findViewById(R.id.head_icon);
	}

	public Head(Context context) {
		super(context);
		this.context = context;
	}
	
	
	public void showHead(){
		icon.setImageResource(img_loading);
		Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the rotation speed constant instead of easing at the start
		// and end.
		rotateAnimation.setInterpolator(lin);
		icon.startAnimation(rotateAnimation);
		rotateAnimation.startNow();
	}
	
	public void hideHead(){
		icon.clearAnimation();
	}
	
}
