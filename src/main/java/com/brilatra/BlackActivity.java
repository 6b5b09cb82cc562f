/*
 * Shows a list from home/black.jsp for the current user, with MyListView fetching the URL and
 * BlackAdapter rendering the rows; the activity registers itself with Manager like the other list
 * screens.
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

public class BlackActivity extends MyActivity {

	Context context;
	String url = "";
	MyListView listview;
	BlackAdapter adapter;
	public LayoutInflater inflater;
	Title title;
	int pageSize = 20;

	User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.black);
		context = this;
		user = new User(context);
        String uid = user.getUID();
        // Unlike the bad list, this URL carries only the uid, taken from getUID rather than
        // getUID2, and no role.
        url = App.getServer() + "home/black.jsp?uid=" + uid;

		//加载列表
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new BlackAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
	}

}
