/*
 * Uploads a list of local images to an OSS bucket strictly one after another, reporting each stage
 * to a single AddListener. When every image is stored, it joins the object keys with commas and
 * passes them to complate. init must run before upload_photos, because next fails every photo
 * while oss is null. A listener must also be set before init, since init and next call it
 * directly. OSS callbacks are forwarded through a main-looper Handler, so the listener calls and
 * the updates to keys and pos all run on the main thread.
 */
package com.brilatra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import tools.MyLog;
import tools.User;

/**
 * 举报、投诉的截图上传到阿里云 OSS：按顺序一张张上传，全部成功后把文件名用逗号连起来交给 complate。
 */
public class AddUtils {

	/**
	 * In this class the type argument passed to these callbacks is always "photo".
	 */
	public interface AddListener {
		void init();

		void start(int pos, String type);

		void progress(int pos, String type, int percent);

		void fail(int pos, String type, String err);

		void success(int pos);

		void complate(String pic);
	}

	/**
	 * Message codes for handler; arg1 always carries the photo index, and arg2 carries the percent
	 * for PROGRESS.
	 */
	static final int PROGRESS = 1, SUCCESS = 2, FAIL = 3;

	private static AddUtils instance;

	/**
	 * Lazily created singleton; it keeps the application context, so no Activity is held past its
	 * life.
	 */
	public static synchronized AddUtils getInstance(Context context) {
		if (instance == null) {
			instance = new AddUtils(context);
		}
		return instance;
	}

	Context context;
	User user;
	OSS oss;
	String bucket_name = "";
	AddListener listener;
	ArrayList<JSONObject> photos;
	ArrayList<String> keys = new ArrayList<String>();
	int pos = 0;

	private AddUtils(Context context) {
		this.context = context.getApplicationContext();
		user = new User(this.context);
	}

	public void SetAddListener(AddListener listener) {
		this.listener = listener;
	}

	public void init(String endpoint, String bucketName, String accessKeyId, String accessKeySecret) {
		bucket_name = bucketName;
		// Builds the client, then notifies the listener; calling init again replaces the client
		// and the bucket.
		oss = new OSSClient(context, endpoint, new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret));
		listener.init();
	}

	// 每项 {img 本地路径, text, ratio}
	public void upload_photos(ArrayList<JSONObject> array) {
		// The list is kept by reference and read as uploads proceed; keys and pos restart from
		// zero on every call.
		photos = array;
		keys.clear();
		pos = 0;
		next();
	}

	void next() {
		// Completion: the keys are joined in upload order, so keys "a.jpg" and "b.png" give
		// "a.jpg,b.png". An empty list reaches this point at once and passes "".
		if (pos >= photos.size()) {
			String pic = "";
			for (int i = 0; i < keys.size(); i++) {
				pic += (i == 0 ? "" : ",") + keys.get(i);
			}
			listener.complate(pic);
			return;
		}
		listener.start(pos, "photo");
		// Fails without moving pos, so this and all later photos wait for a new upload_photos
		// call.
		if (oss == null) {
			listener.fail(pos, "photo", "上传配置未获取");
			return;
		}
		String path = photos.get(pos).optString("img");
		// The extension keeps its dot; a path with no dot gets ".jpg".
		String ext = path.lastIndexOf(".") != -1 ? path.substring(path.lastIndexOf(".")) : ".jpg";
		// The key is UID2, a timestamp to the second, the index and the extension; the index keeps
		// keys distinct when several photos go up within the same second.
		final String key = user.getUID2() + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + pos + ext;
		// A final copy of pos for the callbacks, which run later on SDK threads.
		final int index = pos;

		PutObjectRequest put = new PutObjectRequest(bucket_name, key, path);
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				// Guards against division by zero; for example, 512 of 2048 bytes gives
				// 512*100/2048 = 25 percent.
				if (totalSize <= 0) return;
				handler.sendMessage(handler.obtainMessage(PROGRESS, index, (int) (currentSize * 100 / totalSize)));
			}
		});
		oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				handler.sendMessage(handler.obtainMessage(SUCCESS, index, 0, key));
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
				// Uses the client exception's message when there is one, otherwise the service
				// error code.
				String err = clientException != null ? clientException.getMessage() : serviceException.getErrorCode();
				MyLog.show("上传错误：" + err);
				handler.sendMessage(handler.obtainMessage(FAIL, index, 0, err));
			}
		});
	}

	/**
	 * Bound to the main looper, so these cases run on the UI thread whatever thread the OSS SDK
	 * calls back on.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PROGRESS:
					listener.progress(msg.arg1, "photo", msg.arg2);
					break;
				case SUCCESS:
					// Only success stores a key and advances; FAIL leaves pos where it is and the
					// chain stopped.
					keys.add(msg.obj.toString());
					listener.success(msg.arg1);
					pos++;
					next();
					break;
				case FAIL:
					listener.fail(msg.arg1, "photo", String.valueOf(msg.obj));
					break;
			}
		}
	};
}
