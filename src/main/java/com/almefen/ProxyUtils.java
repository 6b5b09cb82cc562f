/*
 * Resolves one redirect hop without following further ones: a 301 or 302 returns the Location
 * header, or null if it is absent, and any other status or exception returns the input url.
 */
package com.almefen;

import java.net.HttpURLConnection;
import java.net.URL;

public class ProxyUtils
{

	public static String getRedirectUrl(String url)
	{
		HttpURLConnection conn = null;

		try
		{

			URL u = new URL(url);
			conn = (HttpURLConnection)u.openConnection();
			conn.setInstanceFollowRedirects(false);

			if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
			{
				return conn.getHeaderField("Location");
			}
			else if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				return conn.getHeaderField("Location");
			}
			else
			{
				return url;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return url;
	}

}
