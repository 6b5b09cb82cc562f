/*
 * Renders one withdrawal row for each JSONObject at a given position in array, a field inherited
 * from the Adapter base. Each row shows the payment method, account, account holder, amount, time,
 * and a paid or waiting state. Row views are inflated once and their TextViews are kept in a Cache
 * stored as the view's tag, so recycled rows skip findViewById.
 */
package com.brilatra;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

//提现列表
public class WithdrawsAdapter extends Adapter{

	 public LayoutInflater inflater; 
	 public Context context;
	 public WithdrawsAdapter(Context context) {
		this.context=context;
		inflater = LayoutInflater.from(context);
	 }

	 public View getView(int position, View convertView, ViewGroup parent) {
		 String pay="",account="",name="",sum="",time="";
		 String state="";
		 
		 Cache cache;
		 
		 // Keys are read in order, and the first missing one stops parsing. Later fields stay ""
		 // and are shown blank.
		 try {
			 JSONObject json=(JSONObject) array.get(position);
			 pay=json.getString("pay");
			 account=json.getString("account");
			 name=json.getString("name");
			 sum=json.getString("sum");		
			 state=json.getString("state");		
			 time=json.getString("time");
		} catch (JSONException ex) {
		} 
		
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// Cache is attached. Otherwise the Cache is taken from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.withdraws_item, parent, false);
			
			cache = new Cache();
			cache.pay = (TextView) convertView.findViewById(R.id.pay);
			cache.account = (TextView) convertView.findViewById(R.id.account);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.sum = (TextView) convertView.findViewById(R.id.sum);
			
			cache.state = (TextView) convertView.findViewById(R.id.state);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			
			convertView.setTag(cache);
		}else{
			cache = (Cache)convertView.getTag();
		}	
		
		 
		cache.pay.setText("提现方式:"+pay);				 
		cache.account.setText(account);	
		cache.name.setText("开户名:"+name);
		cache.sum.setText(sum);				 
					 
		// Only the exact value "wait" gives the grey unpaid label. Any other value, including ""
		// left by a failed parse, gives the green paid label.
		if(state==null) state="wait";
		//未完成
		if(state.equals("wait")){
			cache.state.setText("等待付款");//未成交
			cache.state.setTextColor(Color.parseColor("#bfbfbf"));
		}
		//已完成
		else{
			cache.state.setText("已经付款");//已成交
			cache.state.setTextColor(Color.parseColor("#53A000"));
		}

		cache.time.setText(time);			
		return convertView;

	 }
	
	 /**
	  * Holds the six TextViews of one row layout, so each recycled row looks them up only once.
	  */
	 private final class Cache {		
		    public TextView pay;
		    public TextView account;  
		    public TextView name; 
		    public TextView sum; 	
		    public TextView state; 			   
		    public TextView time; 	
	 }
	
	

}
