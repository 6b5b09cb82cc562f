/*
 * Shows a paged feed list with pull-to-refresh. The item, uid, id and nick request values choose
 * the URL and the title. By default it loads feed/get.jsp for the item and uid. When an id is
 * given it loads get.one.jsp for that single entry instead.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class UserFeed extends MyActivity {

	Context context;
	
	String uid="";
	String url="";
	int pageSize = 10;
	SwipeRefreshLayout refresh;
	User user;
	ListView listview;
	FeedAdapter adapter;
	Title title;
	public LayoutInflater inflater;
	String id=null;
	String item="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		this.setContentView(R.layout.user_feed);

		user = new User(context);
		title = (Title)findViewById(R.id.title);
		
		
		item = user.Request("item");
		// item falls back to "all", and uid falls back to the logged-in user.
		if (item == null){item = "all";}
		uid = user.Request("uid");
		id = user.Request("id");
		if (uid == null){uid = user.getUID();}
		url = App.getServer()+ "feed/get.jsp?item="+item+"&uid="+uid;
		
		
		// These values are read through user.Request(id, ...). The local uid here hides the field
		// only inside this block.
		if (id != null){
		String nick = user.Request(id,"nick");
		String uid = user.Request(id,"uid");
		String did = user.Request(id,"id");
		if (nick != null){title.setText(nick+"的动态");}
		url = App.getServer()+ "feed/get.one.jsp?uid="+uid+"&id="+did;
		}
		
		Log.i("", "------------------------url-----"+url);
		listview = (ListView)findViewById(R.id.listview);
		adapter = new FeedAdapter(context,listview);
		listview.setData(adapter,url, pageSize);
		
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
		public void onRefresh(){
			listview.ReLoad();
		}
		});
		
		// A nick passed directly replaces the title set from the id block.
		String nick = user.Request("nick");
		if (nick != null){title.setText(nick+"的动态");}
		
		if (item.equals("gift")){
			// Java string joining turns a null nick into the text "null" at the start of this
			// title.
			title.setText(nick+"收到的礼物");
		}
		
		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	
}
