/*
 * Shows a gift-sending panel with a picture, a caption and a price, and hands the user's message
 * and a checkbox choice back to a listener. The constructor only stores the three strings.
 * onCreate binds the views, loads the picture with Glide and slides the panel in through open().
 * Cancel slides it out through close() and dismisses when that animation ends, while OK reports to
 * the listener and dismisses at once.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilatra.R;
import com.my.MyCheckBox;

import tools.User;

public class GiftDialog extends SafeDialog implements View.OnClickListener {
	Context context=null;
	public GiftDialogListener listener;
	String text="",price="",pic="";
	ImageView c_pic;
	TextView c_text,c_price;
	User user;


	/**
	 * pic is handed to Glide as the image source, while text and price are shown as given; no view
	 * is touched until onCreate.
	 */
	public GiftDialog(final Context context,String pic,String text,String price) {
		super(context, R.style.Dialog);
		this.context=context;
		user=new User(context);
		this.pic=pic;
		this.text=text;
		this.price=price;
	}



	/**
	 * Must be set before OK is tapped, because onClick calls the listener directly.
	 */
	public void SetListener(GiftDialogListener l){
		listener=l;
	}

	LinearLayout gift;
	TextView cancel,ok;

	MyCheckBox gift_way;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_send);
		// The window resizes around the soft keyboard so the message field stays in view, and the
		// keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		gift=(LinearLayout) findViewById(R.id.gift);
		cancel=(TextView) findViewById(R.id.cancel);
		ok=(TextView) findViewById(R.id.ok);
		gift_way=(MyCheckBox) findViewById(R.id.gift_way);
		c_pic=(ImageView) findViewById(R.id.c_pic);
		c_text=(TextView) findViewById(R.id.c_text);
		c_price=(TextView) findViewById(R.id.c_price);

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		Glide.with(context).load(pic).placeholder(R.drawable.empty_gift).into(c_pic);
		c_text.setText(text);
		c_price.setText(price);
		open();
	}

	public void open(){
		gift.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.open_down);
		// setFillAfter keeps the panel at the animation's last frame instead of snapping back to
		// its start.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {

			}
		});
		gift.startAnimation(anim);
	}

	public void close(){
		gift.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.close_down);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Dismissal waits for the end of the close animation so the slide-out is seen.
				GiftDialog.this.dismiss();


			}
		});
		gift.startAnimation(anim);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel:
                close();
				break;
			case R.id.ok:
                // The checkbox state and the text of c_msg are read before dismiss, then passed as
                // Select(msg, way).
                boolean checked=gift_way.isChecked();
				EditText edit=(EditText) findViewById(R.id.c_msg);
				listener.Select(edit.getText().toString(),checked);
                dismiss();
				break;


		}
	}

	public interface GiftDialogListener{
		public abstract void Select(String msg,boolean way);
	}
}
