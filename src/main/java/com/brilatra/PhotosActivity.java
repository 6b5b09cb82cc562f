/*
 * Lets the user browse device images grouped by folder, then either pick up to nine, pick one for
 * cropping, or return one path at once, depending on the "act" and "type" request values. On the
 * first onResume, getAlbums runs getList on a background thread. getList queries MediaStore,
 * groups the rows into Album objects sorted newest first, and posts message 1 so the handler binds
 * the folder list and shows the first album. The folder list slides over the grid through
 * showAlbum, which flips album_show and rotates the header icon; back presses and title_back close
 * the list before leaving. Picks collect in Photos_Select across album switches, and Submit packs
 * them into a new Album that it passes on according to act.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.MyActivity;
import com.my.MyGridView;
import com.bramerel.Album;
import com.bramerel.AlbumAdapter;
import com.bramerel.Photo;
import com.bramerel.PhotoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tools.MyToast;
import tools.User;

public class PhotosActivity extends MyActivity {
	/**
	 * Storage read permission needed by the MediaStore image query in getList.
	 */
	static final String[] PERMISSIONS = new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE };
	Context context;

	LinearLayout album_cover;
	MyGridView myList;
	PhotoCut photoCut;
	/**
	 * Photos of the album shown in the grid; grid positions index straight into this list, so it
	 * must always match the adapter.
	 */
	List<Photo> Photos;
	/**
	 * Photos picked so far, in tap order; kept across album switches and capped at nine by the
	 * grid click handler.
	 */
	List<Photo> Photos_Select;

	ListView myList2;
	/**
	 * Folder albums built by getList on the background thread; null means the query has not run
	 * yet, which onResume uses to load only once.
	 */
	private List<Album> AlbumList;
	/**
	 * All-photos album, created by getList from the first usable photo and stored under key "0";
	 * getList creates it only while it is still null.
	 */
	public Album album0 = null;
	User user;
	LayoutInflater inflater;

	/**
	 * Same value as the request code used to start CropActivity and checked in onActivityResult.
	 */
	private static final int REQUEST_CODE = 100;
	private PermissionsChecker mPermissionsChecker; // 权限检测器

	PhotoAdapter adapter = null;
	View title_status_bar;
	/**
	 * Modes read from the launching request. type "cert" returns the tapped path at once, act
	 * "cut" sends the photo to CropActivity, and anything else runs multi-select.
	 */
	String act = "";
	String type = "";
	int total = 0;
	AlbumAdapter adapter2 = null;
	/**
	 * True while the folder list is slid down; showAlbum toggles it, and the back handling reads
	 * it.
	 */
	boolean album_show = false;
	TextView title_text, title_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		photoCut = new PhotoCut(this);
		setContentView(R.layout.photos);

		title_status_bar = findViewById(R.id.title_status_bar);

		mPermissionsChecker = new PermissionsChecker(this);

		album_cover = (LinearLayout) findViewById(R.id.album_cover);
		myList = (MyGridView) findViewById(R.id.myList);

		myList2 = (ListView) findViewById(R.id.myList2);

		user = new User(context);
		inflater = LayoutInflater.from(context);

		// user.Request may return null, so both modes fall back to empty strings, which the later
		// equals checks rely on.
		act = user.Request("act");
		if (act == null) {
			act = "";
		}
		type = user.Request("type");
		if (type == null) {
			type = "";
		}

		title_text = (TextView) findViewById(R.id.title_text);
		title_submit = (TextView) findViewById(R.id.title_submit);

		// Listeners are attached before any adapter exists; the grid handler reads Photos, which
		// stays null until showPhotos runs.
		initClick();
		initClick2();

		Photos_Select = new ArrayList<Photo>();
	}

	/**
	 * 设置状态栏高度
	 * 
	 * @param heightPx
	 */
	public void setStatusBarHeight(int heightPx) {
		// Resizes the spacer above the title to the given pixel height, for example the value from
		// getStatusBarHeight.
		ViewGroup.LayoutParams params = title_status_bar.getLayoutParams();
		params.height = heightPx;
		title_status_bar.setLayoutParams(params);
	}

	/**
	 * 获取状态栏高度
	 * 
	 * @param context
	 * @return
	 */
	public int getStatusBarHeight(Context context) {
		int resourceId = 0;
		Resources res = context.getResources();
		// Looks up the platform dimension by name; getIdentifier returns 0 when the name is
		// absent, and getDimensionPixelSize then throws Resources.NotFoundException.
		resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		return res.getDimensionPixelSize(resourceId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads albums only on the first resume; later resumes keep the existing list and picks.
		if (AlbumList == null) {
			getAlbums();
		}

	}

	public void showPhotos(int position) {
		// Returns before loading finishes or when there are no usable images, so position is only
		// used on a non-empty list.
		if (AlbumList == null)
			return;
		if (AlbumList.size() == 0)
			return;
		Album album = AlbumList.get(position);
		title_text.setText(album.getName());
		Photos = new ArrayList<Photo>();
		// The grid click handler indexes this list by position, so it must match the adapter built
		// next.
		Photos = album.getPhotos();

		adapter = new PhotoAdapter(context, Photos, act);
		myList.setAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the CropActivity request and 101 marks a finished crop; its "pic" extra is
		// forwarded to this activity's caller with the same result code, and then the activity
		// finishes.
		if (requestCode == 100 && resultCode == 101) {
			if (data == null)
				return;
			Bundle extras = data.getExtras();
			String saveName = extras.getString("pic");
			Intent intent = new Intent();
			intent.putExtra("pic", saveName);
			((Activity) context).setResult(101, intent);
			((Activity) context).finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void getAlbums() {
		// getList queries MediaStore, so it runs off the UI thread; the views are only touched
		// once the handler receives message 1.
		new Thread() {
			public void run() {
				AlbumList = getList(); // 预先解析想要获取的图片数据
				adapter2 = new AlbumAdapter(context, AlbumList);
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Created on the UI thread, so it runs there; it binds the folder list and then shows the
	 * first album in sorted order.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				myList2.setAdapter(adapter2);
				showPhotos(0);
				break;
			}
		};
	};

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_back:
			// Back in the title first closes an open folder list, as onKeyDown does.
			if (album_show == true) {
				showAlbum();
			} else {
				finish();
			}
			break;
		case R.id.title_submit:
			Submit();
			break;
		case R.id.photos_select:
			showAlbum();
			break;
		case R.id.album_cover:
			showAlbum();
			break;
		}
	}

	/**
	 * Shows the EXIF date-time of the image at path; failing to read the file shows a separate
	 * toast.
	 */
	public void time(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
			MyToast.show(context, "The image date info:" + date);
		} catch (Exception e) {
			Toast.makeText(getApplication(), "The date does not exit", Toast.LENGTH_LONG).show();
		}
	}

	public void Submit() {
		// There is nothing to submit without a pick, so the user is told to choose at least one.
		if (Photos_Select.size() == 0) {
			MyToast.show(context, "至少选择一张照片");
			return;
		}
		// Wraps the picks in a fresh Album, in pick order, as the serializable payload for every
		// act mode.
		Album album = new Album();
		Photo photo0 = Photos.get(0);

		for (int i = 0; i < Photos_Select.size(); i++) {
			Photo photo = Photos_Select.get(i);
			album.getPhotos().add(photo);
		}

		// act is read again from the request here; a value that matches none of the branches below
		// does nothing, and the activity stays open.
		String act = user.Request("act");
		if (act == null) {
			act = "";
		}

		// The default mode goes on to SayActivity with request code 8 and keeps this activity on
		// the stack.
		if (act.equals("")) {
			Intent intent = new Intent(context, SayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("album", album);
			intent.putExtras(bundle);
			startActivityForResult(intent, 8);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}

		// msg and report both return result 9, and say returns 1; each hands the album back in the
		// launching intent and finishes.
		if (act.equals("msg")) {
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("album", album);
			intent.putExtras(bundle);
			setResult(9, intent);
			finish();
		}

		if (act.equals("say")) {
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("album", album);
			intent.putExtras(bundle);
			setResult(1, intent);
			finish();
		}

		if (act.equals("report")) {
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("album", album);
			intent.putExtras(bundle);
			setResult(9, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the folder list when it is open and consumes the key; otherwise the default
		// handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && album_show) {
			showAlbum();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void showAlbum() {
		if (album_show == false) {
			// Opening: the grid is disabled so taps under the list are ignored, the icon turns,
			// the cover is shown, and the list slides down and stays there through fill-after.
			myList.setEnabled(false);
			Rotate(true);

			album_show = true;
			album_cover.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.photo_down);
			animation.setFillAfter(true);
			myList2.startAnimation(animation);
		} else {
			// Closing: the cover stays visible until the slide-up animation ends, and only then is
			// it removed from the layout.
			myList.setEnabled(true);
			Rotate(false);

			album_show = false;

			Animation animation = AnimationUtils.loadAnimation(context, R.anim.photo_up);
			animation.setFillAfter(true);
			myList2.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					album_cover.setVisibility(View.GONE);
				}
			});
		}
	}

	public void Rotate(boolean in) {
		// Closing turns the icon from -180 back to 0 degrees and opening turns it from 0 to -180,
		// both about its centre over 300 ms.
		int from = -180;
		int to = 0;
		if (in) {
			from = 0;
			to = -180;
		}
		ImageView album_icon = (ImageView) findViewById(R.id.photos_select_icon);

		// Clears any running rotation, so a quick toggle restarts from the new start angle.
		album_icon.clearAnimation();
		RotateAnimation animation = new RotateAnimation(
				from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		album_icon.setAnimation(animation);
		animation.startNow();
	}

	public List<Album> getList() {
		List<Album> AlbumList = new ArrayList<Album>();

		// DATA gives the file path, BUCKET_ID and BUCKET_DISPLAY_NAME give the folder, and
		// DATE_MODIFIED gives the album time; rows come back newest first.
		final String[] columns = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_MODIFIED };
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC ");
		// A null cursor leaves the returned list empty.
		if (cursor == null) {
			MyToast.show(context, "没有照片");
		} else {
			// Keyed by folder id, with "0" for the all-photos album; the key order does not
			// matter, because the entries are sorted by time below.
			Map<String, Album> thumbnailList = new TreeMap<String, Album>();
			while (cursor.moveToNext()) {
				String image_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				String image_width = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
				String image_height = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
				String image_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				String folder_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				String folder_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String image_date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

				Log.i("info", "width:" + image_width + "-height:" + image_height);

				// A missing width or height defaults to 1, so Integer.valueOf does not throw and
				// the photo counts as usable.
				if (image_width == null) {
					image_width = "1";
				}

				if (image_height == null) {
					image_height = "1";
				}
				Photo photo = new Photo(Integer.valueOf(image_id), image_path, Integer.valueOf(image_width), Integer.valueOf(image_height));
				// Only photos with a positive width join a folder album; a zero-width photo still
				// reaches the all-photos album once that album exists.
				if (Integer.parseInt(image_width) > 0) {
					// The first photo seen for a folder creates its album; because rows come
					// newest first, that photo's path and date become the album's cover and time.
					if (!thumbnailList.containsKey(folder_id)) {
						if (image_date == null) {
							image_date = "0";
						}

						Album thumbnail = new Album(folder_name, Integer.valueOf(image_id), image_path, Long.parseLong(image_date));
						thumbnail.AddPhoto(photo);

						// The all-photos album is built from the first usable photo, so it shares
						// that photo's date with the first folder album.
						if (album0 == null) {
							album0 = new Album("所有照片", Integer.valueOf(image_id), image_path, Long.parseLong(image_date));
							thumbnailList.put("0", album0);
						}

						thumbnailList.put(folder_id, thumbnail);
					} else {
						Album thumbnail = thumbnailList.get(folder_id);
						thumbnail.AddPhoto(photo);
					}
				}

				// Adds each later photo, including zero-width ones, to the all-photos album;
				// zero-width photos that come before the first usable one are left out.
				if (album0 != null) {
					album0.AddPhoto(photo);
				}
			}
			cursor.close();

			List<Map.Entry<String, Album>> thumbnailList_order = new ArrayList<Map.Entry<String, Album>>(thumbnailList.entrySet());
			// Sorts by album time, descending: for times 200 and 150, 150 - 200 = -50, which puts
			// the 200 album first.
			Collections.sort(thumbnailList_order, new Comparator<Map.Entry<String, Album>>() {
				public int compare(Map.Entry<String, Album> o1, Map.Entry<String, Album> o2) {
					return (int) (o2.getValue().getTime() - o1.getValue().getTime());
				}
			}); // 排序

			for (int i = 0; i < thumbnailList_order.size(); i++) {
				AlbumList.add(thumbnailList_order.get(i).getValue());
			}
		}
		return AlbumList;
	}

	public void initClick() {

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Photos is the list shown in the grid, so position picks the tapped photo.
				Photo photo = Photos.get(position);
				// cert mode returns the path at once and ignores act and the current picks.
				if (type.equals("cert")) {
					String path = photo.getPath();
					UploadCert(path);
				} else {
					if (act.equals("cut")) {
						String path = photo.getPath();
						Log.e("--", path);

						Intent intent = new Intent(context, CropActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", path);
						bundle.putString("act", "cut");
						bundle.putString("type", type);
						intent.putExtras(bundle);
						// Request code 100 ties the crop result back to onActivityResult.
						startActivityForResult(intent, 100);
						((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					} else {
						// Multi-select toggles the photo's checked flag and its row overlay
						// together, keeping Photos_Select in step.
						boolean checked = photo.getChecked();
						ImageView check = (ImageView) view.findViewById(R.id.check);
						View cover = (View) view.findViewById(R.id.cover);
						if (checked == false) {
							// A tenth pick is refused with a toast and leaves the state unchanged;
							// unticking always works.
							if (Photos_Select.size() >= 9) {
								MyToast.show(context, "最多选择9张照片");
								return;
							}
							check.setBackgroundResource(R.drawable.photo_check_on);
							photo.setChecked(true);
							cover.setVisibility(View.VISIBLE);
							Photos_Select.add(photo);
						} else {
							check.setBackgroundResource(R.drawable.photo_check);
							photo.setChecked(false);
							cover.setVisibility(View.INVISIBLE);
							Photos_Select.remove(photo);
						}
						
						// Counter text; for example, three picks show (3/9)下一步.
						title_submit.setText("(" + Photos_Select.size() + "/9)下一步");
					}
				}
			}
		});
	}

	public void initClick2() {
		myList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shows the tapped album, then showAlbum closes the list, since it is open
				// whenever a row is tapped.
				showPhotos(position);
				showAlbum();
			}
		});
	}

	public void UploadCert(String path) {
		// Returns the path in the launching intent with result 9, the same code that msg and
		// report use.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("path", path);
		intent.putExtras(bundle);
		setResult(9, intent);
		finish();
	}

}
