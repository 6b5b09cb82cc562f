/*
 * Backs a list of user rows (head image, nick, address) drawn from the inherited JSON `array`,
 * with an add and a remove button per row that call the server to put a user on a list or take
 * them off it. A button click stores the row's uid in uid2 and starts a worker thread for one GET
 * request, and the thread posts ADD, DEL or -1 to the handler, which runs Add2, Del2 or
 * user.NetError. Only one request's state is kept at a time, because response and uid2 are single
 * fields shared by the clicks and the threads. `us` records the uids added while this adapter
 * lives, and `page` decides which button each row shows.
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

public class ShieldAdaptper extends Adapter {
	static final int ADD = 1;
	static final int DEL = 2;
	/**
	 * Row index taken from the remove button's content description, read by Del2 to drop the row
	 * on the "info" page.
	 */
	int pos;
	int yellow=0, grey=0;
	String response="";
	/**
	 * Uids added with an "ok" reply, each prefixed by "u", e.g. "u5u12" after adding 5 and then
	 * 12; starts empty.
	 */
	String us="";
	String uid2 = "";
	/**
	 * Only "add" and "info" change button visibility in getView; any other value leaves the
	 * layout's own or the recycled view's previous state.
	 */
	String page = "";

	public Context context;
	public LayoutInflater inflater;

	User user;

	public ShieldAdaptper(Context context) {
		this.context = context;
		this.yellow = context.getResources().getColor(R.color.yellow);
		this.grey = context.getResources().getColor(R.color.grey);
		inflater = LayoutInflater.from(context);
		user = new User(context);
	}

	public void setPage(String page) {
		this.page = page;
	}

	/**
	 * Positions are shifted by one: position 0 does nothing and position 3 opens the user at array
	 * index 2; any exception, such as an index past the end, is swallowed.
	 */
	public void Click(int position) {
		int topN = 1;
		if(position < topN) return;
		try {
			JSONObject object = (JSONObject)array.get(position - topN);
			String uid = object.getString("uid");
			Intent intent = new Intent(context, UserActivity.class);
			Bundle b = new Bundle();
			b.putString("uid", uid);
			intent.putExtras(b);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}catch(Exception e) { }
	}

	public void LongClick(int position) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String uid="",nick="",head="",address="";
		try {
			// Fields are read in order and a missing key stops the rest, so a row without "nick"
			// also shows an empty head and address; "small" in the head URL is swapped for "mid".
			JSONObject object = (JSONObject)array.get(position);
			uid = object.getString("uid");
			nick = object.getString("nick");
			head = object.getString("head").replace("small","mid");
			address = object.getString("address");
		}catch(JSONException e) { }
		// The views found once are kept in the row's tag, so a recycled row skips the findViewById
		// calls.
		Cache cache = null;
		if(convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.secret_item, parent, false);
			cache.head = (RoundImageView)convertView.findViewById(R.id.head);
			cache.nick = (TextView)convertView.findViewById(R.id.nick);
			cache.address = (TextView)convertView.findViewById(R.id.address);
			cache.btn_add = (Button)convertView.findViewById(R.id.btn_add);
			cache.btn_del = (Button)convertView.findViewById(R.id.btn_del);
			convertView.setTag(cache);
		}else {
			cache = (Cache)convertView.getTag();
		}
		cache.nick.setText(nick);
		// Listeners and tags are set on every bind because a recycled row still carries the
		// previous row's uid.
		cache.btn_add.setOnClickListener(add_click);		
		cache.btn_add.setTag(uid);
		cache.btn_del.setOnClickListener(del_click);		
		cache.btn_del.setTag(uid);
		// The position travels as text and is parsed back with Integer.parseInt in del_click.
		cache.btn_del.setContentDescription(position+"");
		// Example: with us "u5u12" and uid 12, "u5u12u" contains "u12u", so the remove button
		// shows instead of add.
		if(page.equals("add")){
			// Delimited test: a trailing "u" is appended so "u12" cannot match inside "u123".
			if((us+"u").indexOf("u"+uid+"u")==-1){
				cache.btn_add.setVisibility(View.VISIBLE);
				cache.btn_del.setVisibility(View.INVISIBLE);
			}else{
				cache.btn_add.setVisibility(View.INVISIBLE);
				cache.btn_del.setVisibility(View.VISIBLE);
			}
		}
		// On the info page every row is already on the list, so only remove is offered.
		if(page.equals("info")){
			cache.btn_add.setVisibility(View.INVISIBLE);
			cache.btn_del.setVisibility(View.VISIBLE);
		}
		cache.address.setText(address);
		Glide.with(context).load(head).placeholder(R.drawable.empty).
				diskCacheStrategy(DiskCacheStrategy.ALL).into(cache.head);
		return convertView;
	}

	class Cache {
		RoundImageView head;
		TextView nick;
		TextView address;
		Button btn_add;
		Button btn_del;
	}

	View.OnClickListener add_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uid2 = v.getTag().toString();
			Add(uid2);
		}
	};
	View.OnClickListener del_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uid2 = v.getTag().toString();
			DelAsk();
			// pos is set after DelAsk returns, but DelAsk only shows the dialog, so pos is in
			// place before the user can confirm and Del2 runs.
			Object obj = v.getContentDescription();
			pos = Integer.parseInt(obj.toString());
		}
	};

	/**
	 * The parameter shadows the field uid2; the params map is built, but the values actually go in
	 * the query string, and t makes each URL distinct.
	 */
	public void Add(final String uid2){
		try{
			Load.show(context);
			final String sid = user.getSID();
			notifyDataSetChanged();
			new Thread(){
				@Override
				public void run() {
					Map<String,String> params = new HashMap<String,String>();
					params.put("sid", sid);
					params.put("uid2", uid2);
					String url = App.getServer()+"home/secret.add.jsp";
					url+="?sid="+sid+"&uid2="+uid2+"&t="+System.currentTimeMillis();
					response = myURL.get(url);
					// myURL.get returns the text "error" for a failed request; any other text
					// counts as a reply and is parsed in Add2.
					if(response.equals("error")) {
						handler.sendEmptyMessage(-1);
					}else {
						handler.sendEmptyMessage(ADD);
					}
				}
			}.start();
		}catch(Exception e){}
	}
	/**
	 * Expects a JSON object with "code" and "text"; the text is shown whatever the code, and a
	 * reply that doesn't parse shows nothing.
	 */
	public void Add2(){
		Load.close();
		try{
            JSONObject object = new JSONObject(response);
            String code = object.getString("code");
            String text = object.getString("text");
            if(code.equals("ok")){
            	// Appending uid2 makes the next getView find it and flip that row to the remove
            	// button.
            	us=us+"u"+uid2;
            	notifyDataSetChanged();
            }
            Alert.show(context, text);
        }catch(JSONException e){ }
	}

	/**
	 * Only the dialog choice "ok" goes on to Del; any other choice just closes it.
	 */
	public void DelAsk(){
		MsgDialog dialog = new MsgDialog(context,"温馨提示","确定移除隐秘名单吗？","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String item) {
				if(item.equals("ok")){
					Del();
				}
			}
		};
		dialog.show();
	}
	public void Del(){
		Load.show(context);
		try{
			final String sid = user.getSID();
			new Thread(){
				@Override
				public void run() {
					Map<String,String> params = new HashMap<String,String>();
					params.put("sid", sid);
					params.put("uid2", uid2);
					String url = App.getServer()+"home/secret.del.jsp";
					url+="?sid="+sid+"&uid2="+uid2+"&t="+System.currentTimeMillis();
					response = myURL.get(url);
					if(response.equals("error")) {
						handler.sendEmptyMessage(-1);
					}else {
						handler.sendEmptyMessage(DEL);
					}
				}
			}.start();
		}catch(Exception e){}
	}
	public void Del2(){
		// Del2 runs for any reply other than "error" and doesn't read the reply text.
		Load.close();
		// Delimited like the test in getView, so removing uid 12 leaves "u123" as it is.
		us=(us+"u").replace("u"+uid2+"u","u").replaceFirst("u$","");
		// On the add page the row stays and only its button flips back to add.
		if(page.equals("info")){
			array.remove(pos);
		}
		notifyDataSetChanged();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so Add2
	 * and Del2 run there rather than on the worker threads.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ADD:
					Add2();
					break;
				case DEL:
					Del2();
					break;
				case -1: user.NetError();
			}
		}
	};
}
