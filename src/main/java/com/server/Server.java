/*
 * Supplies the server base address from the string resource and, when the server cannot be
 * reached, probes both that address and its resolved IP address for one that answers. getServer
 * keeps the application context in a static field, so it must have run once for start() to re-read
 * the resource; otherwise start falls back to App.getServer().
 */
package com.server;

import android.content.Context;

import com.brilatra.R;

import java.net.InetAddress;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;
import tools.App;
import tools.MyLog;
import tools.myURL;

/**
 * 服务器地址。唯一的设置是字符串资源 server（以 / 结尾），各页面读的 R.string.server 也是它。
 */
public class Server {
	static Context context;

	// App 启动时调用
	public static String getServer(Context c) {
		context = c.getApplicationContext();
		String server = context.getString(R.string.server);
		// Guarantees a trailing slash so callers can append paths directly.
		if (!server.endsWith("/")) server += "/";
		return server;
	}

	/**
	 * 当前地址连不上时在子线程里调用，会阻塞：依次试设置的地址和它的域名解析出的 IP，
	 * 返回第一个能连通的；都不通隔 2 秒再试，三轮后仍返回设置的地址，不返回 null。
	 */
	public static String start() {
		String server = context != null ? getServer(context) : App.getServer();
		// There are at most three rounds with 2-second pauses, so about 6 s of sleeping plus
		// connection timeouts before giving up.
		for (int i = 0; i < 3; i++) {
			if (check(server)) return server;
			String ip = getIP(server);
			if (ip != null && check(ip)) return ip;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// An interrupt ends probing early and returns the configured address.
				break;
			}
		}
		return server;
	}

	// 有任何 HTTP 应答就算连通
	static boolean check(String server) {
		try {
			Request request = new Request.Builder().url(server).build();
			Response response = myURL.client3.newCall(request).execute();
			// Closing releases the connection; any status code, even an error one, counts as
			// reachable.
			response.close();
			return true;
		} catch (Exception e) {
			MyLog.show("server:" + server + " " + e.toString());
			return false;
		}
	}

	// 换成域名的 IP，已经是 IP 时返回 null
	static String getIP(String server) {
		try {
			URL url = new URL(server);
			String ip = InetAddress.getByName(url.getHost()).getHostAddress();
			// An address that is already a literal IP resolves to itself, so no alternative is
			// offered.
			if (ip.equals(url.getHost())) return null;
			// Scheme, port and path are kept; a missing port stays -1 and so stays absent in the
			// new URL.
			return new URL(url.getProtocol(), ip, url.getPort(), url.getFile()).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
