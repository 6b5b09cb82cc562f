/*
 * Shows the current user's gift records from gift/get.jsp in a MyListView. In requests the default
 * list and Out adds type=out, each handing the list a new GiftInAdapter and URL. The in and out
 * views switch between the two lists.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

public class GiftInActivity extends MyActivity {

    Context context;
    User user;
    Title title;
    MyListView listview;
    String url="";
    public LayoutInflater inflater;
    int pageSize=20;
    /**
     * Holds "0" until onCreate reads the logged-in user's id.
     */
    String uid="0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_in);
        context=this;
        user=new User(this);
        uid=user.getUID();

        listview=(MyListView)findViewById(R.id.listview);

        // The default list is shown first.
        In();
    }

    public void In(){
        url=App.getServer()+"gift/get.jsp?uid="+uid;
        GiftInAdapter adapter=new GiftInAdapter(context,listview);
        adapter.setListView(listview);
        listview.setData(adapter,url);
    }
    public void Out(){
        url=App.getServer()+"gift/get.jsp?uid="+uid+"&type=out";
        GiftInAdapter adapter=new GiftInAdapter(context,listview);
        adapter.setListView(listview);
        listview.setData(adapter,url);
    }

    public  void onClick(View view){
        if(view.getId()== R.id.in){
            In();
        }
        if(view.getId()== R.id.out){
            Out();
        }
    }
}
