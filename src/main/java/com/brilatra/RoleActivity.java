/*
 * Lists the signed-in user's roles. onCreate builds the role/info.jsp URL from the session sid,
 * and onStart hands MyListView a new RoleAdapter and that URL on every start, including on return
 * from RoleAddActivity. The title button opens RoleAddActivity.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.User;

public class RoleActivity extends MyActivity {
	
	Context context;
	
	MyListView listview;
	RoleAdapter adapter;
	public LayoutInflater inflater;
	
	User user;
	
	String url = "";
	int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.role);
		context=this;
		
		user = new User(this);
		
		String sid = user.getSID();
		url = App.getServer() + "role/info.jsp?sid="+sid;

	}
	
	@Override
	public void onStart() {
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new RoleAdapter(context);
		adapter.setListView(listview);
		
		listview.setData(adapter,url);
		
		super.onStart();
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			AddRole();
			break;


		}

	}
	
	/**
	 * Opens RoleAddActivity with an empty bundle and the open animation pair.
	 */
	public void AddRole() {

		Intent intent = new Intent(context, RoleAddActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);

	}


}
