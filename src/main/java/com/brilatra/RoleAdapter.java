/*
 * Renders each role as a row with its nick and login and delete buttons, and carries out those
 * actions. Login confirms, fetches role/login.jsp on a worker thread, then Login2 stores the new
 * uid and sid and restarts MainTabs. Delete refuses the main role, confirms, sends role/del.jsp in
 * the background and drops the row locally without waiting for the reply.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.list.Adapter;
import com.my.Load;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Cookie;
import tools.User;
import tools.myURL;

public class RoleAdapter extends Adapter {

	public Context context;
	public LayoutInflater inflater;
	User user;
	String response;
	String android_id = "";
	

	public RoleAdapter(Context context) {
		super();
		this.context = context;
		user = new User(context);
		this.inflater = LayoutInflater.from(context);

	}

	/**
	 * Missing keys leave the defaults empty. Rows are reused through Cache, so the position tags
	 * and listeners are set on every bind, not only on inflation.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		JSONObject jo;
		String uid="";
		String uid2="";
		String nick="";
		try {
			
			jo = (JSONObject) array.get(position);

			uid=jo.getString("uid");
			uid2=jo.getString("uid2");
			nick = jo.getString("nick");

		} catch (JSONException e) {
		}	

		Cache cache;
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.role_item, parent, false);

			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.btn_del = (TextView) convertView.findViewById(R.id.btn_del);
			cache.btn_login = (TextView) convertView.findViewById(R.id.btn_login);
			
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		
		cache.btn_login.setTag(position);
		cache.btn_del.setTag(position);

		cache.nick.setText(nick);
		
		cache.btn_login.setOnClickListener(login_click);
		cache.btn_del.setOnClickListener(del_click);


		return convertView;
	}

	/**
	 * View holder kept as the row's tag so that recycled rows skip findViewById.
	 */
	private final class Cache {
		
		public TextView nick;
		public TextView btn_login;
		public TextView btn_del;

	}
	
	/**
	 * Recovers the row index from the tag set in getView and switches to that row's uid2.
	 */
	private View.OnClickListener login_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index=Integer.parseInt(v.getTag().toString());
			String uid="";
			String uid2="";
			String nick="";
			try {
				JSONObject jo = (JSONObject) array.get(index);
				uid=jo.getString("uid");
				uid2=jo.getString("uid2");
				nick=jo.getString("nick");;

			} catch (JSONException e) {
			}

			LoginAsk(uid2,nick);
			
			
			

		}

	};
	
	/**
	 * A row whose uid equals its uid2 is the main role and cannot be deleted; a row missing both
	 * keys has two empty strings and matches too.
	 */
	private View.OnClickListener del_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index=Integer.parseInt(v.getTag().toString());
			String uid="";
			String uid2="";
			String nick="";
			try {
				JSONObject jo = (JSONObject) array.get(index);
				uid=jo.getString("uid");
				uid2=jo.getString("uid2");
				nick=jo.getString("nick");;


			} catch (JSONException e) {
			}
			
			if(uid.equals(uid2)){
				Alert.show(context, "主角色不能删除");
				return;
			}

			DelAsk(index, uid2,nick);
		}

	};
	
	static final int LOGIN = 1;
	
	/**
	 * -1 only closes the loading indicator opened in LoginAsk.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN:
				Login2();
				break;
			case -1:
				Load.close();
				break;
			}
		};
	};
	
	
	public void LoginAsk(final String uid2, String nick2) {
		MsgDialog dialog = new MsgDialog(context, "", "确定要切换到账号"+nick2+"吗？", "", "取消", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {
			
			public void Select(String key) {
				if (key.equals("ok")) {
					Load.show(context);
					Login(uid2);
					
				}
			}
		};
		dialog.show();
	}
	
	
	/**
	 * The device id from user.getAid() and the target uid2 go in the query string.
	 */
	public void Login(final String uid2) {

		android_id = user.getAid();
		
		new Thread() {
			public void run() {

				Map<String, String> map = new HashMap<String, String>();
				String url = App.getServer() + "role/login.jsp?uid="+uid2+"&aid="+android_id;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
		
	}
	
	/**
	 * The reply must carry uid and sid; any exception stops after the loading indicator closes.
	 * MainTabs restarts on its home page only in the sid cookie's complete callback, which also
	 * finishes the host activity.
	 */
	public void Login2(){
		Load.close();
		
		try {
			
			JSONObject jo = new JSONObject(response);
			String uid=jo.getString("uid");
			String sid=jo.getString("sid");
			
			App.setUID(uid);	
			App.setSID(sid);
			user.setCookie("uid",uid);
			user.setCookie("sid",sid,new Cookie.CookieListener(){			
				public void complete(){

					if (MainTabs.MainTabs_2!=null) {
						MainTabs.MainTabs_2.finish();
					}
					
					Intent intent = new Intent(context, MainTabs.class);
					Bundle data = new Bundle();
					data.putString("page", "home");
					intent.putExtras(data);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
					((Activity)context).finish();
				}
				
			});
	
		}
		catch (Exception e) {
		}
		
	}
	
	/**
	 * position is captured when the dialog opens; on OK the request is fired and the row is
	 * removed whatever the server answers.
	 */
	public void DelAsk(final int position, final String uid2, String nick ) {
		MsgDialog dialog = new MsgDialog(context, "", "确定要删除账号"+nick+"吗？", "", "取消", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {
			
			public void Select(String key) {
				if (key.equals("ok")) {
					Del(uid2);					
					array.remove(position);
		        	notifyDataSetChanged();
				}
			}
		};
		dialog.show();
	}
	
	/**
	 * Background GET with the role id and current sid; the response is ignored.
	 */
	public void Del(final String uid2) {

		new Thread() {
			public void run() {

				Map<String, String> map = new HashMap<String, String>();
				String url = App.getServer() + "role/del.jsp?uid="+uid2+"&sid="+user.getSID();
				myURL.get(url);
				
			}
		}.start();
		
	}
	
	/**
	 * Uses the row's uid and t fields; a missing key throws before removal, so the row stays.
	 * Otherwise the row is dropped, and sid, uid2 and time go to home/calls.del.jsp as a query
	 * string that is also logged.
	 */
	public void Del(final int position) {
		JSONObject jo;
		
		try {
			String sid = user.getSID();
			jo = (JSONObject) array.get(position);
			
			final String uid2 = jo.getString("uid");
			final String time = jo.getString("t");

			array.remove(position);
        	notifyDataSetChanged();
			
			new Thread() {
				public void run() {

					Map<String, String> map = new HashMap<String, String>();
					map.put("sid", sid);
					map.put("uid2", uid2);
					map.put("time", time);

					String url = App.getServer() + "home/calls.del.jsp";
					String get = url+"?sid=" + sid+"&uid2="+uid2+"&time="+time;
					myURL.get(get);
					user.Log(get);
				}
			}.start();

		} catch (Exception e) {
			
		}

		
	}

}
