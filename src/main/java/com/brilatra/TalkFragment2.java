/*
 * Fragment showing a paged talk list. onCreateView inflates the layout, creates the adapter, hooks
 * swipe-to-refresh to the list's reload, then calls initURL, which builds the request URL and
 * passes it with the adapter and page size to the list. The item string decides whose entries are
 * requested.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;

import tools.User;

public class TalkFragment2 extends Fragment {

    ImageView btn_add;
    Context context;

    ListView listview;
    TalkAdapter adapter;
    String url = "";
    /**
     * Entries per page, handed to the list in initURL.
     */
    int pageSize = 10;
    public LayoutInflater inflater;
    SwipeRefreshLayout refresh;

    /**
     * Only "my" changes the request, and initURL reads it during onCreateView, so set it before
     * the view is created.
     */
    public String item="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.talk2, container, false);


        context = getContext();
        user = new User(context);

        listview = (ListView) view.findViewById(R.id.listview);
        adapter = new TalkAdapter(context);
        refresh = view.findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

        // Must run after listview, adapter and user are assigned above, since initURL uses all
        // three.
        initURL();

        return view;
    }



    public void setItem(String item)
    {
        this.item=item;
    }



    RadioButton my, talk;

    User user;
    String feed = "";




    public void initURL() {

        // Unless item is "my", uid stays "0", giving a URL ending in "talk/list.jsp?uid=0".
        String uid="0";
        if(item.equals("my")) uid=user.getUID2();

        url = getString(R.string.server) + "talk/list.jsp?uid=" + uid;
        listview.setData(adapter, url, pageSize);


    }


}
