/*
 * Shows the list of people this user has liked, loaded from the server with the user's session id
 * and displayed through a LikerAdapter.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.MyLog;
import tools.Title;
import tools.User;

// 我点赞的人的列表

public class LikerActivity extends MyActivity {
	Context context;
	LikerAdapter adapter;
	MyListView listview;
	Title title;
	public LayoutInflater inflater;
	String url="";
	int pageSize=20;
	User user;

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.liker);
    context=this;
	user=new User(context); 
	String sid=user.getSID();
    url=App.getServer()+"home/liker.jsp?sid="+sid;
    MyLog.show(url);
	listview=(MyListView) findViewById(R.id.listview);
	adapter=new LikerAdapter(context);
    adapter.setListView(listview);
	// Unlike the letters list, no page size is passed here.
	listview.setData(adapter, url);    
}

}
