/*
 * Lets the user edit a list of up to six tags and send it to the server. onCreate loads the
 * current and suggested tags on a worker thread, and the handler then passes the stored response
 * to showInfo. initTag and initTag2 turn the two lists into views inside two flow layouts. Clicks
 * on the add button and on those views change the first list, and the title's save action posts it
 * joined by commas.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dialog.Pop;
import com.flow.FlowLayout;
import com.my.Load;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class TagActivity extends MyActivity {

	Context context;
	String uid,sid;
	TextView none;
	Title title;
	User user;
	String url="";
	/**
	 * Written by the worker threads and read on the UI thread after their message arrives, so each
	 * request's result sits here until showInfo or the SAVE branch uses it.
	 */
	String response;
	static final int GET=1;
	static final int SAVE=2;
	/**
	 * Current tags, kept to at most six by Add and TagAdd; array2 holds the suggested tags from
	 * the server's tag2 field.
	 */
	ArrayList array = new ArrayList();
	ArrayList array2 = new ArrayList();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag);
		context=this;
		none=(TextView)findViewById(R.id.none);
		user=new User(context);
		sid=user.getSID();
		uid=user.getUID();
		url=App.getServer()+"file/tag.get.jsp?uid="+uid;
		getInfo();
		title=(Title)findViewById(R.id.title);
		title.setMore("保存", more_click);
	}
	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View viod) {
			Save();
		}
	};
	/**
	 * Runs the GET off the UI thread; the handler gets -1 when myURL returns "error", otherwise
	 * GET, and showInfo then parses the response field.
	 */
	public void getInfo(){
		Load.show(context);
		new Thread(){public void run(){
	    	response = myURL.get(url);
	    	if(response.equals("error")){
	    		handler.sendEmptyMessage(-1);
	    	}else{
	    		handler.sendEmptyMessage(GET);
        	} 
	    }}.start();
	}
	public void initTag () {
		// The placeholder text shows only while no tag is selected.
		if(array.size()==0){none.setVisibility(View.VISIBLE);}else{none.setVisibility(View.GONE);}
		FlowLayout tag = (FlowLayout)findViewById(R.id.tag);
		// Views are rebuilt from scratch on every call, so the layout mirrors array after each
		// Add, TagAdd or TagDel.
		tag.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < array.size(); i++) {
			TextView editView = (TextView)inflater.inflate(R.layout.tag_del, null);
			editView.setHeight(35);
			editView.setText((String)array.get(i));
			tag.addView(editView);
		}
	}
	/**
	 * Unlike initTag it does not clear tag2 first, so every call appends; showInfo calls it after
	 * loading.
	 */
	public void initTag2 () {
		FlowLayout tag2 = (FlowLayout)findViewById(R.id.tag2);
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < array2.size(); i++) {
			TextView editView = (TextView)inflater.inflate(R.layout.tag_add, null);
			editView.setText((String)array2.get(i));
			tag2.addView(editView);
		}
	}
	/**
	 * Routes by view id: the add button takes the typed text, tag_add views copy a suggestion in,
	 * and tag_del views remove a current tag.
	 */
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
	  		case R.id.add:
	  			Add();
	  			break;
	  		case R.id.tag_add:
	  			TagAdd(v);
	  			break;
	  		case R.id.tag_del:
	  			TagDel(v);
	  			break;
        }
	}	
  	/**
  	 * Joins the tags behind a placeholder: [a, b] gives "temp,a,b" and then "a,b", while an empty
  	 * list gives "temp" and then an empty string.
  	 */
  	public void Save(){
 		String tag = "temp";
 		for (int i = 0; i < array.size(); i++) {
			tag = tag + ","+ (String)array.get(i);
		}
 		// strip only the leading placeholder
 		tag = tag.replaceFirst("^temp,?", "");
 		Pop.getInstance(context).show("loading", "正在保存");
 		// Copied into a final local so the anonymous thread can read it.
 		final String res = tag;
 		new Thread(){public void run(){
 			Map<String, String> data = new HashMap<String, String>();
 	 		data.put("uid", uid);
 			data.put("tag", res);
 			String url2=App.getServer()+"file/tag.set.jsp"; 
 			response=myURL.post(url2,data);  
        	if(response.equals("error")){
        		handler.sendEmptyMessage(-1);
        	}else{
        		handler.sendEmptyMessage(SAVE);
        	} 
        }}.start();
	} 
  	public void Add(){
  		TextView text = (TextView)findViewById(R.id.text);
		String str = text.getText().toString();
  		// The six-tag limit is checked before the empty check, and Add does not look for
  		// duplicates the way TagAdd does.
  		if(array.size()>=6){Say.show(context, "info", "不能超过6个标签");}
		else if(str.equals("")){Say.show(context, "info", "请输入标签内容");}
		else{
			array.add(str);
			initTag();
			text.setText("");
		}
	}
	public void TagDel(View v){
		TextView text = (TextView)v;
		String str = text.getText().toString();
		// ArrayList.remove(Object) drops only the first entry equal to the view's text.
		array.remove(str);
		initTag();
	}
	public void TagAdd(View v){
		if(array.size()>=6){
			Say.show(context, "info", "不能超过6个标签");
		}else{
			TextView text = (TextView)v;
			String str = text.getText().toString();
			Boolean find=false;
			// Scans the whole list, and a suggestion already present is ignored without any
			// message.
			for (int i = 0; i < array.size(); i++) {
		  		if(str.equals(array.get(i).toString())){find=true;}
			}
			if(!find){array.add(str);initTag();}
		}
	}
	public void showInfo(){
		// Closes the loader before parsing, so it is dismissed even when the JSON is invalid.
		Load.close();
		// Both fields are read before anything is added, so a JSONException leaves both lists as
		// they were and builds no views.
		try {
			JSONObject object = new JSONObject(response);
			String arr = object.getString("tag");
			String arr2 = object.getString("tag2");
			String[] array_str = arr.split(",");
			String[] array_str2 = arr2.split(",");
			// Guarded because "".split(",") yields one empty string, which would otherwise become
			// an empty tag.
			if(!arr.equals("")){
				for (int i = 0; i < array_str.length; i++) {
		  			array.add(array_str[i]);
			    }
			}
			for (int i = 0; i < array_str2.length; i++) {
	  			array2.add(array_str2[i]);
		    }
			initTag();
			initTag2();
		} catch (JSONException e) { }
	}
	   
	Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	// Every message first dismisses the Pop dialog that Save opened; -1 also closes the
        	// loader from getInfo and reports the network error.
        	Pop.getInstance(context).close();
        	switch (msg.what) {
		        case -1: Load.close(); user.NetError(); break;
		        case GET: showInfo(); break;
		        case SAVE: 
		        	// Result code 9 marks a successful save; the launching intent goes back with
		        	// an empty bundle added, and the tags themselves are not put into it.
		        	Intent Intent = getIntent();  
		            Bundle bundle = new Bundle();  
		            Intent.putExtras(bundle);   
		            TagActivity.this.setResult(9, Intent);  
		            Pop.getInstance(context).show("ok2", "保存成功");
		        	break;
        	}
	    }
 	};  
}
