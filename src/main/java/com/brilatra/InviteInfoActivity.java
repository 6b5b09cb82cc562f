/*
 * Shows the current user's invite records by handing a session-keyed server URL to a MyListView
 * backed by InviteAdapter. The problem button opens an explanatory web page in Web.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.Title;
import tools.User;

public class InviteInfoActivity extends MyActivity
{
    User user;
    Title title;
    InviteAdapter adapter;
    String url = "";
    int pageSize = 20;
    public LayoutInflater inflater;
    MyListView listview;

    Context context;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_info);

        context = this;
        user = new User(context);
        String sid = user.getSID();

        // The session id is appended without encoding; setData below receives this URL together
        // with the adapter.
        url = getString(R.string.server) + "share/info.jsp?sid=" + sid;
        listview = (MyListView) findViewById(R.id.listview);
        adapter = new InviteAdapter(context);
        // Links the adapter to the list, whose click flag InviteAdapter.Click checks before acting
        // on a tap.
        adapter.setListView(listview);
        listview.setData(adapter, url);
    }

    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.problem:
                // The help page URL is passed to Web under the "url" extra.
                String myurl = getString(R.string.server) + "doc/invite.jsp";
                Intent intent2 = new Intent(context, Web.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("url", myurl);
                intent2.putExtras(bundle2);
                context.startActivity(intent2);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
        }
    }


}
