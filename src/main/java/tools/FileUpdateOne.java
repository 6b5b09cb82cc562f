/*
 * Sends one column and value change for the record identified by sid to the server's
 * file/update.one.jsp on a background thread. Do() stores both values and the worker calls
 * myURL.get. An error response posts -1, so handler calls user.NetError(); any other reply posts
 * 1, which handler ignores.
 */
package tools;

import android.content.Context;

import android.os.Handler;
import android.os.Message;

public class FileUpdateOne {
	public Context context;
	public String content, colum;
	public String sid = "";
	String response = "";
	User user;

	public FileUpdateOne(Context c, String s) {
		context = c;
		sid = s;
		user = new User(context);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				user.NetError();
			}
		}
	};

	/**
	 * colum and content are URL-encoded as UTF-8 before they are put into the query string.
	 */
	public void Do(String c, String ct) {
		colum = c;
		content = ct;
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(App.getServer() + "file/update.one.jsp?sid="
						+ sid + "&colum=" + myURL.encode(colum) + "&content=" + myURL.encode(content));
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

}
