/*
 * Lists the users who viewed one notice, whose id comes from the launching request. The url with
 * that id and the current time is handed, together with a NoticeViewAdapter, to the custom
 * ListView, and pulling down reloads it.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.MyActivity;

import tools.App;
import tools.MyLog;
import tools.Title;
import tools.User;

public class NoticeViewActivity extends MyActivity{
    ListView listview;
    NoticeViewAdapter adapter;
    Context context;
    String url = "";
    int pageSize = 20;
    User user;
    Title title;
    public LayoutInflater inflater;
    SwipeRefreshLayout refresh;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_view);
        context = this;
        user = new User(this);
        String id = user.Request("id");
        // t is fixed when the activity is created, so each refresh reuses the same url.
        url = App.getServer() +"notice/view.list.jsp?id="+id+"&t="+System.currentTimeMillis();
        MyLog.show(url);
        listview =  findViewById(R.id.listview);
        adapter =new NoticeViewAdapter(context);
        refresh = findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               listview.ReLoad();
            }
        });
    }
}
