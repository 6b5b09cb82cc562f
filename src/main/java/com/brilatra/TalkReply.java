/*
 * Handles the long-press menu, copying and deletion for the rows of a TalkReplyAdapter. long_click
 * and del_click read a row index from the clicked view's content description, which the adapter
 * sets, and load that row's fields into shared fields (uid, msg_id, reply_id, content, report)
 * that later menu choices, Del and Del2 read. Deleting removes the row locally, writes the
 * remaining replies back into the parent message through msgAdapter.talkMsg, lowers its reply
 * count, refreshes the message list, and then sends the delete request on a background thread
 * without reading the reply.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkReply {
	Context context;
	User user;
	String myuid;
	
	//操作功能
	TalkMsgAdapter msgAdapter;
	TalkReplyAdapter adapter;
	
	/**
	 * Replaced with the adapter's array on each long press; Menu reads it.
	 */
	public ArrayList array;
	
	
	String uid = "", nick = "", talk_id = "", msg_id ="", reply_id ="", content="";
	String report = "";
	
	public TalkReply (Context c, TalkMsgAdapter ma, TalkReplyAdapter a) {
		context = c;
		msgAdapter = ma;
		adapter = a;
		
		user = new User(context);
		myuid = user.getUID2();
	}
	
	//长按菜单
	View.OnLongClickListener long_click = new View.OnLongClickListener () {
		@Override
		public boolean onLongClick(View v) {
			// The index is the "" + position text that getView puts on the row view.
			int position = Integer.parseInt(v.getContentDescription().toString());
			array = adapter.array;
			Menu(v, position);
        	return true;
        }
	};
	
	//点击删除按钮
	public View.OnClickListener del_click = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			int position = Integer.valueOf(v.getContentDescription().toString());
			JSONObject jo;
			// Only msg_id and reply_id are loaded here because Del2 needs nothing else.
			try {jo = (JSONObject) adapter.array.get(position);
				msg_id = jo.getString("msg_id");
				reply_id = jo.getString("reply_id");
			} catch (JSONException e1) {}
			WantDel(position);
		}
	};
	
	public void Menu (View view, final int position) {
		JSONObject jo;
		try {jo = (JSONObject) array.get(position);
			uid = jo.getString("uid");
			nick = jo.getString("nick");
			msg_id = jo.getString("msg_id");
			reply_id = jo.getString("reply_id");
			content = jo.getString("content");
			// The stored content is URL-encoded, so it is decoded before it can be copied.
			content = URLDecoder.decode(content, "UTF-8");
			report = jo.toString();
		} catch (JSONException | UnsupportedEncodingException e1) {}
		
		final ListDialog d = new ListDialog(context);
		d.show();
		d.listener = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String text) {
				d.dismiss();
				if (id.equals("copy"))
					Copy(content);
				if (id.equals("delete"))
					WantDel(position);
				if (id.equals("reply")) {
					// The reply action runs 500 ms after the dialog is dismissed, on a Handler
					// bound to the current thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							adapter.WantReply(view);
						}
				    }, 500);
				}
				if (id.equals("report")) {
					Intent intent = new Intent(context, ReportActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					bundle.putString("remark", report);
					intent.putExtras(bundle);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);  
				}
			}
		};
		d.setTitle("none");
		
		String json = "";
		// Replies by the current user, stored as its uid or with a "-" prefix (for example "-42"
		// when myuid is "42"), get copy and delete; all other replies get reply, copy and report.
		if (uid.equals(myuid) || uid.equals("-" + myuid))
			json = "[{'id':'copy','value':'复制'},{'id':'delete','value':'删除'}]";
		else
			json = "[{'id':'reply','value':'回复'},{'id':'copy','value':'复制'},{'id':'report','value':'举报'}]";
		JSONArray array = new JSONArray();
    	// org.json accepts the single-quoted names and strings in these literals.
    	try { array = new JSONArray(json); } catch (JSONException e) { e.printStackTrace(); }
    	
		d.SetJSON(array);
		
	}
	
	//点评内容就是一个复制
	public void Copy (String str) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(str);
		MyToast.show(context, "复制成功");
	}
	
	//询问是否删除
	public void WantDel (final int position) {
		MsgDialog d = new MsgDialog(context, "温馨提示", "确定要删除此条回复吗", "", "取消","确定");
		d.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String id) {
				if (id.equals("ok"))
					Del(position);
			}
		};
		d.show();
	}
	
	//删除一条点评
	public void Del (int position) {
		//把这条数据删了
		adapter.array.remove(position);
		
		// After the row is removed, the string form of what is left replaces the parent message's
		// "data" field, and its reply count drops by one.
		int msg_position = adapter.msg_position;
		
		String json = adapter.array.toString();
		msgAdapter.talkMsg.ChangeJSON(msg_position, "data", json);
		msgAdapter.talkMsg.ChangeReplyNum(msg_position, -1);
		msgAdapter.notifyDataSetChanged();
		
		// Del2 sends the msg_id and reply_id captured by del_click or Menu, not values looked up
		// from position.
		Del2();
	}
	
	/**
	 * Any url without "http" gets the image server prefixed, so "a/1.jpg" becomes that server plus
	 * "a/1.jpg"; a url with "http" anywhere is used as is.
	 */
	public void showHead (ImageView imageView, String url) {
		String imgserver = context.getString(R.string.img);
		
		//不是完整地址时加上图片服务器地址
		if (url.indexOf("http") == -1)
			url = imgserver + url;
		
		Glide.with(context).load(url).placeholder(R.drawable.empty_circle).into(imageView);
	}

	public void Del2 () {		
		new Thread () {
			@Override
			public void run() {
				// The t parameter is the current time in milliseconds, so the URL differs on every
				// call; the response is ignored.
				String url = context.getString(R.string.server) + "talk/reply.del.jsp?msg_id=" + msg_id + "&reply_id=" + reply_id + "&t=" + System.currentTimeMillis();
				myURL.get(url);
			}
		}.start();
	}
}
