/*
 * Started service that, on each start, fetches the current user's letters on a worker thread and
 * shows an "ok" toast on the main thread when the reply isn't "error". The uid is read once in
 * onCreate, and the thread hands its result to the handler through the shared response field.
 */
package com.brilatra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import tools.App;
import tools.User;
import tools.myURL;

public class NewsService extends Service {
	
	static final int GET=1;

	Context context;
	User user;
	String response="";

    String name="";
    String email="master@site.example";
    String site="";
    String note="";
    String phones="";
	
    String uid="";

	
	@Override public IBinder onBind(Intent intent){
		return null;
	}
	
	@Override public void onCreate() {
		context=this;
		
		user=new User(this);
		
		// Read once here, so every later start of the running service fetches for this uid.
		uid=user.getUID2();
	}
	
	public void Get(){
		Thread thread=new Thread(){
			public void run(){
		   		String url=App.getServer()+"letter/read.jsp?uid="+uid;
		   		response=myURL.get(url);
		   		if(response.equals("error")){
		   			// The handler has no case for -1, so a failed fetch shows nothing.
		   			handler.sendEmptyMessage(-1);
		   		}else{
		   			handler.sendEmptyMessage(GET);
		   		}
			}
		};
		thread.start();
	}
	Handler handler=new Handler(){
		public void handleMessage(Message m){
			switch(m.what){
			    case GET:
			    	user.Toast("ok");
			    	break;
			}      
		}
	};
	/**
	 * Each start request launches a new fetch thread.
	 */
	@Override public void onStart(Intent intent,int startid){
		 Get();
	}
	
	public void log(String s){
		Log.i("brilatra",s);
	}


	
}
