/*
 * Sends blocking HTTP GET and form POST requests through shared OkHttp clients after appending the
 * user's uid, sid, aid and app version code from App to each URL. Failures come back as string
 * markers instead of exceptions: "error" in general, plus "error-timeout" and "error-net" from
 * getURL. The get methods differ only in which client, and so which timeouts, they use. execute
 * blocks the calling thread until a response or a failure.
 */
package tools;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class myURL {
	/** A query value URL-encoded as UTF-8; null stays null. */
	public static String encode(String s) {
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this raw-text fallback is not reached in practice.
			return s;
		}
	}

	/**
	 * 10s connect, 15s read and 10s write; used by get, getURL and post.
	 */
	public static OkHttpClient client = new OkHttpClient.Builder()
	        .connectTimeout(10000, TimeUnit.MILLISECONDS)
	        .readTimeout(15000, TimeUnit.MILLISECONDS)
	        .writeTimeout(10000, TimeUnit.MILLISECONDS)
	        .build();
	/**
	 * 10s for all three timeouts; used by get2.
	 */
	public static OkHttpClient client2 = new OkHttpClient.Builder()
	        .connectTimeout(10000, TimeUnit.MILLISECONDS)
	        .readTimeout(10000, TimeUnit.MILLISECONDS)
	        .writeTimeout(10000, TimeUnit.MILLISECONDS)
	        .build();		
	/**
	 * 5s for all three timeouts, the shortest; used by get3.
	 */
	public static OkHttpClient client3 = new OkHttpClient.Builder()
	        .connectTimeout(5000, TimeUnit.MILLISECONDS)
	        .readTimeout(5000, TimeUnit.MILLISECONDS)
	        .writeTimeout(5000, TimeUnit.MILLISECONDS)
	        .build();
	
	public static  String myurl(String url){
		String url1="";
		// Joins with & when a query already exists, otherwise starts one with ?, e.g. a?x=1
		// becomes a?x=1&myuid=...
		if(url.indexOf("?")!=-1){
			url1=url+"&myuid="+App.getUID()+"&mysid="+App.getSID()+"&myaid="+App.getAID()+"&version_code="+App.getVersionCode();
		}else{
			url1=url+"?myuid="+App.getUID()+"&mysid="+App.getSID()+"&myaid="+App.getAID()+"&version_code="+App.getVersionCode();
		}
		MyLog.show("myurl:"+url);
		return url1;
	}
	
	public static  String get(String url){
		String url1=myurl(url); //自己增加的参数
		
		try{
			// Too-short URLs return "error" without sending a request.
			if(url1.length()<10) return "error";
		    Request request = new Request.Builder()
		            .url(url1)
		            .build();
		 
		    Call call=client.newCall(request);
		    Response response =call.execute();
		    // The body is returned whatever the HTTP status, so an error page comes back as text;
		    // any exception, including a malformed URL, becomes "error".
		    return response.body().string();
		 }catch(Exception e){
			MyLog.show("res:9->error:"+e.toString());
			return "error";
		 }
	}
	public static  String get2(String url){
		String url1=myurl(url); //自己增加的参数
		
		
		try{
			if(url1.length()<10) return "error";
			Request request = new Request.Builder()
					.url(url1)
					.build();
			Call call=client2.newCall(request);
			Response response =call.execute();
			return response.body().string();
		 }catch(Exception e){
			MyLog.show("res:9->error:"+e.toString());
			return "error";
		 }
	}
	public static  String get3(String url){
		String url1=myurl(url); //自己增加的参数
		
		
		try{
			if(url1.length()<10) return "error";
			Request request = new Request.Builder()
					.url(url1)
					.build();
			Call call=client3.newCall(request);
			Response response =call.execute();
			return response.body().string();
		 }catch(Exception e){
			MyLog.show("res:9->error:"+e.toString());
			return "error";
		 }
	}	
	
	public static  String getURL(String url){
		String url1=myurl(url); //自己增加的参数
		try {
			if(url1.length()<10) return "error";
		    Request request = new Request.Builder()
		            .url(url1)
		            .build();
		 
		    Call call=client.newCall(request);
		    Response response =call.execute();
		    return response.body().string();

		} catch (SocketTimeoutException timeout){
			return "error-timeout";
		} catch (UnknownHostException net){
			return "error-net";					
		} catch(IOException e){
			return "error";
		}
	}

	public static void log(String msg){
		Log.e("--","myurl:"+msg);
	}
	
	public static String post(String postURL , Map<String, String> datas){
		String str="error";
		Log.e("--","开始post");
		String url1=myurl(postURL);
		try {
			if(url1.length()<10) return "error";
			FormBody.Builder builder = new FormBody.Builder();
			// Each map entry becomes one form field in the body, while the user parameters travel
			// in the URL query.
			for (String ii : datas.keySet()) {
				builder.add(ii, datas.get(ii));
			}
			FormBody body = builder.build();

			Request request = new Request.Builder().url(url1).post(body).build();
			Response response=client.newCall(request).execute();
			str=response.body().string();
		}catch(IllegalArgumentException e){
			log("error:"+e.toString());
		}catch(IOException e){
			log("error:"+e.toString());

		}catch(Exception e){
			log("error:"+e.toString());
		}
		// Stays "error" if any step throws, since str is replaced only after the body is read.
		return str;
	}



}
