/*
 * Relays HTTP GETs from a local media player to a remote server through a loopback socket, one
 * connection at a time. The constructor binds the listening socket. getLocalURL resolves a
 * redirect, stores the remote host and port in shared fields and returns a URL aimed at the proxy.
 * asynStartProxy's thread reads each request, rewrites the host and port back, adds Connection:
 * close and streams the response to the player. getLocalURL must run before the player connects,
 * because the thread forwards to the values it stored.
 */
package com.almefen;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;

public class HttpGetProxy
{

	private ServerSocket localServer = null;
	private SocketAddress address;

	private Socket sckPlayer = null;
	private Socket sckServer = null;
	private String localHost;
	private String remoteHost;
	private int proxy_ip_port;
	/**
	 * Remote port as text, or empty when the URL had none; it decides whether the thread drops the
	 * local port or swaps in this one.
	 */
	private String original_ip_port;

	private static final String TAG = "HttpGetProxy";
	private static final String HTTP_END = "\r\n\r\n";
	private static final String LOCAL_IP_ADDRESS_1 = "127.0.0.1";
	private static final String LOCAL_IP_ADDRESS_2 = "10.0.2.2";
	private static final int HTTP_PORT = 80;

	public HttpGetProxy(int proxy_ip_port)
	{
		try
		{
			_HttpGetProxy(LOCAL_IP_ADDRESS_1, proxy_ip_port);
		}
		catch (Exception e)
		{
			Log.e(TAG, LOCAL_IP_ADDRESS_1 + "???" + e.toString());
			try
			{
				_HttpGetProxy(LOCAL_IP_ADDRESS_2, proxy_ip_port);
			}
			catch (Exception e2)
			{
				Log.e(TAG, LOCAL_IP_ADDRESS_2 + "???" + e2.toString());
				// Binding failed on both addresses; the caller gets the failure.
				throw new IllegalStateException(e2);
			}
		}
	}

	private void _HttpGetProxy(String local_ip_address, int proxy_ip_port1) throws UnknownHostException, IOException
	{
		this.proxy_ip_port = proxy_ip_port1;
		localServer = new ServerSocket(proxy_ip_port1, 1, InetAddress.getByName(local_ip_address));
		localHost = local_ip_address;
	}

	public String getLocalURL(String remoteURL)
	{
		String result = ProxyUtils.getRedirectUrl(remoteURL);
		URI uri = URI.create(result);
		remoteHost = uri.getHost();

		// In URL, the port is optional.
		if (uri.getPort() != -1)
		{
			address = new InetSocketAddress(remoteHost, uri.getPort());
			original_ip_port = "" + uri.getPort();
			result = result.replace(remoteHost + ":" + uri.getPort(), localHost + ":" + proxy_ip_port);
		}
		else
		{
			address = new InetSocketAddress(remoteHost, HTTP_PORT);
			original_ip_port = "";
			result = result.replace(remoteHost, localHost + ":" + proxy_ip_port);
		}

		return result;
	}

	public void Close()
	{

		try
		{
			if (null != sckPlayer)
				sckPlayer.close();
			if (null != sckServer)
				sckServer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void asynStartProxy()
	{

		new Thread()
		{
			@Override
			public void run()
			{
				byte[] buffer = new byte[91024];
				byte[] buffer2 = new byte[91024];
				String cache = "";
				String header = "";
				Boolean headerDone = false;
				int byteRead = 0;

				while (true)
				{

					try
					{
						sckPlayer = localServer.accept();
						Log.e(TAG, "..........sckPlayer connected..........");

						cache = "";
						header = "";
						headerDone = false;
						while (true)
						{

							byteRead = sckPlayer.getInputStream().read(buffer);
							if (byteRead != -1)
							{
								byte[] temp = new byte[byteRead];
								System.arraycopy(buffer, 0, temp, 0, byteRead);
								// 请求头
								cache += new String(temp);

								// Reads until the text holds both "GET" and the blank line that
								// ends the header, or until the stream ends.
								if (cache.contains("GET") && cache.contains(HTTP_END))
								{
									break;
								}
							}
							else
							{
								break;
							}
						}

						// 替换掉本地的ip和端口字符串,换成远程的。
						String temp = cache.replace(localHost, remoteHost);

						// 远程使用默认端口,去掉本地端口
						if (TextUtils.isEmpty(original_ip_port))
						{
							temp = temp.replace(":" + proxy_ip_port, "");
						}
						else
						// 远程指定了端口,换成远程端口
						{
							temp = temp.replace(":" + proxy_ip_port, ":" + original_ip_port);
						}

						// Ask the remote server to close the connection after one response.
						temp = temp.replaceAll("(?i)\r\nConnection:[^\r\n]*", "");
						// Placed before the first blank line so the server closes after one
						// response, which is what ends the read loop below.
						temp = temp.replaceFirst(HTTP_END, "\r\nConnection: close" + HTTP_END);

						Log.e("to Media Server---->", temp);

						sckServer = new Socket();
						sckServer.connect(address);
						Log.e(TAG, "..........remote Server connected..........");

						// 发送http请求 到远程服务器
						sckServer.getOutputStream().write(temp.getBytes());

						Log.e(TAG, "..........remote start to receive..........");
						// 接受远程服务器的信息，并转发给本地的播放器
						while ((byteRead = sckServer.getInputStream().read(buffer2)) != -1)
						{

							byte[] temp2 = new byte[byteRead];
							System.arraycopy(buffer2, 0, temp2, 0, byteRead);
							// The header is collected only for logging; all bytes are forwarded
							// unchanged.
							if (!headerDone)
							{
								header += new String(temp2);
								if (header.contains("HTTP/") && header.contains(HTTP_END))
								{
									header = header.substring(0, header.indexOf(HTTP_END, 0));
									Log.e("from Media Server---->", header);
									headerDone = true;
								}
							}
							sckPlayer.getOutputStream().write(temp2);
							sckPlayer.getOutputStream().flush();

						}

						Log.e(TAG, "..........over..........");
						// Closing after the remote stream ends means the player must reconnect for
						// its next request.
						sckPlayer.close();
						sckServer.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

				}

			}
		}.start();
	}
}
