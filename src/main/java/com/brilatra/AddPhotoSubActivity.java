/*
 * Uploads the album's photos one at a time and keeps the returned URLs in order, then posts one
 * photo feed whose title is the typed text and whose content is a JSON array of those URLs.
 * Upload, handler_upload and Upload2 form a loop driven by pos: each upload starts only after the
 * server has accepted the previous one. Feed and handler then finish the job: they show success,
 * close the picking screens and open UserFeed after two seconds. Each submit resets urls and pos,
 * so pressing it again restarts from the first photo.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elteren.photo.Album;
import com.elteren.photo.PhotoSubAdapter;
import com.my.MyActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Say;
import tools.Upload;
import tools.User;
import tools.myURL;

/**
 * 发布照片动态：选好的照片逐张上传（do/photo.jsp），再发一条 photo 动态。
 */
public class AddPhotoSubActivity extends MyActivity {
	Album album;
	PhotoSubAdapter adapter;
	GridView gridview;
	EditText c_content;
	/**
	 * Reply from feed/add.jsp; the worker thread both writes it and checks it.
	 */
	String uid, sid, response = "";
	ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Index of the photo being uploaded; while nothing has failed it equals urls.size().
	 */
	int pos = 0;
	static final int FEED = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_sub);
		user = new User(this);
		uid = user.getUID();
		sid = user.getSID();
		// Needs an "album" extra; with no extras at all, getExtras() returns null and this line
		// throws.
		album = (Album) getIntent().getExtras().getSerializable("album");
		c_content = (EditText) findViewById(R.id.c_content);
		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoSubAdapter(context, album.getPhotos());
		gridview.setAdapter(adapter);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			Say.show(context, "loading", "正在上传");
			// Resetting here makes a retry after a failed photo start again from photo 0 instead
			// of adding duplicate URLs.
			urls.clear();
			pos = 0;
			Upload();
		}
	}

	// 上传第 pos 张，传完发动态
	public void Upload() {
		// Base case of the chain: pos has passed the last photo, so every upload was accepted and
		// the feed can be posted.
		if (pos >= album.getPhotos().size()) {
			Feed();
			return;
		}
		final String path = album.getPhotos().get(pos).getPath();
		final String url = App.getServerImgUpload() + "do/photo.jsp?uid=" + uid + "&type=photo&app=like";
		// The upload runs off the main thread and reports back through handler_upload: what -2
		// carries error text, and -1 carries the server reply.
		new Thread() {
			public void run() {
				Upload.upload_img(path, url, handler_upload);
			}
		}.start();
	}

	Handler handler_upload = new Handler() {
		public void handleMessage(Message msg) {
			// Error ends the chain; pos stays on the failed photo, and nothing more is uploaded
			// until the next submit.
			if (msg.what == -2) {
				Say.close();
				Alert.show(context, msg.obj.toString());
			}
			// 服务器返回 {url, check}
			if (msg.what == -1) {
				Upload2(msg.obj.toString());
			}
		}
	};

	/**
	 * The server reply is read as {url, check}. If parsing fails, check stays "", which takes the
	 * error branch; for example, a bad reply for the second photo shows "第2张：图片不合格". A reply of
	 * "error:too large" shows "too large".
	 */
	public void Upload2(String response) {
		String url = "", check = "";
		try {
			JSONObject obj = new JSONObject(response);
			url = obj.getString("url");
			check = URLDecoder.decode(obj.getString("check"), "UTF-8");
		} catch (Exception e) {
		}
		if (check.equals("ok")) {
			urls.add(url);
			// Moving pos forward and calling Upload again starts the next photo, so uploads run
			// strictly in sequence.
			pos++;
			Upload();
		} else {
			Say.close();
			check = check.replaceAll("error:", "");
			Alert.show(context, "第" + (pos + 1) + "张：" + (check.equals("") ? "图片不合格" : check));
		}
	}

	public void Feed() {
		// The title is read on the main thread before the worker starts, because the worker must
		// not touch views.
		final String title = c_content.getText().toString();
		new Thread() {
			public void run() {
				JSONArray content = new JSONArray();
				try {
					for (int i = 0; i < urls.size(); i++) {
						content.put(new JSONObject().put("url", urls.get(i)));
					}
				} catch (Exception e) {
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", sid);
				// The id is the current Unix time in seconds.
				params.put("id", System.currentTimeMillis() / 1000 + "");
				params.put("item", "photo");
				params.put("title", title);
				params.put("content", content.toString());
				// The preview is the first accepted URL with "?item=photo" added.
				params.put("latest", urls.get(0) + "?item=photo");
				response = myURL.post(App.getServer() + "feed/add.jsp", params);
				// Only the exact reply "error" counts as failure; any other body is treated as a
				// published feed.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(FEED);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Say.close();
					user.NetError();
					break;
				case FEED:
					Say.show(context, "info", "发布成功");
					// The two-second delay keeps the success message visible before the screens
					// close.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// 关掉选照片的页面，去我的动态
							App.getInstance().closeActvity("AddPhotoActivity");
							if (AddAlbumActivity.instance != null) AddAlbumActivity.instance.finish();
							finish();
							startActivity(new Intent(context, UserFeed.class));
							overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
						}
					}, 2000);
					break;
			}
		}
	};
}
