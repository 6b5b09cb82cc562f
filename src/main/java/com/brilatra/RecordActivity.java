/*
 * Shows the user's records as a server-backed list and offers a top-up button. onCreate builds the
 * record URL from the session id and ties a RecordAdapter to the MyListView, then hands the
 * adapter and the URL to the list.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class RecordActivity extends MyActivity {
	RecordAdapter adapter;
	Context context;
	MyListView listview;
	public LayoutInflater inflater;

	String url = "";
	User user;

	Title title;

	int pageSize = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		context = this;
		user = new User(context);

		String sid = user.getSID();

		url = App.getServer() + "home/record.jsp?sid=" + sid;
		Log.e("--", "url----------------------" + url);

		listview = (MyListView) findViewById(R.id.listview);

		// The adapter receives its list view before setData, so it already knows its list when
		// setData is called.
		adapter = new RecordAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);

		title = (Title) findViewById(R.id.title);
		// The title's extra button reads 充值 and opens PayActivity with the shared open transition.
		title.setMore("充值", more_click);
	}

	private View.OnClickListener more_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(context, PayActivity.class));
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
}
