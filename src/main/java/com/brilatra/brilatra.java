/*
 * Acts as the entry screen and routes deep links. When started with a data URI, it treats the host
 * as a fully qualified class name, closes itself and starts that class as an activity. If the URI
 * has a query, its name=value pairs are copied into the new intent as string extras. Without a URI
 * it just shows the main layout.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.my.MyActivity;

import tools.User;

public class brilatra extends MyActivity {
    Context context;
    User user;
    
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main); 

	    context=this;
	    user=new User(this); 

	    // getData is null on a normal launch, and then no redirect happens.
	    Uri uri = getIntent().getData();
	    if (uri!=null){
    	 	String action=uri.getHost();
    	 	String query=uri.getQuery();

	    	if(query==null){
	    		Redirect(action);
	    	}else{
	    		Redirect(action,query);
	    	}
	    }
    }
    
    
    public void Redirect(String action,String req){
    	// finish runs first, so this screen closes even when the class is not found and nothing
    	// else starts.
    	finish();
    	Class c = null;
	    try {
	      c =  Class.forName(action);
	    } catch (ClassNotFoundException e) {}
	    if (c == null) {
	    	return;
	    }

        Intent intent = new Intent(this, c);
        Bundle bundle=new Bundle();

        //得到分享的参数
        String[] param=req.split("&");
        for(int i=0;i<param.length;i++){
        	String[] param2=param[i].split("=");
        	bundle.putString(param2[0], param2[1]);
        }
        intent.putExtras(bundle);
        startActivity(intent); 
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
    
    public void Redirect(String action){
    	finish();
    	Class c = null;
	    try {
	      c =  Class.forName(action);
	    } catch (ClassNotFoundException e) {}
	    if (c == null) {
	    	return;
	    }

        
		Intent intent = new Intent(this, c);
		startActivity(intent); 
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

}
