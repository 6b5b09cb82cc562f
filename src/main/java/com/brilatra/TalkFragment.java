/*
 * Builds the talk tab: on creation it fetches a category list from the server on a worker thread,
 * then creates one TalkFragment2 page per category inside a ViewPager linked to a custom Tab
 * strip. The thread stores the raw reply in the shared response field and posts to handler, which
 * calls getItem2 on the main thread or reports a network error. The add button runs a login check
 * and then a phone-binding check, and the "my" button switches the parent MainTabs to its
 * "TalkFragmentMy" fragment.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dialog.MsgDialog;
import com.my.Tab;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class TalkFragment extends Fragment {


    ImageView btn_add, add;
    Context context;
    MainTabs parent;
    View view;
    User user;
    String uid;
    public LayoutInflater inflater;
    Tab tab;

    String response="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The hosting activity must be a MainTabs; it supplies setFragment and serves as the
        // context.
        parent = (MainTabs) getActivity();
        view = inflater.inflate(R.layout.talk, container, false);

         context=parent;
        user=new User(parent);
        uid=user.getUID2();
        tab = (Tab) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);



        btn_add = (ImageView) view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(click);
        view.findViewById(R.id.my).setOnClickListener(click);

        // Starts the category fetch; the pager stays empty until the reply arrives.
        getItem();

        return view;
    }



    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_add:
                    TalkAdd();
                    break;
                case R.id.my:
                    ((RadioButton) TalkFragment.this.view.findViewById(R.id.talk)).setChecked(true);
                    parent.setFragment("TalkFragmentMy");
                    break;



            }
        }
    };


    /**
     * Expects JSON with a comma-separated "items" string and a "names" string that goes to the tab
     * unchanged; items "a,b,c" gives three pages, while bad JSON or a missing key gives zero pages
     * and empty names.
     */
    public void getItem2()
    {
        String names="";
        String[] items=null;
        try{
            JSONObject json=new JSONObject(response);
            String item=json.getString("items");
             names=json.getString("names");

            items=item.split(",");
        }catch(JSONException e){}
        if(items==null) items=new String[0];

        tab.setNames(names);

        // The same list backs the adapter, so old pages are dropped before the new reply's pages
        // are added.
        fragmentList.clear();

        for(int i=0;i<items.length;i++)
        {
            TalkFragment2 fragment=new TalkFragment2();
            fragment.setItem(items[i]);
            fragmentList.add(fragment);
        }


        // A new adapter is made on every reply over the child fragment manager; page titles are
        // empty and the names reach the tab through setNames.
        mPageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }

        };

        viewPager.setAdapter(mPageAdapter);
        tab.setViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            // Only nonzero offsets are forwarded, so the tab indicator follows a drag; a completed
            // selection restyles the tab in onPageSelected.
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                if (arg1 > 0)
                    tab.Move(arg0, arg1);

            }

            public void onPageSelected(int arg0) {
                tab.setCurStyle(arg0);

            }
        });
    }


    public void getItem()
    {
        Thread thread=new Thread()
        {
            public void run()
            {
                // The current time is appended so that each request URL differs.
                String myurl=getString(R.string.server)+"/talk/item.jsp?t="+System.currentTimeMillis()+"&uid="+uid;
                response=myURL.get(myurl);
                // The literal "error" marks a failed fetch and is routed to NetError through
                // message -1.
                if(response.equals("error")) handler.sendEmptyMessage(-1);
                else handler.sendEmptyMessage(ITEM);

            }
        };
        thread.start();
    }

    static final int ITEM=1;
    /**
     * Created with the fragment on the main thread, so getItem2 changes views on the UI thread.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case ITEM:
                    getItem2();
                    break;
                case -1:
                    user.NetError();
                    break;
            }
        }
    };






    private FragmentPagerAdapter mPageAdapter;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    public TalkFragment2 talkFragment1, talkFragment2, talkFragment3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    public  View title_status_bar;



    /**
     * Users who are not logged in are sent to login first; with no stored phone, where null counts
     * as "no", the user is asked to bind one.
     */
    public void TalkAdd()
    {

        String role=user.getCookie("role");

        if(!IFLogin())
            return;

        String phone=user.getCookie("phone");
        if(phone==null) phone="no";


        if(phone.equals("no"))
            AskPhone();
    }

    public void AskPhone()
    {

        // Choosing "ok" opens RegistPhoneActivity with act "phone"; any other choice only closes
        // the dialog.
        MsgDialog dialog=new MsgDialog(context, "温馨提示",
                "绑定手机号后才能发布", "取消", "绑定手机号");

        dialog.listener=new MsgDialog.MsgDialogListener(){
            @Override
            public void Select(String act) {
                if(act.equals("ok"))
                {

                    Intent intent = new Intent(context, RegistPhoneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("act", "phone");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    parent.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }

            }
        };

        dialog.show();
    }

    /**
     * Opens LoginActivity and returns false when UID2 is "0"; returns true while context is null,
     * so the check passes before onCreateView has run.
     */
    public boolean IFLogin() {
        if (context == null) return true;
        if (user.getUID2().equals("0")) {
            parent.startActivity(new Intent(context, LoginActivity.class));
            parent.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            return false;
        }
        return true;
    }
}
