/*
 * Lists the visitors of a user's home page. The uid comes from user.Request("uid"), falling back
 * to the signed-in user's own uid, and is appended to the server's visitor endpoint. The list view
 * fetches that endpoint and renders it through a VisitorAdapter.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class VisitorActivity extends MyActivity {
	Context context;
	VisitorAdapter adapter;
	User user;
	Title title;
	MyListView listview;
	String url="";
	int pageSize=20;
	public LayoutInflater inflater;
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		this.setContentView(R.layout.visitor);
		context=this;
		user=new User(this);
		String uid=user.Request("uid");
		if (uid==null) uid=user.getUID();
		url= App.getServer()+"home/visitor.jsp?uid="+uid;
		listview=(MyListView)findViewById(R.id.listview);
		adapter=new VisitorAdapter(context);
		// The adapter needs this list view because its Click reads listview.click.
		adapter.setListView(listview);
		listview.setData(adapter,url);
	}
}
