/*
 * Builds a title bar from R.layout.title with a back button, a title text and an optional
 * right-hand button. The XML constructor inflates the layout, copies any android:text attribute
 * into the title, wires back to MyActivity.close and hides the right button. setMore later shows
 * that button with caller text or a background image and a caller listener. The default
 * right-button listener opens a MenuDialog of four tabs; on a choice it calls
 * Manager.getInstance().exit() and starts MainTabs with the chosen tab's view id.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.MenuDialog;
import com.brilatra.MainTabs;
import com.brilatra.R;
import com.my.Manager;
import com.my.MenuItem;
import com.my.MyActivity;

import java.util.ArrayList;

public class Title extends RelativeLayout {

	public Context context;
	public ImageView title_back;
	public TextView title_text, title_more;

	/**
	 * No layout is inflated here, so the view fields stay null and setText or setMore would throw
	 * with this constructor.
	 */
	public Title(Context context) {
		super(context);
		this.context = context;
	}

	public Title(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.title, this, true);

		title_back = (ImageView)findViewById(R.id.title_back);
		title_text = (TextView)findViewById(R.id.title_text);
		title_more = (TextView)findViewById(R.id.title_more);

		title_back.setOnClickListener(back_click);

		String namespace = "http://schemas.android.com/apk/res/android";
		// Returns the raw attribute string; when the attribute is absent it is null and the
		// layout's own text stays.
		String text = attrs.getAttributeValue(namespace, "text");
		
		if(text != null){
			title_text.setText(text);
		}

		title_more.setOnClickListener(more_click);
		title_more.setVisibility(View.INVISIBLE);
	}

	public void setText(String data) {
		title_text.setText(data);
	}

	/**
	 * Converts dp to pixels, rounding by adding 0.5 before truncation: at density 1.5, 15dp gives
	 * 22.5 + 0.5 = 23.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void setMore(String data, OnClickListener listener) {
		
		title_more.setBackgroundResource(R.drawable.title_more_bg);
		title_more.setText(data);
		title_more.setOnClickListener(listener);
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT); 
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title_more.setLayoutParams(params); 
		
		title_more.setVisibility(View.VISIBLE);
		
		// Empty text hides the button with INVISIBLE, so it keeps its place in the layout but is
		// not shown.
		if(data.equals("")){
			title_more.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Image-only variant: the text is cleared so only the background resource shows, and the
	 * layout params are left as they are.
	 */
	public void setMore(int id,OnClickListener listener) {
		title_more.setBackgroundResource(id);
		title_more.setText("");
		title_more.setOnClickListener(listener);
		title_more.setVisibility(View.VISIBLE);
	}

	private OnClickListener more_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			final MenuDialog dialog = new MenuDialog(context);
			dialog.show();
			
			dialog.listener = new MenuDialog.MenuDialogListener() {
				@Override
				public void Select(String data, String msg) {
					dialog.dismiss();

					// Stays 0 when the key matches none of the four menu items.
					int index = 0;
					
					if (data.equals("hall"))
						index = R.id.main_hall;

					if (data.equals("feed"))
						index = R.id.main_feed;

					if (data.equals("letter"))
						index = R.id.main_letter;

					if (data.equals("home"))
						index = R.id.main_home;

					// Runs before MainTabs is started, and the chosen view id is passed under the
					// "id" extra.
					Manager.getInstance().exit();
					
					Intent intent = new Intent(context, MainTabs.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", index);
					intent.putExtras(bundle);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			};

			ArrayList<MenuItem> array = new ArrayList<MenuItem>();

			MenuItem item0 = new MenuItem(R.drawable.main_hall, "hall", "聊天大厅");
			MenuItem item1 = new MenuItem(R.drawable.main_feed, "feed", "动态广场");
			MenuItem item2 = new MenuItem(R.drawable.main_letter, "letter", "站内信");
			MenuItem item3 = new MenuItem(R.drawable.main_home, "home", "个人中心");

			array.add(item0);
			array.add(item1);
			array.add(item2);
			array.add(item3);

			dialog.SetArray(array);
		}
	};

	private OnClickListener back_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((MyActivity) context).close();
		}
	};

}
