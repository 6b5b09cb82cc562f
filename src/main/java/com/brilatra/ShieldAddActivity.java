/*
 * Gathers every ID linked to a uid over three rounds of lookups, then submits each one to a server
 * list with one request at a time. onCreate only loads and shows the user's nick and head; tapping
 * title_button runs start, which chains AID, UID, Second and ADD. Each step starts a thread for
 * one GET, the thread posts that step's code to handler, and the matching "2" method parses
 * response on the main thread, records new IDs and adds a row to c_content before calling the next
 * step. The steps share response, map, the ID arrays and the counters first_num, second_num and
 * add_num, and title_button stays hidden from start until the run finishes or fails.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dialog.Pop;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ShieldAddActivity extends MyActivity {
	/**
	 * These values name the steps and are also the handler's message codes; -1 marks a network
	 * error.
	 */
	public static final int AID = 2;
	public static final int UID = 3;
	public static final int SECOND = 4;
	public static final int ADD = 5;
	public static final int USER = 1;
	User user;
	Context context;
	/**
	 * Id of the second_ids entry whose linked IDs are being fetched.
	 */
	public String uid_second;
	//element
	LinearLayout c_content;	
	TextView c_state;
	View title_button;		
	String url = "";
	String uid = "";	
	String sid = "";	
	String response = "";	
	int step = 0;
	/**
	 * first_ids holds the whole first reply unfiltered, second_ids the new IDs from the UID round,
	 * last_ids those from the Second round, and ids every new ID in the order found.
	 */
	JSONArray first_ids = null;
	JSONArray second_ids = null;
	JSONArray last_ids = null;
	/**
	 * Keyed by the space-stripped id, this is what keeps an ID from being listed or submitted
	 * twice.
	 */
	Map<String,JSONObject> map = new HashMap<String,JSONObject>();
	JSONArray ids = null;
	int add_num = 0;
	int first_num =0;
	String aid="";
	int second_num = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.shield_add);
		context = this;
		c_content = (LinearLayout)findViewById(R.id.c_content);
		user = new User(context);
		uid = user.Request("uid");
		sid = user.getSID();
		c_state = (TextView)findViewById(R.id.c_state);
		title_button = findViewById(R.id.title_button);
		// Only the profile is loaded here; collection waits for a tap on title_button.
		User(uid);
	}

//*******        start        *******//

	public void start(){
		Pop.getInstance(context).show("loading","收集资料中");
		title_button.setVisibility(View.INVISIBLE);
		c_content.removeAllViews();
		map = new HashMap<String,JSONObject>();			
		ids = new JSONArray();	
		second_ids = new JSONArray();		
		last_ids = new JSONArray();	
		// The counters are reset after AID is called, which works because AID only starts a thread
		// and its reply is handled after start returns.
		AID();
		first_num = 0;
		second_num = 0;
		add_num = 0;
	}


//*******        ADD        *******//

	public void ADD(){
		c_state.setText("完成资料收集 准备添加");
		JSONObject item;
		String name = "";
		String id = "";

		try{
			item = ids.getJSONObject(add_num);
			name = item.getString("item");
			id = item.getString("id").replaceAll(" ","");
			id = name+":"+id;
		}catch(JSONException e){ }
		c_state.setText("正在添加 "+id);
		String url = App.getServer()+"shield/add.jsp?sid="+sid+"&uid2="+uid+"&id="+myURL.encode(id);
		MyLog.show(url);
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}
	/**
	 * The reply must be exactly "ok" to move to the next ID; any other text ends the run and is
	 * shown to the user.
	 */
	public void ADD2(){		
		if(response.equals("ok")){
			add_num++;
			if(add_num<ids.length()) ADD();
			else{
				title_button.setVisibility(View.VISIBLE);
				Pop.getInstance(context).cancel();
				c_state.setText("添加完成");
				Alert.show(context,"添加完成");
			}			
		}else {
			Pop.getInstance(context).cancel();
			Alert.show(context,"操作出错请重试:"+response);
			title_button.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reached on a network error from any step and on a JSON failure in UID.
	 */
	public void Fail(){
		title_button.setVisibility(View.VISIBLE);
		Alert.show(context,"操作出错 请重试");
		Pop.getInstance(context).dismiss();
	}

//*******        USER        *******//

	public void User(String user_id){
		step = USER;
		String url = App.getServer()+"user/info.jsp?uid="+user_id;
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(USER);
				}
			}
		}.start();
	}

	/**
	 * The row is added before parsing, so a reply that doesn't parse leaves an empty row.
	 */
	public void User2(){
		View view = LayoutInflater.from(context).inflate(R.layout.shield_user_item, null);
		c_content.addView(view);
        TextView nick_tv = (TextView)(view.findViewById(R.id.nick));
        ImageView item_head = (ImageView)view.findViewById(R.id.head);
		String nick="";
		String head="";
		try{
			JSONObject object = new JSONObject(response);
			nick = object.getString("nick");
			nick_tv.setText(nick);
			head = object.getString("head");
			Glide.with(context).load(head).placeholder(R.drawable.empty).
				diskCacheStrategy(DiskCacheStrategy.ALL).into(item_head);
		}catch(JSONException e){ }
	}

//*******        AID        *******//

	public void AID(){
		c_state.setText("正在收集aid");
		String url = App.getServer()+"shield/uid.aid.jsp?uid="+uid;
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(AID);
				}
			}
		}.start();
	}

	/**
	 * The reply is a JSON array of objects with "item" and "id"; an id is skipped if it is empty,
	 * the text "null", or already in map, e.g. a second entry with id "5" after one with "5". A
	 * parse error shows a toast and ends the loop early, but UID is still called.
	 */
	public void AID2(){
		String kind="";
		JSONObject item;
		JSONArray array;
		try{
			array = new JSONArray(response);
			first_ids = array;
			int length = array.length();
			for(int i=0;i<length;i++){
				item = array.getJSONObject(i);
				kind = item.getString("item");
				String id = item.getString("id").replaceAll(" ","");
				if(map.containsKey(id)||id.equals("")||id.equals("null")) continue;
                map.put(id,item);
                ids.put(item);
                View view = LayoutInflater.from(context).inflate(R.layout.shield_id_item, null);
				c_content.addView(view);
		        TextView kind_tv = (TextView)(view.findViewById(R.id.item));
				TextView id_tv = (TextView)(view.findViewById(R.id.id));
				kind_tv.setText(kind);
				id_tv.setText(id);
			}
		}catch(JSONException e){ 
			MyToast.show(context,e.toString());
		}
		// If first_ids is empty, UID hits a JSONException at index 0 and the run ends through
		// Fail.
		first_num = 0;
		UID();
	}

//*******        UID        *******//

	public void UID(){	
		String kind="";
		JSONObject item;

		try{
			item = first_ids.getJSONObject(first_num);
			kind = item.getString("item");
			String id = item.getString("id");
			c_state.setText("正在收集uid: 通过"+aid);
			MyLog.show("first_num:"+first_num+" first_ids_length:"+first_ids.length()+" item:"+kind);
			if(kind.equals("uid")||kind.equals("phone")){
				first_num++;
				if(first_num<first_ids.length()) UID();
				else Second();
			}else{
				aid = id;
				String url = App.getServer()+"shield/uid.aid.jsp?aid="+id;
				new Thread() {
					@Override
					public void run() {
						response = myURL.get(url);
						if(response.equals("error")) {
							handler.sendEmptyMessage(-1);
						}else {
							handler.sendEmptyMessage(UID);
						}
					}
				}.start();
			}
		}catch(JSONException e){
			Fail();
		}
	}
	/**
	 * New IDs also go into second_ids, which sets how many lookups the Second round makes.
	 */
	public void UID2(){	
		String kind="";
		JSONObject item;
		JSONArray array;
		try{
			array = new JSONArray(response);
			int length = array.length();
			for(int i=0;i<length;i++){
				item = array.getJSONObject(i);
				kind = item.getString("item");
				String id = item.getString("id").replaceAll(" ","");
				if(map.containsKey(id)||id.equals("")||id.equals("null")) continue;
                map.put(id,item);
                ids.put(item);
                second_ids.put(item);
                View view = LayoutInflater.from(context).inflate(R.layout.shield_id_item, null);
				c_content.addView(view);
		        TextView kind_tv = (TextView)(view.findViewById(R.id.item));
				TextView id_tv = (TextView)(view.findViewById(R.id.id));
				kind_tv.setText(kind);
				id_tv.setText(id);
			}
		}catch(JSONException e){ 
			MyToast.show(context,e.toString());
		}
		first_num++;
		MyLog.show("first_num:"+first_num+" first_ids_length:"+first_ids.length());
		if(first_num<first_ids.length()) UID();
		else Second();
	}

//*******        Second        *******//

	public void Second(){
		String id="";
		JSONObject item;
		JSONArray array;
		try{
			array = second_ids;
			item = array.getJSONObject(second_num);
			id = item.getString("id");
			uid_second = id;
			c_state.setText("正在收集aid: 通过"+uid_second);
		}catch(JSONException e){ }		
		String url = App.getServer()+"shield/uid.aid.jsp?uid="+id;
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(SECOND);
				}
			}
		}.start();
	}
	/**
	 * Same filtering as AID2, with new IDs also kept in last_ids; after the last second_ids entry
	 * the submit phase starts.
	 */
	public void Second2(){
		String kind="";
		JSONObject item;
		JSONArray array;
		try{
			array = new JSONArray(response);
			int length = array.length();
			for(int i=0;i<length;i++){
				item = array.getJSONObject(i);
				kind = item.getString("item");
				String id = item.getString("id").replaceAll(" ","");
				if(map.containsKey(id)||id.equals("")||id.equals("null")) continue;
                map.put(id,item);
                ids.put(item);
                last_ids.put(item);
                View view = LayoutInflater.from(context).inflate(R.layout.shield_id_item, null);
				c_content.addView(view);
		        TextView kind_tv = (TextView)(view.findViewById(R.id.item));
				TextView id_tv = (TextView)(view.findViewById(R.id.id));
				kind_tv.setText(kind);
				id_tv.setText(id);
			}
		}catch(JSONException e){ 
			MyToast.show(context,e.toString());
		}
		second_num++;
		if(second_num<second_ids.length()) Second();
		else{
			Pop.getInstance(context).show("loading","正在添加");
			ADD();
		}
	}

//*******        events        *******//

	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.title_button:	start();
				break;
        }
	}

//*******        handler        *******//

	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1: Fail();
				    break;
				case AID: AID2();
				    break;
				case UID: UID2();
					break;
				case USER: User2();
					break;
				case SECOND: Second2();
				    break;
            	case ADD: ADD2();
				    break;
			}
		}
	};
}
