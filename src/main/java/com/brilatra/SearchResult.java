/*
 * Turns the extras sent by the search screens into one query URL and hands it to the paging list
 * view, with a HallAdapter drawing the rows. The list is bound to the swipe layout, so pulling
 * down reloads from the same URL.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.App;
import tools.Title;
import tools.User;

public class SearchResult extends MyActivity {
	Context context;
	public LayoutInflater inflater;
	ListView listview;
	HallAdapter adapter;
	User user;
	String url = "";
	int pageSize = 20;
	String response = "";

	Title title;
	SwipeRefreshLayout refresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		context = this;
		user = new User(this);
		listview = (ListView) findViewById(R.id.listview);
		adapter = new HallAdapter(context);
		adapter.setListView(listview);

		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		// Lets the list view control the swipe spinner while it loads.
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh() {
				listview.ReLoad();
			}
		});		
		initURL();
	}
	
	public void initURL(){
		String uid = user.Request("uid");
		String nick = user.Request("nick");
		
		String type = user.Request("type");
		String pid = user.Request("pid");
		String cid = user.Request("cid");
		String age1 = user.Request("age1");
		String age2 = user.Request("age2");	
																
		// The branches run in order and each overwrites url, so if several extras are present the
		// filter search wins. With none, url stays empty.
		if (uid != null){
			url = App.getServer() + "hall/uid.jsp?uid=" + uid;
		}

		if (nick != null){
			// Encodes as UTF-8 and then replaces every % with @, so a nick "中" becomes
			// "@E4@B8@AD". If the encoding fails, the raw nick is used.
			try {nick = URLEncoder.encode(nick,"UTF-8");} catch (UnsupportedEncodingException e) {}
			nick = nick.replaceAll("%", "@");
			url = App.getServer() + "hall/nick.jsp?nick=" + nick;
		}

		if (type != null){
			url = App.getServer() + "hall/search.jsp?type=" + type;
			url += "&pid=" + pid;
			url += "&cid=" + cid;
			url += "&age1=" + age1;
			url += "&age2=" + age2;
		}

		// Requests pages of 20 rows from url.
		listview.setData(adapter, url, pageSize);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		default:
		}
	}
}// end class
