/*
 * Hall tab hosted by MainTabs. It shows a paged user list from the server's hall endpoint through
 * HallAdapter, with swipe-to-refresh. onCreateView finds the views and loads the default "angel"
 * list, and onActivityCreated attaches one shared click listener to the segment buttons and title
 * icons. Changing the list type goes through initURL, which rebuilds the URL and hands it to the
 * list view again. The top and fresh segments are passed to the parent activity.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.MenuDialog;
import com.list.ListView;
import com.my.MenuItem;
import com.my.Notice;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.App;
import tools.MyToast;
import tools.Title;
import tools.User;

public class HallFragment extends Fragment {

    Context context;
    ListView listview;
    HallAdapter adapter;
    User user;
    String url="";
    int pageSize=20;
    String response="";
    String angel="";
    String angel_msg="";
    String notice="";
    String notice_title="";
    String notice_content="";
    String update="";
    String new_letter="";
    String hall="";
    String sid="";
    String action_notice="";
    String notice_id="0";

    Title title;
    public LayoutInflater inflater;
    Notice my_notice;
    RadioButton hall_btn;
    RadioButton top_btn;
    RadioButton fresh_btn;
    ImageView title_time;
    ImageView title_search;
    MainTabs parent;
    SwipeRefreshLayout refresh;

    public HallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hall, container, false);
        // The host activity must be MainTabs; any other host makes this cast throw.
        parent=(MainTabs)getActivity();
        context=parent;
        user = new User(parent);
        sid=user.getSID2();
        listview=(ListView)view.findViewById(R.id.listview);
        adapter=new HallAdapter(context);
        refresh=(SwipeRefreshLayout)view.findViewById(R.id.refresh);
        // Pull-to-refresh asks the list view to reload. The list view is given the refresh layout
        // so it can control the spinner.
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
        hall_btn=(RadioButton)view.findViewById(R.id.hall);
        top_btn=(RadioButton)view.findViewById(R.id.top);
        fresh_btn=(RadioButton)view.findViewById(R.id.fresh);
        title_time=(ImageView)view.findViewById(R.id.title_time);
        title_search=(ImageView)view.findViewById(R.id.title_search);
        my_notice=(Notice)view.findViewById(R.id.my_notice);
        // This must come after the adapter and list view are set up, because initURL uses both.
        initURL("angel");

        return view;
    }

    /**
     * When this fragment is registered with EventBus, any posted String is delivered on the main
     * thread and shown as a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String message) {
        MyToast.show(context,message);
    }

    /**
     * Notice.init takes its arguments in the order title, uid, id, action, which differs from this
     * method's parameter order.
     */
    public void showNotice(String title,String action,String id) {
        String uid=user.getUID2();
        my_notice.init(title,uid,id,action);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hall_btn.setOnClickListener(click);
        top_btn.setOnClickListener(click);
        fresh_btn.setOnClickListener(click);
        title_time.setOnClickListener(click);
        title_search.setOnClickListener(click);
    }

    /**
     * The null checks let this run before onCreateView has created the buttons.
     */
    public void InitSegment() {
        if (hall_btn!=null)
            hall_btn.setChecked(true);
        if (top_btn!=null)
            top_btn.setChecked(false);
        if (fresh_btn!=null)
            fresh_btn.setChecked(false);
    }

    /**
     * For example, key "girl" and uid 42 give server + "hall/get.jsp?type=girl&uid=42".
     */
    public void initURL(String key) {
        String uid=user.getUID2();
        url= App.getServer()+"hall/get.jsp?type="+key+"&uid="+uid;
        user.Log("url-----------"+url);
        // Each call hands the list view a new URL with a page size of 20.
        listview.setData(adapter,url,pageSize);
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            switch(arg0.getId()){
                case R.id.title_search:
                    showWindow(arg0);
                    break;
                case R.id.title_time:
                    // Only a logged-in user can open the calls screen; otherwise the tap does
                    // nothing.
                    if (user.IFLogin()) {
                        startActivity(new Intent(context, CallsActivity.class));
                        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    }
                    break;
                // The hall segment is the current screen, so there is nothing to do.
                case R.id.hall:
                    break;
                case R.id.top:
                    parent.setFragment("TopFragment");
                    break;
                case R.id.fresh:
                    parent.setHall("hall","fresh");
                    break;
            }
        }
    };

    /**
     * The listener is set after show() but before the items are supplied, so it is in place before
     * any selection can be made.
     */
    public void showWindow(View arg0) {
        final MenuDialog dialog= new MenuDialog(parent);
        dialog.show();
        dialog.listener=new MenuDialog.MenuDialogListener() {
            @Override
            public void Select(String act, String key) {
                dialog.dismiss();
                // "search" opens the search screen. Any other key, such as "girl" or "boy",
                // reloads the list with that key as its type.
                if (act.equals("search")) {
                    startActivity(new Intent(context, SearchActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                } else {
                    initURL(act);
                }
            }
        };
        // The second MenuItem argument is the key that Select receives as act.
        ArrayList<MenuItem> array = new ArrayList<MenuItem>();
        array.add(new MenuItem(0,"girl","女生"));
        array.add(new MenuItem(0,"boy","男生"));
        array.add(new MenuItem(0,"search","搜索"));
        dialog.SetArray(array);
    }
}
