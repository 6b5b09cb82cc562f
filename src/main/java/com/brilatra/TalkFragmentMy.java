/*
 * A fragment inside the MainTabs activity that shows a paged, pull-to-refresh list of talk posts
 * from the server's talk/list.jsp for the current user's uid. onCreateView wires up the list, the
 * refresh gesture, the two segment radio buttons and the add button, then calls initURL to bind
 * the adapter and URL to the list. onActivityCreated runs afterwards and marks the "my" segment as
 * checked. A segment click asks the parent activity to swap fragments by name. The add button runs
 * login and phone-binding checks, and the filter menu stores the chosen feed in a cookie before
 * rebuilding the list.
 */
package com.brilatra;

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
import com.dialog.MsgDialog;
import com.list.ListView;
import com.my.MenuItem;

import java.util.ArrayList;

import tools.User;

public class TalkFragmentMy extends Fragment {
    Context context;
    MainTabs parent;
    ImageView btn_add;
    RadioButton talk,my;
    SwipeRefreshLayout refresh;
    ListView listview;
    TalkAdapter adapter;
    String url = "";
    int pageSize = 10;
    public LayoutInflater inflater;
    User user;
    String feed = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.talk, container, false);
        // The cast requires the host activity to be MainTabs, and a different host throws
        // ClassCastException here; parent and context both refer to this same activity.
        MainTabs activity = (MainTabs) getActivity();
        this.parent = activity;
        this.context = activity;
        this.user = new User(activity);

        this.listview = (ListView) rootView.findViewById(R.id.listview);
        this.adapter = new TalkAdapter(context);



        //下拉刷新
        refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //触发刷新时执行的方法
            public void onRefresh() {
                // ReLoad fetches again from the URL and adapter that initURL gave the list.
                listview.ReLoad();
            }
        });


        this.btn_add = (ImageView) rootView.findViewById(R.id.btn_add);




        //页面分段选择
        talk = (RadioButton) rootView.findViewById(R.id.talk);
        my = (RadioButton) rootView.findViewById(R.id.my);
        // Both segment buttons and btn_add share one listener, which dispatches on the view id.
        talk.setOnClickListener(click);
        my.setOnClickListener(click);


        btn_add.setOnClickListener(click);
        // initURL calls listview.setData, so it must run after listview and adapter are assigned
        // above.
        initURL();
        return rootView;
    }


    /**
     * The null checks cover calls made before onCreateView has found the radio buttons, and either
     * button is set only if it exists.
     */
    public void InitSegment(){
        if(this.talk!=null){
            this.talk.setChecked(false);
        }
        if(this.my!=null){
            this.my.setChecked(true);
        }
    }


    /**
     * A missing feed cookie falls back to "all". The list URL is the server string plus
     * talk/list.jsp?uid= and the uid, so uid 15 gives server + "talk/list.jsp?uid=15", loaded 10
     * rows per page.
     */
    public void initURL(){
        feed = user.getCookie("feed");
        if(feed==null){
            feed="all";
        }
        String vip = user.getCookie("vip");
        String uid = user.getUID2();
        url = getString(R.string.server)+"talk/list.jsp?uid="+uid;
        listview.setData(adapter, url, pageSize);
    }

    /**
     * Fragments get onActivityCreated after onCreateView, so the radio buttons are already set
     * when InitSegment runs.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitSegment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //点击事件
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids that match no case do nothing.
            switch (v.getId()) {
                case R.id.btn_add:
                    TalkAdd();
                    break;
                case R.id.talk:
                    parent.setFragment("TalkFragment");
                    break;
                case R.id.my:
                    parent.setFragment("TalkFragmentMy");
                    break;
            }

        }
    };


    /**
     * IFLogin has already opened the login screen when it returns false. A null phone cookie is
     * treated like "no", and either one leads to the binding prompt.
     */
    public void TalkAdd(){
        String role = user.getCookie("role");

        //检测是否已登陆
        if(!IFLogin()){
            return;
        }

        String phone = user.getCookie("phone");
        if(phone==null){
            phone = "no";
        }
        if(phone.equals("no")){
            AskPhone();
            return;
        }

    }

    public void AskPhone(){
        MsgDialog dialog = new MsgDialog(context, "温馨提示", "绑定手机号后才能发动态", "取消", "绑定手机号");
        dialog.show();
        // The listener is assigned after show(), and Select gets "ok" only for the confirm choice;
        // it opens RegistPhoneActivity with act=phone in its extras.
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String item) {
                if (item.equals("ok")) {
                    Intent intent = new Intent(context, RegistPhoneActivity.class);
                    Bundle args = new Bundle();
                    args.putString("act", "phone");
                    intent.putExtras(args);
                    context.startActivity(intent);
                    parent.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                }
            }
        };
    }

    /**
     * It returns true when context is null, before onCreateView has run. A uid of "0" counts as
     * not logged in, so it opens LoginActivity and returns false.
     */
    public boolean IFLogin(){
        if(context==null){
            return true;
        }


        String uid = user.getUID2();
        //如果未登录，跳转到登录页面
        if(uid.equals("0")){
            Intent intent = new Intent(context, LoginActivity.class);
            parent.startActivity(intent);
            parent.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
            return false;
        }
        return true;
    }

    //筛选条件
    public void showWindow(View parent) {
        // The dialog is shown first and its items are set last. Selecting one dismisses it, stores
        // the item string Select receives as the "feed" cookie, and calls initURL to rebind the
        // list.
        final MenuDialog dialog = new MenuDialog(context);

        dialog.show();
        dialog.listener = new MenuDialog.MenuDialogListener() {
            public void Select(String item, String value) {
                dialog.dismiss();
                TalkFragmentMy.this.user.setCookie("feed",item);
                initURL();


            }
        };
        // Each MenuItem pairs a key (all, girl, boy) with its display label.
        ArrayList<MenuItem> array = new ArrayList<MenuItem>();
        array.add( new MenuItem(0,"all", "全部") );
        array.add( new MenuItem(0,"girl", "女生") );
        array.add( new MenuItem(0,"boy", "男生") );
        dialog.SetArray(array);
    }

}
