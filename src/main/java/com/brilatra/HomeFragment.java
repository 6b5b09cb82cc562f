/*
 * Shows the signed-in user's home screen. It reads the session id and uid from User, fetches a
 * JSON profile from the server's home info page on a background thread, and renders it into the
 * header, the status line and the menu rows. Worker threads store raw responses in shared fields
 * and post a code to the handler, which on the main thread runs showInfo, Angel2, a refetch or the
 * network-error path. showInfo also caches role, gender, state_style and image URLs that later
 * clicks read, so before the first fetch those clicks act on the empty defaults.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyMenu;
import com.my.MyMenuLong;
import com.bramerel.Pic;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

/**
 * Hosted by MainTabs. The widgets must be bound by initView before any showInfo call writes to
 * them, and onResume triggers a fresh fetch each time the fragment is shown.
 */
public class HomeFragment extends Fragment
{
    View c_grade_div;
    TextView btn_apply,btn_notice,btn_set;
    LinearLayout svip_div;
    RelativeLayout file;
    TextView home_log;
    ListDialog dlg;
    /**
     * Menu rows bound in initView; showInfo fills their counts and labels, and the shared click
     * listener dispatches on their view ids.
     */
    MyMenu home_week,home_score_day,home_score_month,home_level,home_price,home_flash,home_service,home_invite,home_like,home_black,home_clear,home_calls,home_gift,home_visitor,home_secret,home_set,home_role,home_hide,home_silent,home_angel;
    MyMenuLong home_coin,home_income;
    ScrollView scrollview;
    ImageView title_refresh,home_head,home_level_img;
    View view;
    MainTabs parent;        //父Activity
    /**
     * Holds the most recently created instance; assigned in onCreateView and never cleared here.
     */
    public static HomeFragment HomeFragment;
    Context context;
    Title title;
    TextView home_state,home_nick,home_say,home_uid,home_head_state;
    TextView home_file,home_contact;
    /**
     * Raw body of the last state-change or angel-check request, written by a worker thread and
     * parsed by Angel2 on the main thread.
     */
    String response="";
    /**
     * Raw body of the last profile request, kept apart from response so showInfo always parses
     * profile data.
     */
    String response_info="";
    /**
     * Rebuilt by each worker thread just before its request, so its value is whatever the latest
     * request used.
     */
    String url="";
    SwipeRefreshLayout refresh;
    String uid="";
    String sid="";
    User user;
    /**
     * Filled by showInfo; the value "angel" changes what Flash, ClickAngel and ClickLevel open and
     * whether c_grade_div is shown.
     */
    String role="";
    String gender="";
    /**
     * Current state reported by the server; changeState reads it to turn a repeated request into
     * an "off" request, and showInfo uses it for the status colour.
     */
    String state_style="";
    String state_text="";
    String data="";
    /**
     * URL last passed to Glide for the avatar; showInfo compares it with the new head_img so the
     * image reloads only when the URL changes.
     */
    public String head_img_static="";
    public String level_img_static="";
    public String head_img="";
    public String level_img="";
    /**
     * Badge flag from the cookie at creation; showInfo later sets the badge from the server's own
     * value without updating this field.
     */
    String svip;
    /**
     * Message codes for the handler; -1 is used for a failed request.
     */
    static final  int GET=1,STATE=2,ANGEL=3;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated view is kept in a field because initView, which runs later, looks up every
        // widget through it.
        view=inflater.inflate(R.layout.home,container,false);
        parent=(MainTabs) getActivity();
        context=parent;
        HomeFragment=this;
        user=new User(parent);
        sid=user.getSID();//获取cookie中sid的值
        uid=user.getUID();
        // Initial profile URL; getInfo rebuilds the same URL before each fetch.
        url=App.getServer()+"home/info.jsp?sid="+sid;
        scrollview=(ScrollView) view.findViewById(R.id.scrollview);
        refresh=(SwipeRefreshLayout)view.findViewById(R.id.refresh);
        // Pull-to-refresh calls getInfo; showInfo stops the spinner when the data arrives.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                getInfo();
            }
        });

        //会员标签
        svip_div=view.findViewById(R.id.svip_div);
        // Badge is first set from the cookie, so it shows before the network reply; showInfo then
        // overrides it with the server's value.
        svip=user.getCookie("svip");
        // A missing cookie counts as "no", so the equals call below always has a non-null
        // receiver.
        if(svip==null) svip="no";
        if(svip.equals("yes")){
            svip_div.setVisibility(View.VISIBLE);
        }else{
            svip_div.setVisibility(View.GONE);
        }

        return view;
    }
    /**
     * Binds widgets here, after onCreateView has stored the inflated view and the context.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
    }
    /**
     * Looks up every widget from the inflated view and routes each click to the single click
     * listener.
     */
    public void initView()
    {title_refresh=(ImageView)view.findViewById(R.id.title_refresh);
        c_grade_div=view.findViewById(R.id.c_grade_div);
        home_file=(TextView)view.findViewById(R.id.home_file);
        file=(RelativeLayout)view.findViewById(R.id.file);

        home_head=(ImageView)view.findViewById(R.id.home_head);
        home_head_state=(TextView)view.findViewById(R.id.home_head_state);

        home_nick=(TextView)view.findViewById(R.id.home_nick);
        home_say=(TextView)view.findViewById(R.id.home_say);
        home_uid=(TextView)view.findViewById(R.id.home_uid);



        home_level_img=(ImageView)view.findViewById(R.id.home_level_img);

        home_coin=(MyMenuLong) view.findViewById(R.id.home_coin);
        home_income=(MyMenuLong)view.findViewById(R.id.home_income);
        home_calls=(MyMenu) view.findViewById(R.id.home_calls);
        home_week=(MyMenu)view.findViewById(R.id.home_week);

        home_state=(TextView)view.findViewById(R.id.home_state);
        btn_set=(TextView)view.findViewById(R.id.btn_set);
        btn_apply=(TextView)view.findViewById(R.id.btn_apply);
        btn_notice=(TextView)view.findViewById(R.id.btn_notice);

        home_set=(MyMenu) view.findViewById(R.id.home_set);
        home_flash=(MyMenu)view.findViewById(R.id.home_flash);
        // Label for the flash row is set in code rather than in the layout.
        home_flash.setText("提高排名");
        home_silent=(MyMenu)view.findViewById(R.id.home_silent);
        home_secret=(MyMenu) view.findViewById(R.id.home_secret);

        home_visitor=(MyMenu)view.findViewById(R.id.home_visitor);
        home_gift=(MyMenu) view.findViewById(R.id.home_gift);
        home_like=(MyMenu) view.findViewById(R.id.home_like);
        home_black=(MyMenu) view.findViewById(R.id.home_black);

        home_angel=(MyMenu)view.findViewById(R.id.home_angel);
        home_invite=(MyMenu)view.findViewById(R.id.home_invite);
        home_contact=(TextView) view.findViewById(R.id.home_contact);

        home_clear=(MyMenu)view.findViewById(R.id.home_clear);
        home_hide=(MyMenu) view.findViewById(R.id.home_hide);
        home_role=(MyMenu)view.findViewById(R.id.home_role);
        home_service=(MyMenu) view.findViewById(R.id.home_service);
        home_score_day=(MyMenu) view.findViewById(R.id.home_score_day);
        home_score_month=(MyMenu) view.findViewById(R.id.home_score_month);
        home_level=(MyMenu) view.findViewById(R.id.home_level);
        home_price=(MyMenu) view.findViewById(R.id.home_price);
        home_log=(TextView) view.findViewById(R.id.home_log);

        // Each registered view sends its clicks to click, which tells them apart by view id.
        title_refresh.setOnClickListener(click);
        home_file.setOnClickListener(click);
        file.setOnClickListener(click);
        home_head.setOnClickListener(click);
        home_level_img.setOnClickListener(click);
        home_coin.setOnClickListener(click);
        home_income.setOnClickListener(click);
        home_state.setOnClickListener(click);
        home_set.setOnClickListener(click);
        home_flash.setOnClickListener(click);
        home_silent.setOnClickListener(click);
        home_calls.setOnClickListener(click);
        home_week.setOnClickListener(click);
        btn_set.setOnClickListener(click);
        btn_apply.setOnClickListener(click);
        btn_notice.setOnClickListener(click);
        home_secret.setOnClickListener(click);
        home_gift.setOnClickListener(click);

        home_visitor.setOnClickListener(click);
        home_like.setOnClickListener(click);
        home_black.setOnClickListener(click);

        home_angel.setOnClickListener(click);
        home_invite.setOnClickListener(click);
        home_contact.setOnClickListener(click);
        home_log.setOnClickListener(click);
        home_clear.setOnClickListener(click);
        home_hide.setOnClickListener(click);
        home_role.setOnClickListener(click);
        home_service.setOnClickListener(click);
        home_score_day.setOnClickListener(click);
        home_score_month.setOnClickListener(click);
        home_level.setOnClickListener(click);
        home_price.setOnClickListener(click);

    }
    /**
     * Refetches every time the fragment resumes, so counts and state are refreshed after returning
     * from any screen opened here.
     */
    @Override
    public void onResume()
    {
        getInfo();
        super.onResume();
    }
    /**
     * Single listener that switches on the clicked view's id; most cases start another activity
     * and then apply the same open animation pair to the host activity.
     */
    private View.OnClickListener click=new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final  int id=v.getId();


            switch(id)
            {
                case R.id.home_price:
                    startActivity(new Intent(context,PriceActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_level:
                    // Opens the in-app web page for the level document by passing its URL under
                    // the "url" key.
                    Intent it=new Intent(context,Web.class);
                    Bundle params=new Bundle();
                    params.putString("url",App.getServer()+"/doc/level.jsp");
                    it.putExtras(params);
                    context.startActivity(it);
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_role:
                    startActivity(new Intent(context,RoleActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;

                case R.id.home_head:
                    setHead();
                    break;
                // The file text and its surrounding layout open the same screen.
                case R.id.home_file:
                case R.id.file:
                    startActivity(new Intent(context,FileActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                // Contact and service both open the help screen with page set to "contact".
                case R.id.home_contact:
                case R.id.home_service:
                    Intent it2=new Intent(context,HelpActivity.class);
                    Bundle params2=new Bundle();
                    params2.putString("page","contact");
                    it2.putExtras(params2);
                    context.startActivity(it2);
                    getActivity().overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.btn_set:
                    startActivity(new Intent(context,SetActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.btn_notice:
                    startActivity(new Intent(context,NoticeListActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.btn_apply:
                    startActivity(new Intent(context,ApplyActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;

                case R.id.home_log:
                    startActivity(new Intent(context,LogActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.title_refresh:
                    startActivity(new Intent(context,SettingsActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_like:
                    startActivity(new Intent(context,LikerActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_visitor:
                    startActivity(new Intent(context,VisitorActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_black:
                    startActivity(new Intent(context,BlackActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_gift:
                    // Clears the gift badge locally before opening the list; the next getInfo sets
                    // it again from new_gift.
                    home_gift.setNum(0,"");
                    startActivity(new Intent(context,GiftInActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_calls:
                    // Clears the missed-call badge in the same way as the gift row.
                    home_calls.setNum(0,"");
                    startActivity(new Intent(context,CallsActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_coin:
                    startActivity(new Intent(context,RecordActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_income:
                    startActivity(new Intent(context,IncomeActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                // Opened for a result with request code 9; onActivityResult acts only on 102, so
                // the refresh after returning comes from onResume.
                case R.id.home_week:
                    Intent it3=new Intent(context,WeekActivity.class);
                    Bundle params3=new Bundle();
                    it3.putExtras(params3);
                    startActivityForResult(it3,9);
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;

                // Flash decides between opening a screen and toggling the flash state, depending
                // on role.
                case R.id.home_flash:
                    Flash();
                    break;
                // changeState turns this into an "off" request when the current state is already
                // silent.
                case R.id.home_silent:
                    changeState("silent");
                    break;
                case R.id.home_invite:
                    startActivity(new Intent(context,InviteActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                // Branches on gender and role inside ClickAngel.
                case R.id.home_angel:
                    ClickAngel();
                    break;
                case R.id.home_clear:
                    startActivity(new Intent(context,ClearActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_hide:
                    startActivity(new Intent(context,HideActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_secret:
                    startActivity(new Intent(context,SecretActivity.class));
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;

                case R.id.home_score_day:
                    // Both score screens are started with an empty bundle.
                    Intent it4=new Intent(context,ScoreActivity.class);
                    Bundle params4=new Bundle();
                    it4.putExtras(params4);
                    context.startActivity(it4);
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_score_month:
                    Intent it5=new Intent(context,ScoreMonthActivity.class);
                    Bundle params5=new Bundle();
                    it5.putExtras(params5);
                    context.startActivity(it5);
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.home_set:
                    Intent it6=new Intent(context,ChatSetActivity.class);
                    Bundle params6=new Bundle();
                    it6.putExtras(params6);
                    startActivity(it6);
                    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                    case R.id.home_nick:
                        Intent it7=new Intent(context, UserActivity.class);
                        Bundle params7=new Bundle();
                        params7.putString("uid",uid);
                        it7.putExtras(params7);
                        context.startActivity(it7);
                        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                        break;
                case R.id.home_level_img:
                        ClickLevel();
                    break;
            }
        }
    };
    /**
     * Wraps the current avatar URL in a one-element list of Pic and opens the photo viewer in
     * "head" mode with request code 102; when it returns with a non-zero result, onActivityResult
     * refetches the profile.
     */
    public void setHead()
    {
        Intent it2=new Intent(context,PhotoViewActivity.class);
        Bundle params2=new Bundle();
        params2.putString("type","head");
        List pics=new ArrayList();
        pics.add(new Pic(head_img));
        params2.putSerializable("pics", (Serializable) pics);
        it2.putExtras(params2);
        startActivityForResult(it2,102);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    /**
     * Users with role "angel" get the flash screen; everyone else toggles the flash state through
     * changeState.
     */
    public void Flash()
    {

        if(role.equals("angel"))
        {
            startActivity(new Intent(context,FlashActivity.class));
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }else
        {
            changeState("flash");
        }
    }

    //切换状态
    public void changeState(String state)
    {
        if(state_style.equals("flash")&&state.equals("flash"))
        {
            state="un_flash";
        }
        if(state_style.equals("silent")&&state.equals("silent"))
        {
            state="un_silent";
        }

        // Loading indicator stays up until showInfo closes it after the refetch that follows a
        // successful change.
        Load.show(context);
        String stateParam="";
        String act="";
        if(state.equals("flash"))
        {
            stateParam="flash";
            act="on";
        }
        if(state.equals("un_flash"))
        {
            stateParam="flash";
            act="off";
        }
        if(state.equals("silent"))
        {
            stateParam="silent";
            act="on";
        }
        if(state.equals("un_silent"))
        {
            stateParam="silent";
            act="off";
        }
        final String stateValue=stateParam;
        final String actValue=act;

        // Screen is not updated locally; the STATE message makes the handler call getInfo, so the
        // displayed state always comes from the server.
        new Thread()
        {
            public void run()
            {
                url=App.getServer()+"home/week.state.jsp?sid="+sid+"&state="+stateValue+"&act="+actValue;
                response=myURL.get(url);
                // myURL.get returns the literal "error" on failure, which is reported through
                // message -1.
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(STATE);
            }
        }.start();
    }



    /**
     * A result code of 0 (RESULT_CANCELED) is ignored; only a result from the photo viewer (102)
     * triggers a refetch.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent it)
    {
        super.onActivityResult(requestCode,resultCode,it);
        if(resultCode == 0)return;

        if(requestCode==102)
        {
            getInfo();
        }

    }
    /**
     * Does nothing without a session id. Otherwise it fetches the profile off the main thread, and
     * the GET message makes the handler run showInfo on the main thread.
     */
    public void getInfo()
    {
        if(sid==null) return;
        new Thread()
        {
            public void run()
            {
                url=App.getServer()+"home/info.jsp?sid="+sid;
                response_info=myURL.get(url);
                // Logs the page path without the sid query parameter.
                Log.e("-", "url:--" + App.getServer()+"home/info.jsp");
                if(response_info.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(GET);
            }
        }.start();
    }
    /**
     * Parses response_info and writes every field to the UI, caching role, gender, state_style and
     * image URLs for the click handlers. Keys are read in order, so a missing key throws
     * JSONException partway through: a toast shows the error and later fields keep their old
     * values. Other exceptions are dropped without any message.
     */
    public void showInfo()
    {
        // Stopping the pull-to-refresh spinner and the loading dialog first means neither is left
        // showing if parsing fails.
        if(refresh!=null) refresh.setRefreshing(false);
        try{
            Load.close();
            JSONObject data=new JSONObject(response_info);
            head_img=data.getString("head2");
            String head_state=data.getString("head_state");
            String nick=data.getString("nick");
            String say=data.getString("say");
            // The signature arrives URL-encoded and is decoded as UTF-8 before display.
            say= URLDecoder.decode(say,"UTF-8");
            String sum=data.getString("sum");
            String income=data.getString("income");
            int new_call=data.getInt("new_call");
            int visitorNum=data.getInt("visitorNum");
            int newGift=data.getInt("new_gift");
            int likeNum=data.getInt("likeNum");
            state_style=data.getString("state_style");
            state_text=data.getString("state_text");
            role=data.getString("role");

            level_img=data.getString("level_img");
            // Uid label comes from the cookie read in onCreateView, not from the response.
            String uidLabel="ID:"+uid;
            gender=data.getString("gender");

            String price_voice=data.getString("price_voice");

            String inviteText=data.getString("invite_text");
            String red=data.getString("red");
            String setText=data.getString("set_text");
            String applyText=data.getString("apply_text");
            // An empty label from the server hides the button; otherwise the button is shown with
            // that text.
            if(setText.equals("")){btn_set.setVisibility(View.GONE);}else{btn_set.setVisibility(View.VISIBLE);btn_set.setText(setText);};
            if(applyText.equals("")){btn_apply.setVisibility(View.GONE);}else{btn_apply.setVisibility(View.VISIBLE);btn_apply.setText(applyText);};
            // Writes the latest role, gender and image URLs back to User cookies.
            user.setCookie("gender",gender);
            user.setCookie("role",role);
            user.setCookie("head_img",head_img);
            user.setCookie("level_img",level_img);

            // Reloads only when the URL changed since the last render, so repeated resumes do not
            // reload the same image. Glide must be called on the main thread, which the handler
            // provides.
            if(!head_img_static.equals(head_img))//需要刷新图片
            {
                if (Util.isOnMainThread()) Glide.with(context.getApplicationContext()).load(head_img).placeholder(R.drawable.empty).into(home_head);
            }
            if(!level_img_static.equals(level_img))//需要刷新图片
            {
                if (Util.isOnMainThread()) Glide.with(context.getApplicationContext()).load(level_img).into(home_level_img);
            }

            // Stored after the comparison so that the next call compares against this render's
            // URLs.
            head_img_static=head_img;//记录备用
            level_img_static=level_img;

            home_nick.setText(nick);
            home_uid.setText(uidLabel);
            home_say.setText(say);
            // Colour starts as grey; "free" turns it green and "flash" turns it red, and every
            // other state stays grey.
            int color=getActivity().getResources().getColor(R.color.grey);
            if(state_style.equals("free"))
            {
                color=getActivity().getResources().getColor(R.color.green);
            }else if(state_style.equals("flash"))
            {
                color=getActivity().getResources().getColor(R.color.red);
            }
            // Silent row's title shows the action a click will perform, based on whether silent
            // mode is currently on.
            if(state_style.equals("silent")){
                home_silent.setTitle("取消免打扰");
            }else{
                home_silent.setTitle("免打扰");
            }
            home_state.setText(state_text);
            home_state.setTextColor(color);
            // head_state "ok" hides the avatar label; "no", "audit"/"audit2" and "fail" each show
            // a different label, with red text for "fail". Any other value leaves the label as it
            // was.
            if(head_state.equals("ok"))
            {
                home_head_state.setVisibility(View.GONE);
            }
            if(head_state.equals("no"))
            {
                home_head_state.setVisibility(View.VISIBLE);
                home_head_state.setText("点击上传");
                home_head_state.setTextColor(Color.BLACK);
            }
            if(head_state.equals("audit")||head_state.equals("audit2"))
            {
                home_head_state.setVisibility(View.VISIBLE);
                home_head_state.setText("审核中");
                home_head_state.setTextColor(Color.BLACK);
            }
            if(head_state.equals("fail"))
            {
                home_head_state.setVisibility(View.VISIBLE);
                home_head_state.setText("审核失败");
                home_head_state.setTextColor(Color.RED);
            }
            home_coin.setText(sum);
            home_income.setText(income);
            // New calls and new gifts are shown as red badge counts.
            home_calls.setNum(new_call,"red");
            home_gift.setNum(newGift,"red");//新礼物
            // c_grade_div is shown only for role "angel".
            if(role.equals("angel"))
            {
                c_grade_div.setVisibility(View.VISIBLE);
            }else
            {
                c_grade_div.setVisibility(View.GONE);
            }

            // Local variable shadows the field; the server value decides the badge here and
            // overrides the one set from the cookie.
            String svip=data.getString("svip");
            if(svip.equals("yes")){
                svip_div.setVisibility(View.VISIBLE);
            }else{
                svip_div.setVisibility(View.GONE);
            }


            home_invite.setText(inviteText);

            String score_day=data.getString("score_day");
            String score_month=data.getString("score_month");

            String score_day_text=data.getString("score_day_text");
            String score_month_text=data.getString("score_month_text");
             String level_num=data.getString("level_num");
             String level_text=data.getString("level_text");
             String price_num=data.getString("price_num");
             String price_text=data.getString("price_text");


             // Level, price and score values are passed as strings with the "grey" style, and
             // their texts go on the rows.
             home_level.setNum(level_num,"grey");
            home_price.setNum(price_num,"grey");

            home_score_day.setNum(score_day,"grey");
             home_score_month.setNum(score_month,"grey");
            home_score_day.setText(score_day_text);
            home_score_month.setText(score_month_text);
            home_level.setText(level_text);
            home_price.setText(price_text);

        } catch (JSONException e)
        {
            MyToast.show(context,e.toString()+"------------");
        }catch (Exception e)
        {
        }
    }
    /**
     * Shows the settings button no matter what set_text was; the next showInfo hides it again if
     * set_text is empty.
     */
    public void showSetBtn()
    {
        btn_set.setVisibility(View.VISIBLE);
    }

    /**
     * Role "angel" gets the angel level document; every other role, including the empty default
     * before the first fetch, gets the user document.
     */
    public void ClickLevel()
    {
        Intent it=new Intent(context,Web.class);
        Bundle params=new Bundle();
        if(role.equals("angel")){
            params.putString("url",App.getServer()+"/doc/level.angel.jsp");
        }else{
            params.putString("url",App.getServer()+"/doc/level.user.jsp");
        }

        it.putExtras(params);
        context.startActivity(it);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    /**
     * "boy" goes through the server check in Angel. Any other gender, including the empty default
     * before the first fetch, opens help when the role is "angel" and the apply screen otherwise.
     */
    public void ClickAngel()
    {
        if(gender.equals("boy"))//男生
        {
            Angel();
        }else//女生的操作
        {
            if(role.equals("angel"))
            {
                startActivity(new Intent(context,HelpActivity.class));
            }else
            {
                startActivity(new Intent(context,ApplyActivity.class));
            }
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
    }
    /**
     * Checks eligibility by uid on a worker thread and passes the reply to Angel2 through the
     * ANGEL message.
     */
    public void Angel()
    {
        Load.show(context);
        new Thread()
        {
            public void run()
            {
                url=App.getServer()+"angel/check.jsp?uid="+uid;
                response=myURL.get(url);
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(ANGEL);
            }
        }.start();
    }
    /**
     * Opens the apply screen only when the reply has angel equal to "yes"; otherwise it shows the
     * decoded text in a message dialog. "text" is read before "angel", so a reply without "text"
     * leaves status empty and falls through to the dialog with empty text.
     */
    public void Angel2()
    {
        // Returns without action when no context was ever set.
        if(context==null) return;
        Load.close();
        String status="";
        String responseText="";
        try{
            JSONObject data=new JSONObject(response);
            String text=data.getString("text");
            responseText=URLDecoder.decode(text,"UTF-8");
            status=data.getString("angel");
        }catch (JSONException | UnsupportedEncodingException e){}
        if(status.equals("yes"))
        {
            startActivity(new Intent(context,ApplyActivity.class));
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }else
        {

            // Dialog has a single confirm button; its title and button labels are fixed strings.
            MsgDialog dialog=new MsgDialog(context,"温馨提示",responseText,"","确定");
            dialog.listener=new MsgDialog.MsgDialogListener()
            {
                public void Select(String action)
                {
                    if(action.equals("ok"))
                    {

                    }
                }
            };
            dialog.show();
        }
    }

    /**
     * Handler is created with the fragment on the main thread, so handleMessage runs there and can
     * touch widgets that the worker threads must not touch.
     */
    Handler handler=new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case -1:
                    // User.NetError handles the report for a failed request, whichever thread sent
                    // it.
                    user.NetError();
                    break;
                case GET:
                    showInfo();
                    break;
                // A successful state change is followed by a full profile refetch rather than a
                // local update.
                case STATE:
                    getInfo();
                    break;
                case ANGEL:
                    Angel2();
                    break;
            }
        }
    };


}
