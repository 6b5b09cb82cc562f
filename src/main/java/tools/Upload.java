/*
 * Posts files to a server as multipart/form-data over HttpURLConnection. upload_img first decodes
 * the image with getBMP, which subsamples wide images toward 1080 pixels, recompresses it through
 * Bitmap2IS, and streams the resulting JPEG. upload_music streams the file as it is. Both run
 * synchronously on the caller's thread and send upload percentages as empty handler messages, then
 * 100. They finish with a message whose what is -1 and whose obj is the trimmed reply body, or -2
 * with the error text. upload_amr sends a recording under the field "amr" and returns the reply
 * body, the status code or the exception text as a string.
 */
package tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Upload {

	// 按比例压缩
	public static Bitmap getBMP(String filePath) {

		Bitmap map = null;

		BitmapFactory.Options newOpts = new BitmapFactory.Options();

		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns
		// null, so no pixels are loaded in this first pass.
		newOpts.inJustDecodeBounds = true;
		map = BitmapFactory.decodeFile(filePath, newOpts);

		newOpts.inJustDecodeBounds = false;
		float w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float ww = 1080f;// 这里设置宽度为1080f

		int be = 1;// be=1表示不缩放

		Log.e("--", "upload:" + w);

		// w is a float, so the ratio is fractional before truncation. A 4000-pixel width gives
		// (int)(4000 / 1080f) = 3, while a 2000-pixel width gives 1 and no scaling. The decoder
		// may round inSampleSize down to a power of two.
		if (w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (w / ww);
		}
		newOpts.inSampleSize = be;// 设置缩放比例

		map = BitmapFactory.decodeFile(filePath, newOpts);

		return map;// 压缩好比例大小后再进行质量压缩
	}

	public static InputStream Bitmap2IS(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 75 JPEG, held entirely in memory; the returned stream reads that byte array.
		bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		InputStream sbs = new ByteArrayInputStream(baos.toByteArray());
		return sbs;
	}

	// 上传文件
	public static void upload_img(String path, String url, Handler handler) {

		String BOUNDARY = "*****"; // 边界标识
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		// size
		long length = new File(path).length();

		try {
			// bitmap
			Bitmap bitmap = getBMP(path);
			InputStream is = Bitmap2IS(bitmap);

			URL connectUrl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();

			// 每次传输256KB。此值不能大于int值。
			int size = 256 * 1024;
			// Chunked mode streams the body in 256 KB chunks without a Content-Length header, so
			// the connection does not buffer the whole body first.
			conn.setChunkedStreamingMode(size);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// This boundary must match the "--*****" delimiter lines written below.
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

			// 开始输出数据
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(PREFIX + BOUNDARY + LINE_END);

			// 本地文件名path。
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + path + "\"" + LINE_END);

			dos.writeBytes("Content-Type:application/octet-stream" + " " + LINE_END);
			dos.writeBytes(LINE_END);

			// 循环写入
			long loaded = 0;

			// 数据开始传输
			int bytesAvailable = is.available();
			// available() on the in-memory stream is the count of bytes left, so the buffer is
			// sized once at no more than 256 KB. A 614,400-byte JPEG is read as 262,144, 262,144
			// and 90,112 bytes; the next read yields no bytes, ending the loop.
			int bufferSize = Math.min(bytesAvailable, size);

			byte[] buffer = new byte[bufferSize];

			// 读取文件
			int byteRead = is.read(buffer, 0, bufferSize);

			while (byteRead > 0) {

				// 写入
				dos.write(buffer, 0, bufferSize);
				loaded += bufferSize;

				// The percentage is measured against the original file size, not the JPEG size. A
				// 2,000,000-byte file that compresses to 500,000 bytes reports 13 and then 25, and
				// the explicit 100 after the loop follows.
				int percent = (int) (loaded * 100 / length);

				// 计算百分比
				handler.sendEmptyMessage(percent);

				// 每次传输最大256kb值
				bytesAvailable = is.available();
				bufferSize = Math.min(bytesAvailable, size);

				// 读取
				byteRead = is.read(buffer, 0, bufferSize);
			}

			// 写入结束
			dos.writeBytes(LINE_END);
			dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);

			handler.sendEmptyMessage(100);

			dos.flush();
			dos.close();

			// 获取响应码
			int res = conn.getResponseCode();

			@SuppressWarnings("unused")
			String msg = conn.getResponseMessage();

			is.close();

			// 返回值
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();

			int b;
			while ((b = input.read()) != -1) {
				body.write(b);
			}

			// Negative what codes separate the final result from the percentage messages.
			Message msgFinal = new Message();
			msgFinal.what = -1;
			msgFinal.obj = body.toString("UTF-8").trim();
			handler.sendMessage(msgFinal);

		} catch (Exception e) {

			Log.e("--", "upload-" + e.toString());

			Message msgFinal = new Message();
			msgFinal.what = -2;
			msgFinal.obj = "上传失败，原因是：" + e.toString();
			handler.sendMessage(msgFinal);
		}
	}

	public static String upload_amr(File file, String requestURL) {
		String end = "\r\n";
		String twoHyphens = "--";
		// A random UUID boundary, unlike the fixed one used by the other two methods.
		String boundary = UUID.randomUUID().toString();

		String back_value = "";

		int responseCode;
		try {
			URL url = new URL(requestURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// 设置超时为10秒
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			// 设置是否从httpUrlConnection读入，默认情况下是true;
			con.setDoInput(true);
			// 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
			// http正文内，因此需要设为true
			con.setDoOutput(true);
			// Post请求不能使用缓存
			con.setUseCaches(false);
			// 设置为Post请求
			con.setRequestMethod("POST");
			// 设置请求头
			con.setRequestProperty("Charset", "utf-8");
			con.setRequestProperty("connection", "keep-alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append(twoHyphens + boundary + "\r\n");
			sb.append("Content-Disposition: form-data; name=\"amr\"; filename=\"local_record.amr\"" + end);
			sb.append("Content-Type: application/octet-stream; charset=utf-8" + end);
			sb.append(end);
			out.write(sb.toString().getBytes());
			new FileInputStream(file);
			InputStream is = new FileInputStream(file);
			// Copies 1024-byte blocks until read returns -1, writing only the len bytes each read
			// delivered.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			out.write("\r\n".getBytes());
			byte[] end_data = ("--" + boundary + "--\r\n").getBytes();
			out.write(end_data);
			out.flush();
			// 获得响应状态
			responseCode = con.getResponseCode();
			// The status code is the default result and is replaced by the body only on 200, so a
			// 500 reply returns "500".
			back_value = String.valueOf(responseCode);
			if (HttpURLConnection.HTTP_OK == responseCode) {
				// 返回值
				InputStream input = con.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int b;
				while ((b = input.read()) != -1) {
					body.write(b);
				}
				back_value = body.toString("UTF-8");
			}
			con.disconnect();
		} catch (Exception e) {
			// The exception text is returned in the same string, so callers cannot tell it from a
			// reply body by type alone.
			back_value = e.toString();
			e.printStackTrace();
		}

		return back_value;
	}

	// 上传音乐
	// 上传文件
	public static void upload_music(String path, String url, Handler handler) {

		String BOUNDARY = "*****"; // 边界标识
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		// size
		long length = new File(path).length();

		try {
			// fis
			
			FileInputStream fis = new FileInputStream(new File(path));

			URL connectUrl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();

			// 每次传输256KB。此值不能大于int值。
			int size = 256 * 1024;
			conn.setChunkedStreamingMode(size);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

			// 开始输出数据
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(PREFIX + BOUNDARY + LINE_END);

			// 本地文件名path。
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + path + "\"" + LINE_END);

			dos.writeBytes("Content-Type:application/octet-stream" + " " + LINE_END);
			dos.writeBytes(LINE_END);

			// 循环写入
			long loaded = 0;

			// 数据开始传输
			int bytesAvailable = fis.available();
			// For a file stream, available() is the count of bytes left in the file. A
			// 1,000,000-byte file goes out as three blocks of 262,144 and then one of 213,568,
			// sending the percentages 26, 52, 78 and 100.
			int bufferSize = Math.min(bytesAvailable, size);

			byte[] buffer = new byte[bufferSize];

			// 读取文件
			int byteRead = fis.read(buffer, 0, bufferSize);

			while (byteRead > 0) {

				// 写入
				dos.write(buffer, 0, bufferSize);
				loaded += bufferSize;

				int percent = (int) (loaded * 100 / length);

				// 计算百分比
				handler.sendEmptyMessage(percent);

				// 每次传输最大256kb值
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, size);

				// 读取
				byteRead = fis.read(buffer, 0, bufferSize);
			}

			// 写入结束
			dos.writeBytes(LINE_END);
			dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);

			handler.sendEmptyMessage(100);

			// 获取响应码
			int res = conn.getResponseCode();

			@SuppressWarnings("unused")
			String msg = conn.getResponseMessage();

			fis.close();

			dos.flush();
			dos.close();

			// 返回值
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();

			int b;
			while ((b = input.read()) != -1) {
				body.write(b);
			}

			Message msgFinal = new Message();
			msgFinal.what = -1;
			msgFinal.obj = body.toString("UTF-8").trim();
			handler.sendMessage(msgFinal);

		} catch (Exception e) {

			Message msgFinal = new Message();
			msgFinal.what = -2;
			msgFinal.obj = "上传失败，原因是：" + e.toString();
			handler.sendMessage(msgFinal);
		}
	}

}
