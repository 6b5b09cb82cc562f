/*
 * Fragment tab that shows the newest hall entries in a paged, pull-to-refresh list. Its segment
 * buttons hand tab switching to the parent MainTabs, and a menu offers search or a hall filter.
 * onCreateView inflates the views and loads the list; onActivityCreated then attaches the shared
 * click listener, so clicks work only after both have run. A menu choice other than search is
 * saved as the hall cookie, and the list reloads once the cookie write completes.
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

import java.util.ArrayList;

import tools.App;
import tools.Cookie;
import tools.Title;
import tools.User;

public class FreshFragment extends Fragment{
    /**
     * Host activity; onCreateView casts getActivity to MainTabs, so this fragment must sit in that
     * activity.
     */
    MainTabs parent;
    Context context;
    User user;
    String url = "";
    /**
     * Number of items per page passed to the list.
     */
    int pageSize = 20;
    String response = "";

    String angel = "";
    String angel_msg = "";
    String notice = "";
    String notice_title = "";
    String notice_content = "";
    String update = "";
    String new_letter = "";
    String hall="";

    public LayoutInflater inflater;

    RadioButton top_btn;
    RadioButton fresh_btn;
    RadioButton hall_btn;
    ImageView title_time;
    ImageView title_search;

    Title title;

    ListView listview;
    HallAdapter adapter;
    SwipeRefreshLayout refresh;

    private View.OnClickListener click=new View.OnClickListener() {
        public void onClick(View v) {
            // The fresh button has no case here; hall and top ask the parent to switch tabs.
            switch(v.getId()){
                case R.id.hall:
                    parent.setHall("fresh","hall");
                    break;
                case R.id.top:
                    parent.setHall("fresh","top");
                    break;
                case R.id.title_time:
                    // The calls screen opens only for a logged-in user; otherwise the tap does
                    // nothing here.
                    if(user.IFLogin()){
                        startActivity(new Intent(context, CallsActivity.class));
                        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                    }
                    break;
                case R.id.title_search:
                    showWindow(v);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fresh,container,false);

        parent=(MainTabs)getActivity();
        context=parent;
        user = new User(parent);
        listview = (ListView)view.findViewById(R.id.listview);
        adapter = new HallAdapter(context);
        // The adapter gets the list, and the list gets the refresh layout, so loading can drive
        // the spinner; a swipe calls the list's reload.
        adapter.setListView(listview);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

        hall_btn=(RadioButton)view.findViewById(R.id.hall);
        top_btn = (RadioButton)view.findViewById(R.id.top);
        fresh_btn = (RadioButton)view.findViewById(R.id.fresh);
        title_time = (ImageView) view.findViewById(R.id.title_time);
        title_search = (ImageView) view.findViewById(R.id.title_search);

        // Loads the first data only after the list and adapter exist.
        initURL();

        return view;
    }
    /**
     * Marks fresh as the selected segment; the null checks allow a call before onCreateView has
     * found the buttons.
     */
    public void InitSegment(){
        if(hall_btn!= null){
            hall_btn.setChecked(false);
        }
        if(top_btn!= null){
            top_btn.setChecked(false);
        }
        if(fresh_btn!= null){
            fresh_btn.setChecked(true);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here because the views are created in onCreateView, which runs
        // earlier.
        hall_btn.setOnClickListener(click);
        top_btn.setOnClickListener(click);
        fresh_btn.setOnClickListener(click);
        title_time.setOnClickListener(click);
        title_search.setOnClickListener(click);
    }


    public void initURL(){
        hall = user.getCookie("hall");
        // Without a saved cookie, the hall value defaults to angel; the list URL itself is fixed
        // to type new.
        if(hall == null){
            hall = "angel";
        }
        url = App.getServer() + "hall/get.jsp?type=new";
        listview.setData(adapter,url,pageSize);
    }

    public void showWindow(View view){
        final MenuDialog dialog=new MenuDialog(parent);
        dialog.show();
        dialog.listener=new MenuDialog.MenuDialogListener(){
            public void Select(String value,String text){
                dialog.dismiss();
                if(value.equals("search")){
                    startActivity(new Intent(context, SearchActivity.class));
                    parent.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }else{
                    // Reloads inside the cookie's complete callback, so initURL reads the newly
                    // saved value.
                    user.setCookie("hall", value, new Cookie.CookieListener() {
                        @Override
                        public void complete() {
                            initURL();
                        }
                    });
                }
            }
        };
        // Menu values: search opens SearchActivity, and the other three are saved as the hall
        // cookie.
        ArrayList<MenuItem> array=new ArrayList<MenuItem>();
        array.add(new MenuItem(0,"angel","聊客"));
        array.add(new MenuItem(0,"girl","女生"));
        array.add(new MenuItem(0,"boy","男生"));
        array.add(new MenuItem(0,"search", "搜索"));
        dialog.SetArray(array);
    }
}
