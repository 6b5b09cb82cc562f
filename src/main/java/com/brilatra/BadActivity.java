/*
 * Shows a list from home/bad.jsp for the current user and role: MyListView loads the URL and
 * BadAdapter renders the rows, and the activity registers itself with Manager.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class BadActivity extends MyActivity {

    Context context;
    String url = "";
    MyListView listview;
    BadAdapter adapter;
    public LayoutInflater inflater;
    Title title;
    int pageSize = 20;

    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.bad);
        context = this;
        user = new User(context);
        String uid = user.getUID2();
        String role = user.getCookie("role");
        // uid and role are concatenated into the query unencoded; role comes from the "role"
        // cookie, which ApplyActivity sets to "angel" after submitting.
        url = App.getServer() + "home/bad.jsp?uid=" + uid + "&role=" + role;
        //加载列表
        listview = (MyListView) findViewById(R.id.listview);
        adapter = new BadAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
    }
}
