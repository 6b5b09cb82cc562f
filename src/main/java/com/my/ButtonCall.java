/*
 * Inflates an icon-over-text layout into a vertical, centred LinearLayout and fills it from the
 * raw android:title and android:tag attribute values. The tag is looked up as a drawable name in
 * the app's package. With no tag, the icon is hidden until setIcon is called.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

/**
 * 通话界面按钮：上图标下文字，文字来自 android:title，图标来自 android:tag(图片名)。
 */
public class ButtonCall extends LinearLayout {
	public Context context;
	public ImageView icon;
	public TextView title;

	public ButtonCall(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.button_call, this, true);
		icon=(ImageView) this.findViewById(R.id.icon);
		title=(TextView) this.findViewById(R.id.title);

		String ns="http://schemas.android.com/apk/res/android";
		title.setText(attrs.getAttributeValue(ns, "title"));
		String tag=attrs.getAttributeValue(ns, "tag");
		if (tag!=null){
			// getIdentifier returns 0 when no drawable has that name.
			setIcon(context.getResources().getIdentifier(tag, "drawable", context.getApplicationInfo().packageName));
		}else{
			icon.setVisibility(View.GONE);
		}
		// Makes the container itself respond to taps and pressed states.
		setClickable(true);
	}

	public void setIcon(int id){
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(id);
	}
}
