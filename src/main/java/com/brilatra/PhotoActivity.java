/*
 * Shows the current user's photo feed in a paged list built from feed/get.jsp with item=photo and
 * the user's uid. FeedAdapter renders the rows and the list loads ten items per page from that
 * address. A pull-down gesture calls ReLoad, and the title's add button opens AddAlbumActivity.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class PhotoActivity extends MyActivity{
	
	public LayoutInflater inflater;
    Context context;
	String uid="";
	FeedAdapter adapter;
	ListView listview;
	SwipeRefreshLayout refresh;
	String url="";
	Title title;
	User user;
	/**
	 * Handed to setData as the number of items per page.
	 */
	int pageSize=10;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	static PhotoActivity PhotoActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        PhotoActivity=this;
        context=this;
        setContentView(R.layout.photo);
        user=new User(context);
        uid=user.getUID();
        url=App.getServer()+"feed/get.jsp?item=photo&uid="+uid;
        Log.i("", "url:------------------"+url);
        listview=(ListView)findViewById(R.id.listview);
        adapter=new FeedAdapter(context,listview);
        listview.setData(adapter, url, pageSize);
        //下拉刷新
        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
        // The list is given the refresh layout before the listener is attached, so both work with
        // the same view.
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
        	public void onRefresh(){
        		listview.ReLoad();
        	}
        });
        title=(Title)findViewById(R.id.title);
        title.setMore(R.drawable.title_add, more_click);
	}
	
	private View.OnClickListener more_click=new View.OnClickListener(){
		public void onClick(View arg0) {
			Intent intent=new Intent(context,AddAlbumActivity.class);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	
	/**
	 * Only delegates to the superclass.
	 */
	protected void onStop(){
		super.onStop();
	}
}
