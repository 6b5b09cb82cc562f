/*
 * Lists the user's shield entries from the secret.info endpoint for the current sid, and opens
 * ShieldAddActivity from the title button.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.User;

public class ShieldActivity extends MyActivity{
	User user;
	MyListView listview;
	String url = "";
	int pageSize = 20;
	ShieldAdaptper adapter;
	public LayoutInflater inflater;
	String sid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shield);
		listview = (MyListView)findViewById(R.id.listview);
		adapter = new ShieldAdaptper(context);
		adapter.setListView(listview);
		user = new User(context);
		sid = user.getSID();
		url = App.getServer()+"home/secret.info.jsp?sid="+sid;
		adapter.setPage("info");
	}
	
	/**
	 * The list is reloaded from url on every resume, 20 rows per page, so returning from another
	 * screen refreshes it.
	 */
	@Override
	public void onResume(){
		listview.setData(adapter,url, pageSize);
		super.onResume();
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.title_button:
				Intent intent = new Intent(context,ShieldAddActivity.class);
				Bundle bundle = new Bundle();
				// A fixed phone and uid are passed along with the main_letter view id as extras.
				bundle.putString("phone", "13000000000");
				bundle.putString("uid", "1000");
				bundle.putInt("id", R.id.main_letter);
				intent.putExtras(bundle);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
		}
	}
}
