/*
 * NumberPicker subclass that restyles its children as the framework adds them. Every addView
 * overload calls updateView after the superclass call, so the inner EditText gets a fixed colour,
 * text size 15, typing disabled and a shrunken layout. updateView also uses reflection on
 * NumberPicker's private fields to set the selection divider drawable and height and the selector
 * element height. These writes run for every added child, not only the EditText. When a field name
 * does not exist on the running platform, the search finds nothing and that setting is skipped.
 */
package com.my;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class MyNumberPicker extends NumberPicker {
	
	public MyNumberPicker(Context context) {
		super(context);
	}
	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		updateView(child);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		updateView(child);
	}

	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		super.addView(child, params);
		updateView(child);
	}

	/**
	 * update various attributes of NumberPicker
	 */
	public void updateView(View view) {

		if (view instanceof EditText) {
			EditText et = (EditText) view;
			et.setTextColor(Color.parseColor("#0879E6"));
			et.setTextSize(15);
			// With the EditText disabled, keyboard input is blocked and the wheel is the only way
			// to change the value.
			et.setEnabled(false); 
			// The cast assumes the EditText sits in a LinearLayout. The margins shrink by 90 and
			// the height by 190 pixels; a height of MATCH_PARENT (-1) or WRAP_CONTENT (-2)
			// is left as it is.
			LayoutParams lp = (LinearLayout.LayoutParams) et.getLayoutParams();
			lp.topMargin = lp.topMargin - 90;
			lp.bottomMargin = lp.bottomMargin - 90;
			if (lp.height >= 0) {
				lp.height = lp.height - 190;
			}
			et.setLayoutParams(lp);
		}


		// The fields are private, so they are found by name in getDeclaredFields, and
		// setAccessible lets set() write them; failures are only printed.
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(this, new ColorDrawable(Color.parseColor("#d8dfea")));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}


		Field[] pickerFields2 = NumberPicker.class.getDeclaredFields();
		for (Field pf2 : pickerFields2) {
			if (pf2.getName().equals("mSelectionDividerHeight")) {
				pf2.setAccessible(true);
				try {
					// The int 1 is autoboxed to Integer, which Field.set unwraps for a primitive
					// int field.
					pf2.set(this, 1);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}


		Field[] pickerFields3 = NumberPicker.class.getDeclaredFields();
		for (Field pf3 : pickerFields3) {
			if (pf3.getName().equals("mSelectorElementHeight")) {
				pf3.setAccessible(true);
				try {
					pf3.set(this, 1999);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		

	}
	
}
