/*
 * Shows a list of records for the signed-in user's uid. MyListView loads it from the share/click
 * endpoint and ClickAdapter renders the rows. The screen registers itself with Manager.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class ClickActivity extends MyActivity {

	String url = "";

	ClickAdapter adapter;
	public LayoutInflater inflater;
	MyListView listview;
	
	int pageSize = 20;
	/**
	 * Hides the context inherited from MyActivity; onCreate sets it to this activity.
	 */
	Context context;
	
	Title title; 
	User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Manager.getInstance().addActivity(this);
		
		setContentView(R.layout.click);
		
		context = this;
		
		user = new User(this);
		final String uid = user.getUID();
		
		url = App.getServer() + "share/click.jsp?uid=" + uid;

		listview = (MyListView)findViewById(R.id.listview);
		
		adapter = new ClickAdapter(context);
		// Click reads listview.click, so the adapter gets the list view before loading starts.
		adapter.setListView(listview);
		listview.setData(adapter, url);
	}
	
}
