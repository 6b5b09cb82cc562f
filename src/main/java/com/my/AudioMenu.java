/*
 * A menu row inflated from a layout, showing a title, an optional icon and a selection mark. The
 * title and the icon's drawable name come from the android:title and android:tag attributes of its
 * XML element, and setChecked shows or hides the mark. The one-argument constructor inflates
 * nothing, which leaves the view fields null.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class AudioMenu extends RelativeLayout {

	public ImageView c_icon;
	public TextView c_text;
	public ImageView c_select;// 选择
	public Context context;

	public AudioMenu(Context context) {
		super(context);
		this.context = context;
	}

	public void setIcon(int resId) {
		c_icon.setImageResource(resId);
	}

	public AudioMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View item = mInflater.inflate(R.layout.audio_menu, this, true);

		c_icon = (ImageView) findViewById(R.id.c_icon);
		c_text = (TextView) findViewById(R.id.c_text);
		c_select = (ImageView) findViewById(R.id.c_select);

		// 标题
		String title = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "title");

		// 图标
		String tag = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "tag");

		c_text.setText(title);

		if (tag != null) {
			String packageName = context.getApplicationInfo().packageName;
			// Looks up the drawable by name, e.g. tag menu_home finds R.drawable.menu_home; an
			// unknown name yields 0.
			int resId = context.getResources()
					.getIdentifier(tag, "drawable", packageName);
			c_icon.setImageResource(resId);
		} else {
			c_icon.setVisibility(View.GONE);
		}

		setClickable(true);
	}

	public void setChecked(boolean isCheck) {
		if (isCheck) {
			c_select.setVisibility(VISIBLE);
		} else {
			// INVISIBLE keeps the mark's space, so the row does not shift when it is toggled.
			c_select.setVisibility(INVISIBLE);
		}
	}

}
