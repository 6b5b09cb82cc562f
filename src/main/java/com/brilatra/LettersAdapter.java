/*
 * Backs the private-letter conversation list: each row comes from a JSONObject in the inherited
 * array, and getView fills a recycled row view with avatar, nick, URL-decoded preview text, time
 * and an unread badge. A tap marks the conversation read, both on the server in the background and
 * locally through the row's num and the new_letter cookie, then opens the chat or the notice
 * screen. A long press offers a delete option, and Del removes the row locally before sending the
 * delete request. The fields uid2 and id are written by Del and then read by its background
 * thread.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

// LettersFragment.java 的适配器
public class LettersAdapter extends MyAdapter{
	public Context context;
	public LayoutInflater inflater;
	public User user;
	String id;
	String uid2="";
	String sid;
	public JSONArray jsons;

public LettersAdapter(Context c){
	inflater = LayoutInflater.from(c);
	this.context=c;
	user=new User(c);
}

/**
 * Fire-and-forget GET on a new thread; the response is discarded, and the t timestamp gives each
 * request a distinct URL.
 */
public void LetterRead(final String uid,final String uid2,final String item,final String id){
    new Thread() {
        @Override
        public void run() {
        String server=App.getServer();
        String myurl=server+"letter/letter.read.jsp";
        myurl=myurl+"?uid="+uid+"&uid2="+uid2+"&item="+item+"&id="+id+"&t="+System.currentTimeMillis();
        myURL.get(myurl);
        }
    }.start();
}

@Override
public void Click(int position){ 
	try{
        String new_letter=user.getCookie("new_letter");
        if(new_letter==null){new_letter="0";}
        // Any JSONException or bad number in this block lands in the catch clauses below and is
        // shown as a toast.
        JSONObject json=array.get(position);
        String uid = json.getString("uid");
        String uid2 = json.getString("uid2");
        String id = json.getString("id");
        String num = json.getString("num");
        if(num==null){num="0";}
        String item = json.getString("item");
        String remark = json.getString("remark");
        // The row's uid2 is passed as the uid parameter and its uid as uid2.
        LetterRead(uid2,uid,item,id);
        // Clearing an unread conversation lowers the cookie by one, not by num: a cookie of "3"
        // and a row num of "5" give "2". A non-numeric num throws NumberFormatException, which the
        // generic catch turns into a toast.
        if(Integer.valueOf(num).intValue()>0){ 
          json.put("num","0");
          int new2=Integer.valueOf(new_letter).intValue(); 
          new2=new2-1; // 新消息少一个了 
          user.setCookie("new_letter",new2+"");
          notifyDataSetChanged();
        }
          // A uid of "2" opens NoticeActivity with no extras; any other uid opens LetterActivity
          // with that uid passed as "uid2".
          if(! uid.equals("2")){
    	     Intent intent = new Intent(context,LetterActivity.class);
        	 Bundle bundle = new Bundle();
        	 bundle.putString("uid2",uid);
        	 intent.putExtras(bundle);
		 	 context.startActivity(intent);
          }
          else{
    	     Intent intent = new Intent(context,NoticeActivity.class);
		 	 context.startActivity(intent); 
          }
    	  ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
	}catch(JSONException E){
	     String msg=E.toString();
		 MyToast.show(context,msg);
	}catch(Exception E){
	     String msg=E.toString();
		 MyToast.show(context,msg);
	} 
  }  

  @Override
  // 使用自己写的长按提示框来代替系统的长按菜单
  public void LongClick(final int position){ 
    // The dialog's only option has id "delete"; choosing it dismisses the dialog and removes the
    // row at this position.
    final ListDialog dialog = new ListDialog(context);
	dialog.show();
	dialog.listener= new ListDialog.ListDialogListener(){
	  public void Select(String id,String msg) {
	  dialog.dismiss();
      if(id.equals("delete")){
		 Del(position);
      }			
		}
     };
    dialog.setTitle("none");
	JSONArray json= new JSONArray();
	try {
	    // org.json accepts the single-quoted keys and values in this literal.
	    json = new JSONArray("[{'id':'delete','value':'删除该聊天'}]");
	} catch (JSONException e) {
		e.printStackTrace();
	}
	dialog.SetJSON(json);
  }

//删除该项
public void Del(int position){
	  // sid is read on the calling thread and captured, while uid2 and id are stored in fields
	  // that the background thread reads later.
	  final String sid = user.getSID();
  try{
    JSONObject json = array.get(position);
    uid2 = json.getString("uid"); 
    id = json.getString("id"); 
  }catch(Exception e){
  }
  // The row leaves the list immediately; the server request below does not wait and does not
  // restore the row.
  array.remove(position);
  notifyDataSetChanged();
  // 提交到服务器删除
  new Thread() { 
	  @Override 
	  public void run() { 
      String server = App.getServer(); 
      String myurl = server + "letter/letters.del.jsp?sid="+sid+"&uid2="+uid2+"&id="+id; 
      myURL.get(myurl); 
      } 
    }.start(); 
}    

// 把dip转为px
public int dip2px(float dpValue) {  
  final float scale = context.getResources().getDisplayMetrics().density;  
  // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 20dp gives 30.5, so
  // 30 px.
  return (int) (dpValue * scale + 0.5f);  
}   

// 把[xxxx]图片代码替换为图片
public SpannableString readFace(String context_text) {
	SpannableString pics = new SpannableString(context_text);
	// Matches a '[' followed by one or more non-']' characters and a closing ']'. For "hi[smile]"
	// the match is "[smile]", the name is "smile", start is 2 and end is 9.
	Pattern pattern = Pattern.compile("\\[[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
	Matcher matcher = pattern.matcher(context_text);
    while (matcher.find()) {
    	String pic=matcher.group();
    	String name=pic.replace("[", "").replace("]", "");
    	Log.i("name","name:"+name);
    	int start = matcher.start();
    	int end = matcher.end();
    	String packageName = context.getApplicationInfo().packageName;
    	// The bracketed name is looked up as a drawable resource in the app's own package.
    	int exist = context.getResources().getIdentifier(name, "drawable",
    	packageName);
    	Drawable drawable = context.getResources().getDrawable(exist);
    	drawable.setBounds(0, 0, dip2px(20), dip2px(20));
    	ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
    	// The image span replaces exactly the matched bracket text, drawn at 20dp square.
    	pics.setSpan(span, start, start + pic.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
    return pics;
}
	
 public View getView(int position,View convertView,ViewGroup parent){
	    ViewCache cache;
        String head = "";
        String nick = "";
		String content = "";
		String time = "";
		String num = "";
		JSONObject json;
		try{
			// Fields missing from the JSON leave their defaults as "", and a field that fails
			// stops all reads after it.
			json = array.get(position);
			String uid=json.getString("uid");
			head=json.getString("head");
			nick=json.getString("nick");
			content=json.getString("content");
			// The server sends content URL-encoded; it is decoded as UTF-8 before display.
			content=URLDecoder.decode(content,"UTF-8");
			time=json.getString("time");
			num=json.getString("num");
	        String talk=json.getString("talk");
	        String item=json.getString("item");
	        String remark=json.getString("remark");
		}catch(JSONException e){
		}catch(UnsupportedEncodingException u){
		}
		// A new row view is inflated only when none is recycled, and its child views are cached in
		// the tag so findViewById is not repeated.
		if(convertView==null){
      	  cache=new ViewCache();
		  convertView=inflater.inflate(R.layout.letters_item, parent,false);
		  cache.head=(RoundImageView)convertView.findViewById(R.id.head);
		  cache.nick=(TextView)convertView.findViewById(R.id.nick);
		  cache.content=(TextView)convertView.findViewById(R.id.content);
		  cache.time=(TextView)convertView.findViewById(R.id.time);
		  cache.num=(TextView)convertView.findViewById(R.id.num);
		  convertView.setTag(cache);

		}else{
		  cache=(ViewCache)convertView.getTag();
		}
	    Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
	    cache.nick.setText(nick);
	    cache.time.setText(time);
	    Log.e("---","content:"+content);
	    cache.content.setText(user.readHTML(content,"small"));
	    // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift.
	    if(num.equals("0")){
  		 cache.num.setVisibility(View.INVISIBLE);
	    }else{
	     cache.num.setText(num);
  		 cache.num.setVisibility(View.VISIBLE);
	    }
		return convertView;
	}
	
		/**
		 * View holder stored in each row's tag.
		 */
		private final class ViewCache{
		   public RoundImageView head;
		   public TextView nick;
		   public TextView time;
		   public TextView content;
		   public TextView num;
		} 
	}
