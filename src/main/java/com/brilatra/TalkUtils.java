/*
 * Shared helpers for the talk screens: a click listener that opens a profile for the uid stored in
 * the clicked view's content description, and a dp-to-pixel conversion that uses the display
 * density.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tools.MyToast;
import tools.User;

public class TalkUtils {
	Context context;
	
	User user;
	String uid = "";
	
	public TalkUtils (Context c) {
		context = c;
		
		user = new User(c);
		uid = user.getUID2();
	}

	//点击：进入这个用户的主页
	public View.OnClickListener user_click = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			String selected_uid = (String) v.getContentDescription();
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", selected_uid);
			intent.putExtras(bundle);
			
			// "0" or any negative uid such as "-42" shows the anonymous toast; a non-numeric uid
			// makes parseInt throw. The transition is applied in both branches.
			if (selected_uid.equals("0") || Integer.parseInt(selected_uid) < 0)
				MyToast.show(context, "匿名用户");
			else
				context.startActivity(intent);
			
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	
	public int dip2px (float dips) {
		float s = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5, which is 28.
		return (int) (dips * s + 0.5F);
	}
}
