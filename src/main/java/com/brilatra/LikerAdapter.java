/*
 * Adapter for the liked-users list. Rows are JSONObjects in the inherited array, and getView shows
 * avatar, nick, address and an age label drawn on a gender background. Click and Del treat the
 * list position as offset by one header row, so position n maps to array index n-1. A long press
 * opens a dialog whose delete option removes the row locally and sends the removal to the server
 * on a background thread.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.list.Adapter;
import com.my.RoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

//LikerActivity.java 的适配器
public class LikerAdapter extends Adapter{
	public Context context;
	public LayoutInflater inflater;
	User user;

	public LikerAdapter(Context c){
	this.context=c;
	user = new User(c);
	inflater = LayoutInflater.from(c); 
	}

	@Override
	public void LongClick(int position){
    	showList(position);
	}
	
	@Override
	public	void Click(int position){ 
	    try{
	      // Taps are ignored while the list view's click flag is false.
	      if(! listview.click){return;}
	      if(position<1){return;}  // 有头位置为1
	      // Position 1 maps to array index 0, because position 0 is the header.
	      JSONObject json=(JSONObject)array.get(position-1);
          String uid = json.getString("uid"); 
		  Intent intent = new Intent(context,UserActivity.class);
	      Bundle bundle = new Bundle();
	      bundle.putString("uid",uid);
	      intent.putExtras(bundle);
	      context.startActivity(intent);
	      ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	    }catch(Exception e){}
	}
	
    public void showList(final int position){ 
  	 final ListDialog dlg;
  	 dlg = new ListDialog(context);
  	 dlg.show();
  	 dlg.setTitle("none");
  	 // The listener only acts on the "delete" id; any other choice just closes the dialog.
  	 dlg.listener= new ListDialog.ListDialogListener(){
		public void Select(String id,String value) { 
		dlg.dismiss();
		if(id.equals("delete")){Del(position);}
    	}	};
		JSONArray json = new JSONArray();
		try {
		    json = new JSONArray("[{'id':'delete','value':'删除'}]");
		} catch (JSONException e) {
  			e.printStackTrace();
		}
  	 dlg.SetJSON(json); 
	};
   	
	public View getView(int position,View convertView,ViewGroup parent){
	    Cache cache;
        String head = "";
		String uid = "";
        String nick = "";
		String age = "";
		String gender = "";
		String address = "";
	  try{
		 // getView uses the position unshifted, unlike Click and Del.
		 JSONObject json=(JSONObject)array.get(position);
		 uid=json.getString("uid");
		 head=json.getString("head");
		 nick=json.getString("nick");
		 age=json.getString("age");
		 gender=json.getString("gender");
		 address=json.getString("address");
		}catch(JSONException e){
	  } 
	  if(convertView==null){
      	  convertView=inflater.inflate(R.layout.liker_item, parent,false);
      	  cache=new Cache();
		  cache.head=(RoundImageView)convertView.findViewById(R.id.head);
		  cache.nick=(TextView)convertView.findViewById(R.id.nick);
		  cache.age=(TextView)convertView.findViewById(R.id.age);
		  cache.address=(TextView)convertView.findViewById(R.id.address);
		  convertView.setTag(cache);
		}else{
		  cache=(Cache)convertView.getTag();
		} 
	  Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
	  cache.nick.setText(nick);
	  cache.address.setText(address);
      // The padding is saved because setBackgroundResource can replace it with the drawable's own
      // padding; it is restored after the background change.
      int bottom=cache.age.getPaddingBottom();
	  int top=cache.age.getPaddingTop();
      int right=cache.age.getPaddingRight();
      int left=cache.age.getPaddingLeft();
	  // Only the exact value "boy" picks the boy background; every other value, including "", gets
	  // the girl background.
	  if(gender.equals("boy")){
        cache.age.setBackgroundResource(R.drawable.gender_boy_small);
      }else{
        cache.age.setBackgroundResource(R.drawable.gender_girl_small);
      }
      cache.age.setPadding(left,top,right,bottom);
	  cache.age.setText(age);
	  return convertView;
	}
	
	public void Del(int position){ 
		JSONObject json=null;
		String uid2="";
	  try{ 
		 // Uses the same header offset as Click, so the long-pressed position 1 removes array
		 // index 0.
		 json=(JSONObject)array.get(position-1);
		 uid2=json.getString("uid");
	  }catch(JSONException e){
	  }
	  array.remove(position-1);
	  notifyDataSetChanged();
	  String uid=user.getUID();
	  // The URL is built on the calling thread with the user's uid, not the session id, and the
	  // thread only captures the finished string.
	  String url=App.getServer()+"home/liker.del.jsp?uid="+uid+"&uid2="+uid2;	 
	    new Thread() {
	        @Override
	        public void run() {
	        myURL.get(url);
	        }
	      }.start();
	}
	
	/**
	 * Opens the profile for the uid given, with the same navigation and transition as Click.
	 */
	public void SeeUser(String uid){ 
	      //查看用户详细档案
  		  Intent intent = new Intent(context,UserActivity.class);
	      Bundle bundle = new Bundle();
	      bundle.putString("uid",uid);
	      intent.putExtras(bundle);
	      context.startActivity(intent);
	      ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}

private final class Cache{
	   public RoundImageView head;
	   public TextView age;
	   public TextView nick;
	   public TextView address;
} 

}
