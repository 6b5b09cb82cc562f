/*
 * Lists call records from the server for the stored sid, showing either all calls or one week's
 * calls. CallsAdapter binds the rows, and a pull-to-refresh reloads the list. The choice of page
 * is made once in onCreate from the "type" value.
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
import com.my.MyTitle;

import tools.App;
import tools.Say;
import tools.User;

public class CallsActivity extends MyActivity {
    String url = "";
    String type="";
    int pageSize = 20;
    Context context;
    ListView listview;
    CallsAdapter adapter;
    SwipeRefreshLayout refresh;
    public LayoutInflater inflater;
    MyTitle title;
    User user;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Manager.getInstance().addActivity(this);

        setContentView(R.layout.calls);
        context = this;
        user = new User(this);

        title=(MyTitle)findViewById(R.id.title);

        String sid = user.getSID();

        type=user.Request("type");

        // With no type, the full history page is used. Any type goes to the weekly page, with the
        // type passed along. The title gets the this-week text only for "week" and the other text
        // for any other value.
        if(type==null) {
             url = App.getServer() + "home/calls.jsp?sid=" + sid;
        }else{
             url = App.getServer() + "home/calls.week.jsp?sid=" + sid+"&type="+type;
             if(type.equals("week")){title.setText("本周通话记录");}else{title.setText("上周通话记录");}
        }

        listview = (ListView) findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter = new CallsAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                listview.ReLoad();
            }
        });
    }

    int n = 0;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Say.close();
        }
    };

    /**
     * Posts five messages from a worker thread; each makes the handler call Say.close on the main
     * thread, and n counts them.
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
