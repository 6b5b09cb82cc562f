/*
 * Shows a dialog that slides its "add" panel in with page_up as soon as it is created, and routes
 * taps on its icons. The say, photo and voice icons each start their activity with a custom
 * transition and dismiss at once, without an exit animation. The video icon shows a toast and
 * dismisses. Taps on root or close run close(), which plays page_down and dismisses only when that
 * animation ends.
 */
package com.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilatra.AddAlbumActivity;
import com.brilatra.R;
import com.brilatra.SayAddActivity;
import com.brilatra.VoiceActivity;

import tools.User;

public class AddDialog extends SafeDialog implements View.OnClickListener {

	/**
	 * Kept alongside context because overridePendingTransition is an Activity method.
	 */
	Activity activity;
	Context context = null;
	LinearLayout root, add ;
	ImageView close, say, photo, voice,video ;
	User user = null;

	public AddDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		user = new User(context);
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add);

		root = (LinearLayout) findViewById(R.id.root);
		add = (LinearLayout) findViewById(R.id.add);
		close = (ImageView) findViewById(R.id.close);
		say = (ImageView) findViewById(R.id.say);
		photo = (ImageView) findViewById(R.id.photo);
		voice = (ImageView) findViewById(R.id.voice);
		video = (ImageView) findViewById(R.id.video);
		

		root.setOnClickListener(this);
		close.setOnClickListener(this);
		say.setOnClickListener(this);
		photo.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		
		open();
	}

	public void open() {
		add.setVisibility(View.VISIBLE);
		Animation anim;

		anim = AnimationUtils.loadAnimation(context, R.anim.page_up);

		// Holds the panel at the animation's last frame after it finishes instead of snapping back
		// to its layout position.
		anim.setFillAfter(true);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		add.startAnimation(anim);

	}

	public void close() {
		// The panel is made visible again so the exit animation plays on it.
		add.setVisibility(View.VISIBLE);
		Animation anim;

		anim = AnimationUtils.loadAnimation(context, R.anim.page_down);

		anim.setFillAfter(true);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissal waits for page_down to finish, so the exit animation is seen in full.
				dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		add.startAnimation(anim);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.voice:
			context.startActivity(new Intent(context, VoiceActivity.class));
			// Called right after startActivity so the custom enter and exit animations apply to
			// this launch.
			activity.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			dismiss();
			break;
		case R.id.video:

			user.Toast("对不起，暂不支持视频录制");
			
			dismiss();
			break;
		case R.id.add:
		// A tap on the root view takes the same animated close path as the close icon.
		case R.id.root:
		case R.id.close:
			close();
			break;
		case R.id.photo:
			context.startActivity(new Intent(context, AddAlbumActivity.class));
			activity.overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			dismiss();
			break;
		case R.id.say:
			context.startActivity(new Intent(context, SayAddActivity.class));
			activity.overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			dismiss();
			break;
		}
	}
}
