/*
 * Deletes the files in the user's "pcm" cache folder on a background thread. The file list is
 * captured once in the constructor, so Start does not remove files added later. When it is done,
 * the worker posts END, and the handler calls End.
 */
package com.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import tools.MyLog;
import tools.MyToast;
import tools.User;

public class ChatClear
{
	User user;
	Context context;
	File[] files;
	File path;
	public static File cacheDir;
	int total = 0;
	int pos = 0;

	public ChatClear(Context context)
	{
		this.context = context;
		user = new User(context);

		// cacheDir is static, so each new instance overwrites it for all readers.
		cacheDir = new File(user.CacheDir() + "/pcm");
		files = cacheDir.listFiles();
	}

	public void show()
	{
		String s = "";
		for (int i = 0; i < files.length; i++)
		{
			s += files[i].getAbsolutePath();
		}
		MyToast.show(context, s);
	}

	public void Start()
	{
		// listFiles returns null if the folder is missing or unreadable; then no thread starts.
		if (files == null) return;
		if (files.length > 0)
		{
			new Thread(new Delete()).start();
		}

	}

	static final int DEL = 1;
	static final int END = 2;
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case END:
					End();
					break;

			}
		}
	};

	public void End()
	{
	}

	class Delete implements Runnable
	{
		public void run()
		{
			try
			{
				total = files.length;
				MyLog.show("size:" + total);
				for (int i = 0; i < files.length; i++)
				{
					File temp = files[i];

					if (temp.exists())
					{
						temp.delete();
					}

				}
				handler.sendEmptyMessage(END);
			}
			catch (Exception e)
			{
				MyLog.show("size:error:" + e.toString());
			}

		}
	}
}
