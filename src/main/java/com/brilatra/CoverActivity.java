/*
 * Lets the user pick a cover picture from the album screen or the camera, crops it to 4:3 with the
 * system crop activity, saves the crop as a JPEG in the cache folder and uploads it as multipart
 * form data on a background thread. onCreate reads the "way" extra and starts the first step. Each
 * later step is chained through onActivityResult by request code: 10 or PHOTO, then CUT. The
 * upload thread stores the server reply in response and signals the handler, which hands the reply
 * back to the caller under result code 9, or finishes on failure.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.dialog.Pop;
import com.my.MyActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import tools.App;
import tools.User;

public class CoverActivity extends MyActivity
{
	/**
	 * Set in onCreate from User; holds temp.jpg, which the camera writes, and head.jpg, the saved
	 * crop that gets uploaded.
	 */
	public static File cacheDir;

	/**
	 * Upload reply, written by the worker thread before it posts UPLOAD and read by the handler on
	 * the main thread.
	 */
	String response = "";

	String sid = "";
	String uid = "";

	User user;

	Context context;

	final static int LOCAL = 1; // 从相册选择
	final static int PHOTO = 2; // 拍照
	/**
	 * Request code for the crop activity; the album screen's result comes back under request code
	 * 10 instead.
	 */
	final static int CUT = 3;

	final static int UPLOAD = 4;

	/**
	 * Built while the activity is constructed on the main thread, so messages from the upload
	 * thread are handled there. -1 means uploadFile returned "error"; UPLOAD passes the reply
	 * back.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case -1:
				user.Toast("网络无法连接");

				Pop.getInstance(context);
				Pop.close();
				finish();
				break;

			case UPLOAD:
				Pop.getInstance(context);
				Pop.close();

				// Reuses the launching intent, so the caller gets its own extras back plus
				// "cover".
				Intent intent = getIntent();
				Bundle bd = new Bundle();
				bd.putString("cover", response);
				user.Log(response);

				intent.putExtras(bd);
				setResult(9, intent);
				finish();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar);
		context = this;
		user = new User(this);
		sid = user.getSID();
		uid = user.getUID();
		cacheDir = user.CacheDir(); // 缓存目录
		// Any value other than "local" or "photo" starts no step and leaves the activity open.
		String way = user.Request("way");

		if (way == null)
		{
			way = "local";
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

			StrictMode.setVmPolicy(builder.build());

		}

		if (way.equals("local"))
			FromLocal();

		if (way.equals("photo"))
			FromPhoto();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A null intent from any step ends the whole flow.
		if (data == null)
		{
			finish();
			return;
		}

		else if (data.equals(""))
		{
			finish();
			return;
		}

		if (resultCode == 0)
		{
			finish();
		}
		if (resultCode == 1)
		{
			finish();
		}
		// 如果返回码是可以用的

		if (resultCode != 0)
		{
			// Album (10) or camera (PHOTO) leads to startPhotoZoom, and the crop's CUT result is
			// saved and uploaded.
			switch (requestCode)
			{
			case LOCAL:
				// 获取地址
				Uri uri = data.getData();
				startPhotoZoom(uri);
				break;
			case PHOTO:
				// 拍照
				File picture = new File(cacheDir, "temp.jpg");
				Uri uri2 = Uri.fromFile(picture);
				startPhotoZoom(uri2); // 开始剪切
				break;
			case CUT:
				// 剪切
				if (data != null)
				{
					CutDone(data);// 图片上传
				}
				break;
			case 10:
				// The album screen, opened with act=cut, returns a file path in the "path" extra
				// rather than a URI.
				String path = data.getExtras().getString("path");
				// 准备好的图片再次剪切
				File picture2 = new File(path);
				Uri uri3 = Uri.fromFile(picture2);
				startPhotoZoom(uri3);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void FromLocal()
	{
		Intent intent = new Intent(context, AddAlbumActivity.class);

		Bundle bd = new Bundle();
		bd.putString("act", "cut");
		intent.putExtras(bd);
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void FromPhoto()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cacheDir, "temp.jpg")));
		startActivityForResult(intent, CoverActivity.PHOTO);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void startPhotoZoom(Uri uri)
	{
		// Asks for a 4:3 crop scaled to 400x300, with the bitmap returned inline in the "data"
		// extra that CutDone reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CUT);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	/**
	 * Writes the cropped bitmap over head.jpg at JPEG quality 90, shows the saving popup, then
	 * uploads on a new thread. An exception before the thread starts is caught silently, and the
	 * activity stays open.
	 */
	private void CutDone(Intent data)
	{
		Bundle bData = data.getExtras();
		if (bData == null)
		{
			return;
		}
		try
		{
			Bitmap bitmap = bData.getParcelable("data");
			BitmapDrawable bd = new BitmapDrawable(bitmap);

			final File file = new File(cacheDir, "head.jpg");
			if (file.exists())
			{
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			Pop.getInstance(context).show("loading", "正在保存");

			new Thread()
			{
				public void run()
				{
					response = uploadFile(file, App.getServerImgUpload() + "tools/upload.home_cover.jsp?sid=" + sid);

					if (response.equals("error"))
					{
						handler.sendEmptyMessage(-1);
					}
					else
					{
						handler.sendEmptyMessage(UPLOAD);
					}
				}
			}.start();

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Sends file as one multipart part named "img". Returns the body on HTTP 200, "error" on any
	 * other status or exception, and null when file is null. The body is the boundary line, the
	 * part headers, a blank line, the raw file bytes, CRLF, then the boundary closed with "--".
	 */
	public static String uploadFile(File file, String RequestURL)
	{
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		try
		{
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connect and read each give up after 10 seconds, which the catch turns into "error".
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");

			conn.setRequestProperty("connection", "keep-alive");

			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

			if (file != null)
			{
				/** * 当文件不为空，把文件包装并且上传 */
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				/**
				 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 filename是文件的名字，包含后缀名的 比如:abc.png
				 */
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while ((len = is.read(bytes)) != -1)
				{
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.write(LINE_END.getBytes());
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				int res = conn.getResponseCode();
				String sc = String.valueOf(res);
				if (res == 200)
				{
					InputStream input = conn.getInputStream();
					StringBuffer sb1 = new StringBuffer();
					int ss;
					// Reads the reply one byte at a time, turning each byte into one char.
					while ((ss = input.read()) != -1)
					{
						sb1.append((char) ss);
					}

					conn.disconnect();
					return sb1.toString();
				}

				conn.disconnect();
				return "error";
			}

		}
		catch (Exception e)
		{
			return "error";
		}
		return null;
	}
}
