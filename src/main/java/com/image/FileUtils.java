/*
 * Stores and reads image files by name in an image directory under the app cache, and creates that
 * directory once when constructed.
 */
package com.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片文件缓存：以 name(一般是 url 的 MD5)为文件名存在缓存目录的 image 下。
 */
public class FileUtils {
	File dir;

	public FileUtils(Context context) {
		dir = new File(context.getCacheDir(), "image");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	// 没有缓存时返回 null
	public Bitmap getBitmapFromFile(String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Copies the stream to the named file in 4 KB chunks and overwrites any earlier file of that
	 * name. If the copy fails, the partial file is deleted; both streams are closed either way.
	 */
	public void AddToFile(InputStream in, String name) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		boolean ok = false;
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			ok = true;
		} finally {
			out.close();
			if (!ok) {
				file.delete();
			}
			in.close();
		}
	}
}
