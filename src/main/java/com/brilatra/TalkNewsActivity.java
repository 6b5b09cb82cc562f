/*
 * An activity that lists the current user's talk notifications from talk/news.jsp, shown through
 * TalkNewsAdapter, and reloads them when the list is pulled down. It registers itself with the
 * Manager singleton when created. test starts a background thread that posts five messages to
 * handler, which calls Say.close on the main thread for each one.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Say;
import tools.Title;
import tools.User;

public class TalkNewsActivity extends MyActivity {
    Context context;
    Title title;
    User user;
    public LayoutInflater inflater;

    SwipeRefreshLayout refresh;
    ListView listview;
    TalkNewsAdapter adapter;
    String url = "";
    int pageSize = 20;
    String uid = "";


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.talk_news);
        context = this;


        user = new User(this); //初始化用户
        uid = user.getUID2();
        // A uid of 15 gives server + "talk/news.jsp?uid=15".
        url = getString(R.string.server) + "talk/news.jsp?uid="+uid;
        Log.e("-","myurl:"+url);

        //使用ListView显示
        listview = (ListView) findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter = new TalkNewsAdapter(context);
        // The adapter keeps a reference to the list it fills.
        adapter.setListView(listview);

        //分页设置
        listview.setData(adapter, url);

        //刷新代码
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //触发刷新时执行的方法
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }


    int n=0;
    /**
     * The handler is created along with the activity on the main thread, so handleMessage runs
     * there; every message closes Say whatever its content.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            Say.close();
        }
    };
    /**
     * Each of the five loop passes increments n and sends message 1 to the handler.
     */
    public void test(){
        new Thread() {
            public void run() {
                for (int i = 0; i < 5; i++)
                {
                    Log.i("1", "------------------>" + i);

                    n++;
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();

    }


}
