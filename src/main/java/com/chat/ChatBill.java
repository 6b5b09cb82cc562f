/*
 * Keeps per-call text logs in the cache "bill" folder and uploads them one at a time, oldest
 * first. log appends timestamped entries. upload posts the oldest file on a worker thread, and the
 * handler then runs upload2. upload2 deletes the file if the server answered "ok" and calls upload
 * again after five seconds. The loop stops when the folder is empty or ChatService.state blocks
 * it. The response and path fields carry results between these steps.
 */
package com.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tools.App;
import tools.myURL;

public class ChatBill
{
	Context context;
	String folder = "";
	String response = "";
	String path = "";

	private static ChatBill instance = null;

	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static ChatBill getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (ChatBill.class)
			{
				instance = new ChatBill(context);
			}
		}
		return instance;
	}

	public ChatBill(Context context)
	{
		this.context = context;
		folder = context.getCacheDir().getAbsolutePath() + "/bill/";
		File f = new File(folder);
		if (!f.exists())
		{
			f.mkdirs();
		}
	}

	public void log(String filename, String str)
	{
		Log.e("--", "bill:" + filename + "-" + str);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String now2 = formatter.format(curDate);
		// For example, log("123", "start") appends "start=<epoch seconds>", then "time=yyyy-MM-dd
		// HH:mm:ss", then a blank line to 123.txt.
		String now = "" + System.currentTimeMillis() / 1000;

		String path = folder + filename + ".txt";
		try
		{
			// Append mode lets repeated entries for one call build up in one file. Write errors
			// are dropped.
			FileWriter writer = new FileWriter(path, true);
			writer.write(str + '=' + now + "\r\n");

			writer.write("time=" + now2 + "\r\n");
			writer.write("\r\n");
			writer.close();
		}
		catch (Exception e)
		{
		}

	}

	public void upload()
	{
		File file = new File(folder);
		File[] files = file.listFiles();

		if (files == null) return;
		if (files.length == 0) return;

		// Runs only while ChatService.state is "init" or "finish"; otherwise nothing reschedules
		// from here.
		if (!ChatService.state.equals("init") && !ChatService.state.equals("finish")) return;

		File temp = null;
		int pos = 0;

		// Finds the smallest lastModified. On ties the earlier index wins, because only a strictly
		// smaller time replaces it.
		long time = files[0].lastModified();
		for (int i = 0; i < files.length; i++)
		{
			long t = files[i].lastModified();
			if (t < time)
			{
				time = t;
				pos = i;
			}
		}

		temp = files[pos];
		String name = temp.getName();
		// Kept in the field so that upload2, running later, deletes this same file.
		path = temp.getPath();

		try
		{
			final String content = Read(temp.getPath());

			final String url = App.getServer() + "call_voice/bill.jsp?name=" + name;
			new Thread()
			{
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("content", content);
					response = myURL.post(url, params);

					handler.sendEmptyMessage(UPLOAD);
				}
			}.start();

		}
		catch (Exception e)
		{
		}

	}

	static final int UPLOAD = 1;

	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPLOAD:
					upload2();
					break;
			}
		}
	};

	public void upload2()
	{
		// Any answer other than "ok" keeps the file, so the same oldest file is retried on the
		// next pass.
		if (response.equals("ok"))
		{
			File temp = new File(path);
			if (temp.exists())
			{
				temp.delete();
			}
		}

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				upload();
			}
		}, 5000);
	}

	/**
	 * Reads the whole file into a buffer sized by its length and decodes it as UTF-8. Any failure
	 * gives an empty string.
	 */
	public String Read(String fileName)
	{
		String res = "";
		try
		{

			File file = new File(fileName);
			int length = (int) file.length();

			byte[] buffer = new byte[length];
			FileInputStream fin = new FileInputStream(file);
			fin.read(buffer);
			fin.close();

			res = new String(buffer, "UTF-8");

		}
		catch (Exception e)
		{
		}

		return res;
	}

}
