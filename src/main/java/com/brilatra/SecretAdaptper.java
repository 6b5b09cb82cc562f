/*
 * Adapter rows for the hidden list, shared by the list screen ('info' page) and the search-and-add
 * screen ('add' page). Each row's add and remove buttons carry the row's uid in their tag, and
 * clicks copy it into uid2. A background thread then calls the server and posts ADD, DEL or -1 to
 * handler, whose Add2 or Del2 parse the shared response field and refresh the list. Successful
 * adds are recorded in us so the add page can switch that row to its remove button. Deletes strip
 * the uid from us and, on the info page, drop the row at pos.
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
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dialog.MsgDialog;
import com.list.Adapter;
import com.my.Load;
import com.my.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

public class SecretAdaptper extends Adapter {
	public Context context;
	public LayoutInflater inflater;
	User user;

	static final int ADD = 1;
	static final int DEL = 2;
	/**
	 * Row index to remove, taken from the delete button's content description.
	 */
	int pos;
	int yellow = 0;
	int grey = 0;	
	String response = "";
	/**
	 * This holds the uids added in this session as "u<uid>" tokens. Matching is delimited, so
	 * "u12" does not match inside "u123".
	 */
	String us = "";
	/**
	 * uid of the row last clicked; Del's thread, Add2 and Del2 read it.
	 */
	String uid2 = "";
	/**
	 * Chooses the button layout in getView: 'add' or 'info'.
	 */
	String page = "";
	
	public SecretAdaptper(Context context) {
		this.context = context;
		yellow = context.getResources().getColor(R.color.yellow);
		grey = context.getResources().getColor(R.color.grey);
		inflater = LayoutInflater.from(context);
		user = new User(context);
	}

	public void setPage(String page){
		this.page = page;
	}
	
	public void LongClick(int position) {}
	
	public void Click(int position) {
		// List position 0 is ignored and the others are shifted by one, so position 1 opens the
		// entry at index 0. Any failure leaves nothing opened.
		if (position < 1) return;
		try {
			JSONObject json = (JSONObject) array.get(position -1);
			String uid = json.getString("uid");
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		} catch (Exception e) {}
	}

	class Cache {
		TextView nick;
		RoundImageView head;
		TextView address;
		Button btn_add;
		Button btn_del;
	}

	public View getView(int position, View view, ViewGroup parent) {
		String uid = "";
		String nick = "";
		String head = "";
		String address = "";
		// A missing key stops parsing, so that field and every later one stay empty instead of
		// failing the row.
		try {
			JSONObject json = (JSONObject) array.get(position);
			uid = json.getString("uid");
			nick = json.getString("nick");
			head = json.getString("head");
			head = head.replace("small", "mid");

			address = json.getString("address");
		} catch (JSONException e) {}

		Cache cache;
		// Recycled views reuse the Cache stored in their tag, so the view lookups happen once per
		// inflated view.
		if (view == null) {
			cache = new Cache();
			view = inflater.inflate(R.layout.secret_item, parent, false);
			cache.head = (RoundImageView) view.findViewById(R.id.head);
			cache.nick = (TextView) view.findViewById(R.id.nick);
			cache.address = (TextView) view.findViewById(R.id.address);
			cache.btn_add = (Button) view.findViewById(R.id.btn_add);
			cache.btn_del = (Button) view.findViewById(R.id.btn_del);
			view.setTag(cache);
		} else cache = (Cache) view.getTag();

		cache.nick.setText(nick);
		cache.btn_add.setOnClickListener(add_click);
		cache.btn_add.setTag(uid);		
		cache.btn_del.setOnClickListener(del_click);
		cache.btn_del.setTag(uid);
		// The position travels in the content description so that del_click can set pos.
		cache.btn_del.setContentDescription(position + "");
		if (page.equals("add")){
			// Appending 'u' lets the last token match: with us 'u12', the search for 'u12u' runs
			// in 'u12u'.
			if ( (us + "u").indexOf("u" + uid + "u") == -1 ){
				cache.btn_add.setVisibility(View.VISIBLE);
				cache.btn_del.setVisibility(View.INVISIBLE);
			}else{
				cache.btn_add.setVisibility(View.INVISIBLE);
				cache.btn_del.setVisibility(View.VISIBLE);
			}
		}
		// For any other page value the buttons keep the visibility of the inflated or recycled
		// view.
		if (page.equals("info")){
			cache.btn_add.setVisibility(View.INVISIBLE);
			cache.btn_del.setVisibility(View.VISIBLE);
		}
		
		cache.address.setText(address);
		// Shows the empty drawable until the image loads; DiskCacheStrategy.ALL keeps both the
		// source and the transformed image on disk.
		Glide.with(context).load(head).placeholder(R.drawable.empty).diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(cache.head);
		return view;
	}
	
	View.OnClickListener add_click = new View.OnClickListener() {
		public void onClick(View v) {
			uid2 = v.getTag().toString();
			Add(uid2);
		}
	};
	
	View.OnClickListener del_click = new View.OnClickListener() {
		public void onClick(View v) {
			uid2 = v.getTag().toString();
			DelAsk();
			// pos is set after DelAsk returns but before the user can confirm, because the dialog
			// only calls Del later.
			pos = Integer.parseInt(v.getContentDescription().toString());
		}
	};
		
	/**
	 * Shows the loading indicator and fetches on a new thread; the result reaches Add2 through
	 * handler.
	 */
	public void Add(final String uid2) {
		try {
			Load.show(context);
			final String sid = user.getSID();
			this.notifyDataSetChanged();			  
			new Thread() {
				public void run() {
					Map<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("sid", sid);
					nameValuePairs.put("uid2", uid2);		
					String url = App.getServer() + "home/secret.add.jsp";
					url = url + "?sid=" + sid + "&uid2=" + uid2;	
					// The timestamp makes each request URL distinct.
					url = url + "&t=" + System.currentTimeMillis();	
					response = myURL.get(url);
					// A reply of exactly 'error' is treated as a network failure.
					if (response.equals("error")) handler.sendEmptyMessage(-1);
					else handler.sendEmptyMessage(ADD);
				}
			}.start();
		} catch (Exception ex) {}
	}

	/**
	 * Expects JSON with code and text. Only code 'ok' records uid2, but text is shown either way.
	 * Unparsable JSON closes the indicator and shows nothing.
	 */
	public void Add2(){
		Load.close();
		try {
			JSONObject json = new JSONObject(response);
			String code = json.getString("code");
			String text = json.getString("text");
			if (code.equals("ok")){
				// With us 'u12' and uid2 '34', us becomes 'u12u34'.
				us = us + "u" + uid2;
				this.notifyDataSetChanged();	
			}
			Alert.show(context, text);
		} catch (JSONException e) {}
	}
	
	public void DelAsk(){		
		MsgDialog dlg = new MsgDialog(context, "温馨提示", "确定移除隐秘名单吗？", "取消", "确定");
		dlg.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String id) {
				// Only the 'ok' choice removes; any other id changes nothing.
				if (id.equals("ok")) Del();
			}
		};
		dlg.show();
	}

	public void Del() {
		Load.show(context);
		try {
			final String sid = user.getSID();
			new Thread() {
				public void run() {
					Map<String, String> nameValuePairs = new HashMap<String, String>();
					nameValuePairs.put("sid", sid);
					nameValuePairs.put("uid2", uid2);		
					String url = App.getServer()+ "home/secret.del.jsp";
					url = url + "?sid=" + sid + "&uid2=" + uid2 ;	
					url = url + "&t=" + System.currentTimeMillis();	
					response = myURL.get(url);
					// Same failure handling as in Add; success routes to Del2.
					if (response.equals("error")) handler.sendEmptyMessage(-1);
					else handler.sendEmptyMessage(DEL);
				}
			}.start();
		} catch (Exception ex) {}
	}

	public void Del2(){
		Load.close();
		// Removes the delimited token: with us 'u12u34' and uid2 '12', 'u12u34u' becomes 'u34u',
		// and stripping the trailing 'u' leaves 'u34'.
		us = (us + "u").replace("u" + uid2 + "u", "u").replaceFirst("u$", "");
		// On the add page the row stays and only switches back to its add button.
		if (page.equals("info")) array.remove(pos);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Created with no looper argument, so messages run on the thread that built the adapter, not
	 * on the worker threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case ADD:
				Add2();
				break;
			case DEL:
				Del2();
				break;
			}
		};
	};
}// end class
