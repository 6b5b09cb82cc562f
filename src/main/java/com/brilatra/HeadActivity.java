/*
 * Shows the saved avatar. After the photo permission check passes, it opens PhotosActivity in crop
 * mode for a head image. When that screen returns result 101 with a pic path, the new image is
 * shown and the same result is passed back to this screen's caller. The "from" request value
 * decides whether this screen closes itself after the change.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.PhotoPermission;
import com.bumptech.glide.Glide;
import com.my.MyActivity;

import tools.User;

/**
 * 头像：显示当前头像，从相册选一张裁剪上传后换上（PhotosActivity → CropActivity）。
 */
public class HeadActivity extends MyActivity {
	ImageView head;
	PhotoPermission photoPermission;
	String from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.head);
		user = new User(this);
		from = user.Request("from");
		head = (ImageView) findViewById(R.id.head);
		Glide.with(context).load(user.getCookie2("head_img")).placeholder(R.drawable.empty).into(head);

		photoPermission = new PhotoPermission(context);
		// PhotoPermission calls Permit; the picker opens with request code 100, which
		// onActivityResult matches.
		photoPermission.setPermitListener(new PhotoPermission.PermitListener() {
			public void Permit() {
				Intent intent = new Intent(context, PhotosActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("act", "cut");
				bundle.putString("type", "head");
				intent.putExtras(bundle);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			}
		});
	}

	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			photoPermission.checkPermissions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 is forwarded to PhotoPermission; every code still reaches super.
		if (requestCode == 2) {
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// 裁剪上传成功返回 101，pic 为本地图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100 && resultCode == 101 && data != null) {
			// Skipping the memory cache stops Glide from showing an earlier bitmap held for the
			// same path.
			Glide.with(context).load(data.getStringExtra("pic")).skipMemoryCache(true).into(head);
			// Passes the picker's Intent back unchanged, so the caller also receives the new pic.
			setResult(101, data);
			// 从录音页来的，换好就回去
			if ("voice".equals(from)) finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
