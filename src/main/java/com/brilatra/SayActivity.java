/*
 * Shows a pull-to-refresh list of "say" feed entries for the current user, with a title-bar button
 * that opens SayAddActivity to write a new one. onCreate builds the feed URL from the server base
 * and the stored uid. It hands that URL, a FeedAdapter and a page size of 10 to the list view,
 * then wires the SwipeRefreshLayout so that a pull calls ReLoad on the list.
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

public class SayActivity extends MyActivity {
    /**
     * Static reference that onCreate points at the instance being created.
     */
    static SayActivity SayActivity;
    public LayoutInflater inflater;
    Context context;
    Title title;
    User user;
    String uid="";
    String url="";
    int pageSize=10;
    ListView listview;
    FeedAdapter adapter;
    SwipeRefreshLayout refresh;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SayActivity=this;
        context=this;
        setContentView(R.layout.say);
        user=new User(context);
        uid=user.getUID();
        // The uid is appended without encoding, so an empty uid gives a URL ending in "uid=".
        url= App.getServer()+"feed/get.jsp?item=say&uid="+uid;
        Log.i("", "url:------------------"+url);
        listview=(ListView)findViewById(R.id.listview);
        adapter=new FeedAdapter(context,listview);
        listview.setData(adapter,url,pageSize);
        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
        title=(Title) findViewById(R.id.title);
        title.setMore(R.drawable.title_add, more_click);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Opens the composer screen with the same open animation pair used by the other screens.
     */
    private View.OnClickListener more_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(context,SayAddActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

}
