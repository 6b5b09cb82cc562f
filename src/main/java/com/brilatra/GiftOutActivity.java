/*
 * Shows the list of gifts the current user has sent out, loaded page by page from the server into
 * a custom list view. Two buttons switch between the incoming and outgoing gift screens.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class GiftOutActivity extends MyActivity {

    Context context;
    String url="";
    User user;
    int pageSize=20;
    MyListView listview;
    GiftInAdapter adapter;
    Title title;
    public LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_out); // 界面xml
        context=this;
        user = new User(this);
        String uid=user.getUID();
        // The outgoing list is selected with type=out, and the user id comes from the stored User.
        // The list view fetches this URL itself.
        url= App.getServer()+"gift/get.jsp?uid="+uid+"&type=out";
        listview=(MyListView)findViewById(R.id.listview);
        adapter=new GiftInAdapter(context,listview);
        adapter.setListView(listview);
        // The adapter is given the list view both in its constructor and through setListView
        // before the list view receives the adapter and URL.
        listview.setData(adapter,url);
    }


    /**
     * Tapping out starts a new instance of this same activity on top of the stack. Each start
     * plays the same open animation.
     */
    public void onClick(View v) {
        if (v.getId()==R.id.in) {
            context.startActivity(new Intent(context, GiftInActivity.class));
            overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
        if (v.getId()==R.id.out) {
            context.startActivity(new Intent(context, GiftOutActivity.class));
            overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
    }
}
