/*
 * Lists the user's contribution-value records from a server page keyed by the stored sid.
 * CValueAdapter binds the rows, and a SwipeRefreshLayout reloads the list.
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

import tools.App;
import tools.Say;
import tools.Title;
import tools.User;

public class CValueActivity extends MyActivity {
    String url = "";
    int pageSize = 20;
    Context context;
    ListView listview;
    CValueAdapter adapter;
    SwipeRefreshLayout refresh;
    public LayoutInflater inflater;
    Title title;
    User user;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.cvalue);
        context = this;

        user = new User(this);
        String sid = user.getSID();
        // The sid is read once here, so the url stays the same for the life of this activity,
        // refreshes included.
        url = App.getServer() + "home/cvalue.jsp?sid=" + sid;

        listview = (ListView) findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter = new CValueAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }

    int n = 0;
    /**
     * Ignores the message content; every message it receives calls Say.close.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Say.close();
        }
    };

    /**
     * Posts five messages from a worker thread, each making the handler call Say.close on the main
     * thread, and counts them in n.
     */
    public void test(){
        new Thread() {
            public void run() {
                for (int i = 0; i < 5; i++) {
                    Log.i("1", "------------------>" + i);
                    n++;
                    handler.sendEmptyMessage(1);

                }
            }
        }.start();
    }
}
