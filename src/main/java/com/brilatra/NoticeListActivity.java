/*
 * Lists all notices for the current user. The list.jsp url with the user's uid is handed, together
 * with a NoticeAdapter, to the custom ListView, which does the loading; pulling down reloads it.
 * The title button opens BadActivity.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.App;
import tools.User;

public class NoticeListActivity extends MyActivity{
	ListView listview;
	NoticeAdapter adapter;
	Context context;
	String url = "";
	int pageSize = 20;
	User user;
	MyTitle title;
	public LayoutInflater inflater;
	SwipeRefreshLayout refresh;
	String type = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registers this activity with the Manager singleton.
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.notice_list);
		context = this;
		user = new User(this);
		title = findViewById(R.id.title);
		String uid = user.getUID2();
		type = user.Request("type");
		//获取所有公告
		url = App.getServer() + "notice/list.jsp?uid=" + uid;
		Log.e("-","url----------------------"+url);
		listview =  findViewById(R.id.listview);
		refresh = findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		adapter =new NoticeAdapter(context);
		adapter.setListView(listview);
		// Loading the data from the url and filling the adapter is left to the ListView.
		listview.setData(adapter, url);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull reloads from the same url built in onCreate.
				listview.ReLoad();
			}
		});
	}

	
	public void onClick(View view) {
		switch(view.getId()){

			case R.id.title_button:
				Intent intent = new Intent(context, BadActivity.class);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
		}

	}

}
