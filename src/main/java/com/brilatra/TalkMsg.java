/*
 * A helper bound to one TalkMsgAdapter that handles actions on the replies in a talk thread: the
 * long-press menu, copy, delete, report, reply and praise. Each row's view carries its list
 * position as its content description, and the listeners parse that to find the JSONObject in
 * adapter.array. Menu, del_click and Praise write shared fields (talk_id, msg_id, uid, content,
 * act), and the later request threads read them. The adapter's array is always changed and
 * refreshed first, and then a background thread sends the server request.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkMsg {
	Context context;
	TalkMsgAdapter adapter;
	User user;
	String myuid, sid;
	public ArrayList array;
	
	/**
	 * The adapter's current list is copied into the array field before Menu reads the row from it.
	 */
	View.OnLongClickListener long_click =  new View.OnLongClickListener() {  
        public boolean onLongClick(View v) {  
			// A content description that isn't a number throws NumberFormatException here.
			int position = Integer.parseInt( v.getContentDescription().toString() );
			array = adapter.array;
        	Menu(v, position);  
        	return true;  
        }  
    };  
    
    //弹出选择菜单
    String uid="",nick="",talk_id="",msg_id="",reply_id="";
    String content="",report="";
    /**
     * Fields fill in key order, and a JSONException stops the filling at the failing key and is
     * ignored.
     */
    public void Menu(final View view,final int position){
    	try {
    		JSONObject obj = (JSONObject) array.get(position);
			uid = obj.getString("uid");
			nick = obj.getString("nick");
			talk_id = obj.getString("talk_id");
			msg_id = obj.getString("msg_id");
			content = obj.getString("content");
			// The content is stored URL-encoded, so for example "hi%21" becomes "hi!".
			content = URLDecoder.decode(content, "UTF-8");
			
			// The whole row's JSON text is later sent as "remark" to ReportActivity.
			report = obj.toString();
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
		}
    	
    	
    	ListDialog dialog = new ListDialog(context);
    	dialog.show();
    	dialog.listener = new ListDialog.ListDialogListener() {
			public void Select(String item, String value) {
				dialog.dismiss();
				//复制
				if(item.equals("copy")){
					Copy(content);
				}
				//删除
				if(item.equals("delete")){
					WantDel(position);
				}
				//回复
				if(item.equals("reply")){
					// The Handler is bound to the thread running Select, and
					// adapter.WantReply(view) runs 500 ms after the dialog is dismissed.
					Handler handler = new Handler();
			        Runnable runnable = new Runnable(){
			            @Override
			            public void run() {
			            	adapter.WantReply(view);
			            }
			        };
			        handler.postDelayed(runnable, 500);
					
				}
				//举报
				if(item.equals("report")){
				    Intent intent = new Intent(context, ReportActivity.class);  
				    Bundle bundle = new Bundle();
				    bundle.putString("uid", uid);
				    bundle.putString("remark", report);
				    intent.putExtras(bundle);
				    
				    context.startActivity(intent); 
				    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
					
				}
			}
		};
		dialog.setTitle("none");
		
		// Other users' replies offer reply, copy and report. If the row's uid equals myuid or its
		// negative form, for example "25" or "-25" when myuid is "25", the menu offers copy and
		// delete instead.
		String json = "[{'id':'reply','value':'回复'},{'id':'copy','value':'复制'},{'id':'report','value':'举报'}]";
		if(uid.equals(myuid) || uid.equals("-"+myuid)){
			json = "[{'id':'copy','value':'复制'},{'id':'delete','value':'删除'}]";
		}
		// This local array hides the field of the same name, so the field keeps the adapter's
		// rows.
		JSONArray array = new JSONArray();
		try {
			array = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	dialog.SetJSON(array);
    }
    /**
     * It uses the older android.text.ClipboardManager, whose setText replaces the clipboard with
     * plain text.
     */
    public void Copy(String text){
		 ClipboardManager myClipboard;
		 myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		 myClipboard.setText(text);
		 MyToast.show(context,"复制成功");
    }
    
    
    //删除提示
    public void WantDel(final int position){
    	// Only the "ok" choice calls Del, and cancelling leaves the list untouched.
    	MsgDialog dialog = new MsgDialog(context, "温馨提示", "确定要删除此条回复吗", "","取消", "确定");
		dialog.show();
		dialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String item) {
				if(item.equals("ok")){
					Del(position);
				}
			}
		};
    }
	/**
	 * The row is removed and the reply count on talkMsgActivity drops by one before the request
	 * goes out. The request uses the msg_id and talk_id fields set earlier by Menu or del_click.
	 * The t value is the current time, so each URL differs.
	 */
	public void Del(final int position){
		adapter.array.remove(position);
    	adapter.notifyDataSetChanged();
        adapter.talkMsgActivity.ChangeReplyNum(-1);
    	new Thread(){
        	public void run() {
        		String url = context.getString(R.string.server)+"talk/msg.del.jsp?msg_id="+msg_id+"&talk_id="+talk_id+"&t="+System.currentTimeMillis();
        		myURL.get(url);
        	}}.start();
    	
    }
	
	
	
	public void showHead(ImageView head,String img){
		String server = context.getString(R.string.img);
		String url = img;
		// Any string containing "http" is used as-is; otherwise it is joined to the image server,
		// so "a.jpg" becomes the img string + "a.jpg".
		if(img.indexOf("http")==-1){
			url = server+img;
		}
		Glide.with(context).load(url).placeholder(R.drawable.empty_circle).into(head);
	}
	
	/**
	 * The row object is changed in place with no refresh call, and JSON errors are ignored.
	 */
	public void ChangeJSON(int position,String key,String value){
		try {
			JSONObject obj = (JSONObject) adapter.array.get(position);
			obj.put(key, value);
		} catch (JSONException e) { }
	}
	/**
	 * This also skips notifyDataSetChanged, so the caller must refresh the list to show the new
	 * count.
	 */
	public void ChangeReplyNum(int position,int delta){
		try {
			JSONObject obj = (JSONObject) adapter.array.get(position);
			// Adds delta to reply_num and clamps at zero, e.g. 1 + (-2) gives 0 rather than -1.
			int num = obj.getInt("reply_num") + delta ;
			if(num<=0){
				num = 0 ;
			}
			
			obj.put("reply_num", num);
		} catch (JSONException e) { }
	}
	
	
	/**
	 * myuid and sid are read once here and stay fixed for the lifetime of this instance.
	 */
	public TalkMsg(Context t,TalkMsgAdapter a){
		this.context = t;
		this.adapter = a;
		this.user = new User(t);
		this.myuid = user.getUID2();
		this.sid = user.getSID2();
	}
	
	
	
	
    /**
     * This fills talk_id and msg_id from the tapped row first, so the request Del sends after
     * confirmation uses this row's ids.
     */
    public View.OnClickListener del_click =  new View.OnClickListener() {  
        public void onClick(View view) {  
			int position = Integer.valueOf( view.getContentDescription().toString() );
			JSONObject obj;
			try {
				obj = (JSONObject) adapter.array.get(position);
				talk_id = obj.getString("talk_id");
				msg_id = obj.getString("msg_id");
			} catch (JSONException e) {
			}finally{}
			WantDel(position);
        }  
    };  
	
    

    
    
    String uid2 = ""; 
    /**
     * adapter.praise is a list of msg_ids, each followed by a comma. If it contains msg_id + ","
     * the praise is removed, otherwise it is added. For example, with "7,3," and msg_id "3" it
     * becomes "7," and praise_num drops by one, while msg_id "5" gives "5,7,3," and praise_num
     * rises by one.
     */
    public void Praise(final int position) {
    	JSONObject obj = null;
    	int num=0;
    	try {
    		obj = (JSONObject) adapter.array.get(position);
			talk_id = obj.getString("talk_id");
			msg_id = obj.getString("msg_id");
			num = obj.getInt("praise_num");
			uid2 = obj.getString("uid");
			content = obj.getString("content");
    	} catch (JSONException e) {
		}finally{}
    	
    	MyToast.show(context, uid2);
    	
    	act = "add";
    	if(adapter.praise.indexOf(msg_id+",")!=-1){
    		act="del";
    	}
    	if(act.equals("add")){
    		adapter.praise = msg_id+","+adapter.praise;
    		num = num + 1 ;
    		try {
				obj.put("praise_num", num);
			} catch (JSONException e) {
			}
    	}else{
    		adapter.praise = adapter.praise.replaceAll(msg_id+",", "");
    		num = num - 1 ;
    		try {
				obj.put("praise_num", num);
			} catch (JSONException e) {
			}
    	}
    	adapter.notifyDataSetChanged();
    	
    	
    	// The request carries the ids, sid, act and uid2 in the query string, and posts the
    	// content as a form field.
    	new Thread() {
    		public void run() {
    			String url = context.getString(R.string.server)+"talk/praise.jsp";
    			url = url+"?talk_id="+talk_id+"&sid="+sid+"&msg_id="+msg_id+"&act="+act+"&uid2="+uid2;
    			Log.e("--","praise:talk_id="+talk_id+"&msg_id="+msg_id+"&act="+act);
    			Map params = new HashMap();
        		params.put("content", content);
    			String nihao = myURL.post(url,params);
    			Log.e("--","nihao:"+nihao);
    		}
    	}.start();
    	
    }
    
    /**
     * The act field is set by Praise and read by its request thread.
     */
    public String act="";
    public View.OnClickListener praise_click =  new View.OnClickListener() {  
        public void onClick(View view) {  
			// A sid of "0" counts as not logged in, so a toast shows and no praise is sent.
			String id = view.getContentDescription().toString();
			//检测是否登录
			if(sid.equals("0")){
				MyToast.show(context, "请您先登录" );
				return;
			}
			
			Praise( Integer.parseInt(id) );
        }  
    };  
}
