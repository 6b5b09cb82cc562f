/*
 * Hosts the app's main tabbed screen. It picks a starting tab from the launch intent's "id" or
 * "page" extras, then switches tab fragments in the R.id.content container by hiding the others
 * and adding or showing the chosen one. On creation, check() reads cached startup data and may
 * lead to a certification prompt, an update check or a settings check. The network calls run on
 * worker threads and hand the shared response string back through the handler to Angel2() or
 * Set2(). While started, the activity takes JSON strings from EventBus that drive forced logout,
 * the letter badge, notices, dialogs and the floating call window. Back presses end in either a
 * full exit or a background exit.
 */
package com.brilatra;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.chat.ChatBill;
import com.chat.ChatService;
import com.chat.Ping;
import com.dialog.AddDialog;
import com.dialog.MsgDialog;
import com.dialog.MyDialog;
import com.dialog.NickDialog;
import com.dialog.Pop;
import com.calnozo.DeviceReceiver;
import com.calnozo.Mqtt;
import com.calnozo.MqttLog;
import com.like.im.ServiceUtils;
import com.ralvatia.MsgNotice;
import com.my.Load;
import com.renmetix.Power;
import com.renmetix.SetURL;
import com.almefen.MyPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.Action;
import tools.App;
import tools.Cookie;
import tools.DownloadBar;
import tools.FloatWindow;
import tools.Invite;
import tools.LoginPhone;
import tools.MyToast;
import tools.Refresh;
import tools.Say;
import tools.Tab;
import tools.Update;
import tools.User;
import tools.myURL;

public class MainTabs extends FragmentActivity {
    /**
     * Set in onCreate to the newest instance, so Login_Other2 can finish it as well as the
     * instance whose callback runs.
     */
    public static MainTabs MainTabs_2;
    /**
     * Tab id last applied by setTab. getMessage shows title notices on the hall fragment only when
     * this equals R.id.main_hall.
     */
    public static int page_id;

    Context context;
    User user;
    /**
     * Shared between the worker threads in Set() and Angel(), which write it, and Set2() and
     * Angel2(), which parse it on the main thread after the handler message arrives. check() also
     * fills it from cached data.
     */
    String response = "";
    String state = "";
    String angel = "";
    String update = "";
    String role = "";
    String sid = "";
    /**
     * Whole-second timestamp of the previous back press, used by onKeyDown for the
     * press-twice-to-exit rule. It starts at 0, so the first press only shows the hint.
     */
    long second = 0;
    Toast toast = null;

    String url = "";

    /**
     * 上次切换页面的时间
     */
    public long t_hall = 0;
    /*+++ 私信角标 +++*/
    TextView main_letter_num;

    /**
     * Each tab fragment is created on its first selection and is afterwards only hidden or shown,
     * so it keeps its state for the life of the activity.
     */
    private HomeFragment home_fragment;//小窝

    private LettersFragment letters_fragment;//私信

    private TopFragment top_fragment;

    private HallFragment hall_fragment;//首页

    private FeedFragment feed_fragment;//广场

    private FreshFragment fresh_fragment;//新人

    private TalkFragment talk_fragment;//说说

    private TalkFragmentMy talk_fragment_my;//我的说说

    /**
     * 悬浮球位置
     */
    public static int x = 2200;
    /**
     * These static defaults are overwritten in onCreate with the display width minus 81dp and
     * 47dp.
     */
    public static int y = 200;

    /*+++ 悬浮球 */
    FloatWindow floatWindow;

    /**
     * Read once in onCreate. The value "0" marks a guest, matching the UID that Login_Other writes
     * and the value IFLogin tests.
     */
    String uid = "";

    /**
     * Created during activity construction, so it binds to the main thread's looper. ANGEL runs
     * Angel2 and SET runs Set2. The -1 sent on a network error matches neither case, so nothing
     * happens.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ANGEL:
                    Angel2();
                    break;
                case SET:
                    Set2();
                    break;
            }
        }
    };

    /**
     * msg.what codes that the worker threads in Angel() and Set() post to the handler.
     */
    static final int ANGEL = 1;
    static final int SET = 2;

    ClipboardManager clipboardManager;

    Tab tab;

    String from = "";
    String to = "";
    /**
     * Hall sub-page now shown: "hall", "top" or "fresh". onClick passes it to setHall as the page
     * being left.
     */
    public String cur = "hall";

    /**
     * Created in onCreate. onStart calls Time() on it each time the activity starts.
     */
    public static DownloadBar downloadBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first so that other code reaching MainTabs_2 during the rest of setup finds
        // this instance.
        MainTabs_2 = this;
        setContentView(R.layout.main_tabs);
        context = this;
        Act.getInstance(this).init();

        main_letter_num = (TextView)this.findViewById(R.id.main_letter_num);

        user = new User(context);
        // The FID is set before the SID and UID are read, and those two values are then kept in
        // fields for Set, AngelClose and onResume.
        user.setFID();
        sid = user.getSID2();
        uid = user.getUID2();

        // Runs before the tab is built. When a certification or update prompt is pending, it sets
        // Tab.SHOW to false.
        check();

        tab = new Tab(context);

        Intent intent = ((Activity) context).getIntent();
        Bundle bundle = intent.getExtras();
        // A missing or zero "id" falls back to the hall tab, and a known "page" value overrides
        // it. For example, id=R.id.main_feed with page="letter" opens the letter tab, while an
        // unknown page keeps the id.
        int id = bundle==null?0:bundle.getInt("id");
        if (id==0) id = R.id.main_hall;
        String page = bundle==null?null:bundle.getString("page");
        if (page!=null){
            if (page.equals("feed")) id =R.id.main_feed;
            if (page.equals("letter")) id =R.id.main_letter;
            if (page.equals("talk")) id =R.id.main_talk;
            if (page.equals("hall")) id =R.id.main_hall;
            if (page.equals("home")) id =R.id.main_home;
        }

        // t_hall is still 0 here, so the 500 ms throttle in setTab always lets this first call
        // through.
        setTab(id);

        // On API 24 and later, this installs a VM policy built with no detections or penalties,
        // which replaces whatever VM policy was active before.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        /**悬浮球默认位置 右上角*/
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Example: on a 1080 px wide display with density 3, x = 1080 - 243 = 837 and y = 141.
        x = windowManager.getDefaultDisplay().getWidth()-dip2px(81);
        y = dip2px(47);

        /**下载条*/
        downloadBar = new DownloadBar(context);

        /**网络广播*/
        IntentFilter intentFilter = new IntentFilter();
        // DeviceReceiver gets connectivity changes and ACTION_CLOSE_SYSTEM_DIALOGS broadcasts for
        // as long as it stays registered.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(new DeviceReceiver(), intentFilter);
    }

    /*** dp 转 px*/
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 81dp at density
        // 2.75 gives 222.75 + 0.5 = 223.25, which becomes 223.
        return (int) (dpValue * scale + 0.5f);
    }

    /**显示设置按钮*/
    public void showSetBtn(){
        // The home fragment exists only after the home tab has been opened once; before that, the
        // call does nothing.
        if (home_fragment!=null){
            home_fragment.showSetBtn();
        }
    }

    /**
     * Used when an Mqtt check_mqtt message carries a foreign key. It clears the session at once,
     * then shows a dialog whose "ok" leads to Login_Other2, which clears it again and opens the
     * login screen.
     */
    public void Login_Other(){
        App.setUID("0");
        App.setSID("0");
        user.setCookie("sid",null);
        user.setCookie("uid",null);
        user.setCookie("role",null);
        user.setCookie("gender",null);
        // Services and Mqtt are stopped in the completion callback of the last cookie write, after
        // the session cookies have been cleared.
        user.setCookie("new_letter", null, new Cookie.CookieListener() {
            @Override
            public void complete() {
                /**关闭所有服务*/
                ServiceUtils.getInstance(context).ForceStopAllService();
                Mqtt.getInstance(context).close();
            }
        });

        MyDialog.MyDialogListener myDialogListener = new MyDialog.MyDialogListener() {
            @Override
            public void Select(String index) {
                if (index.equals("ok")){
                    Login_Other2();
                }
            }
        };

        MyDialog dialog = new MyDialog(context, "账号登录", "您的账号在其他手机登录了", "", "确定");
        dialog.setBackAble(false);
        dialog.setTouch(false);
        dialog.listener = myDialogListener;
        dialog.show();
    }

    /**
     * Repeats the reset, so the session is cleared even if the first pass was interrupted. Only
     * after the last cookie write completes does it open LoginActivity and finish both this
     * activity and MainTabs_2.
     */
    public void Login_Other2() {

        App.setUID("0");
        App.setSID("0");
        user.setCookie("sid",null);
        user.setCookie("uid",null);
        user.setCookie("role",null);
        user.setCookie("gender",null);
        user.setCookie("new_letter",null, new Cookie.CookieListener() {
            @Override
            public void complete() {
                /**关闭所有服务*/
                ServiceUtils.getInstance(context).ForceStopAllService();
                Mqtt.getInstance(context).close();

                Intent newIntent = new Intent(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                newIntent.putExtras(bundle);
                context.startActivity(newIntent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                /**关闭主界面
                 */
                finish();
                if (MainTabs_2!=null){
                    MainTabs_2.finish();
                }

            }
        });

    }

    //入口判断
    public boolean IFLogin() {

        // With no context it reports true and shows no login UI.
        if (context==null){
            return true;
        }

        // A guest UID of "0" opens the phone login and returns false, so callers such as onClick
        // skip the guarded action.
        if (user.getUID2().equals("0")) {
            LoginPhone loginPhone = LoginPhone.getInstance(context);
            loginPhone.show();
            return false;
        }

        return true;
    }

    /**
     * Reads cached startup data. A null result returns quietly, while "error" shows a toast and
     * skips all prompts.
     */
    public void check(){

        String str = user.Request("data");

        if (str==null){
            return;
        }

        response = str;
        if (response.equals("error")) {
            user.Toast("网络连接错误");
            return;
        }

        try {
            JSONObject N = new JSONObject(response);
            state = N.getString("state");
            angel = N.getString("angel");
            update = N.getString("update");
            String ping = N.getString("ping");

            if (ping==null){
                ping = "";
            }

            if (ping.length()>10)
                Ping.getInstance(context).check(ping);

        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }

        // Priority is the certification prompt first, then the update check, then the settings
        // check. Exactly one of the three runs.
        if (angel.equals("yes")) {
            Angel();
            Tab.SHOW = false;
        } else {
            /**更新之后再设置*/
            if (update.equals("yes")) {
                Update();
                Tab.SHOW = false;
            } else {
                Set();
            }
        }

    }

    public void Set() {
        // Guests, and users whose role is null, empty or "user", are skipped. Any other role
        // queries the SetURL endpoint with "&act=check".
        if (uid.equals("0")) {
            return;
        }
        String role = user.getCookie("role");
        if (role==null) role = "user";
        if (role.equals("")) role = "user";
        if (role.equals("user")) return;
        SetURL setURL = new SetURL(context);
        String add = "&act=check";
        String url = setURL.getURL() + add;
        Log.e("--", url);
        // Network work runs off the main thread. The result goes into the shared response field,
        // and the SET message makes Set2 parse it on the main thread.
        new Thread() {
            public void run() {
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(SET);
            }
        }.start();
    }

    /**
     * Expects the keys "set" and "text". If either is missing it returns with no prompt. "no" asks
     * the user to open settings, and any other value goes on to the battery-optimisation check.
     */
    public void Set2() {
        String set = "";
        String text = "";

        try {
            JSONObject N = new JSONObject(response);
            set = N.getString("set");
            text = N.getString("text");
        } catch (JSONException e) {
            return;
        }

        if (set.equals("no")) {
            AskSet(text);
        } else {
            /**提示电池优化*/
            Power.getInstance(context).check();
        }

    }

    /*+++ 提示去设置 */
    public void AskSet(String text) {

        // Only the "ok" choice opens SetActivity. Any other choice just closes the dialog.
        MsgDialog.MsgDialogListener myDialogListener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String index) {
                if (index.equals("ok")) {

                    Intent newIntent = new Intent(context, SetActivity.class);
                    Bundle bundle = new Bundle();
                    newIntent.putExtras(bundle);
                    context.startActivity(newIntent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                }
            }
        };

        MsgDialog msgDialog = new MsgDialog(context, "提示", text, "", "", "去设置");
        msgDialog.setTouch(false);
        msgDialog.listener = myDialogListener;
        msgDialog.show();
    }

    /*+++ 2 检查更新 +++*/
    public void Update() {
        Update m = new Update(context);
        m.Get();
    }

    /*+++ 3 认证专区 +++*/
    public void Angel() {
        // Fetches the certification notice from the server's angel/get.jsp, then hands off to
        // Angel2 through the ANGEL message.
        String url = App.getServer() + "angel/get.jsp";

        new Thread() {
            public void run() {
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(ANGEL);
            }
        }.start();
    }

    /**
     * Parses the title and URL-decoded content, so "a+b%21" becomes "a b!". If parsing fails, the
     * dialog still shows with the parts read so far, or with empty text. Every choice sets
     * Tab.SHOW back to true.
     */
    public void Angel2(){
        if (context==null){
            return;
        }
        String title = "";
        String content = "";
        try {
            JSONObject N = new JSONObject(response);
            title = N.getString("title");
            content = N.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        }catch (JSONException | UnsupportedEncodingException e){
        }

        MsgDialog msgDialog = new MsgDialog(context, title, content, "不再提示", "取消", "立即认证");
        msgDialog.setTouch(false);
        msgDialog.setBackAble(false);

        MsgDialog.MsgDialogListener listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String str) {
                if (str.equals("ok")) {
                    Tab.SHOW = true;
                    startActivity(new Intent(context, ApplyActivity.class));
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if (str.equals("cancel")) {
                    Tab.SHOW = true;
                }
                // The "other" choice asks, through AngelClose, for confirmation before turning the
                // prompt off for good.
                if (str.equals("other")) {
                    Tab.SHOW = true;
                    /*不再提示*/
                    AngelClose();
                }
            }
        };
        msgDialog.listener = listener;
        msgDialog.show();
    }

    /**
     * Full exit: stops all services and Mqtt, clears Glide memory, then finishes every activity.
     * Keep() does the same except that it leaves services and Mqtt running.
     */
    public void Exit(){
        /**关闭所有服务*/
        ServiceUtils.getInstance(context).ForceStopAllService();
        Mqtt.getInstance(context).close();
        /**清理 Glide 内存*/
        Glide.get(context).clearMemory();
        /**直接退出*/
        finish();
        /**清理所有activity*/
        App.getInstance().closeAllActivity();
    }

    public void Keep(){
        /**清理 Glide 内存*/
        Glide.get(context).clearMemory();
        /**直接退出*/
        finish();
        /**清理所有activity*/
        App.getInstance().closeAllActivity();
    }

    /**
     * Offers both ways out. "cancel" runs Exit, and "ok" runs Keep so services stay up.
     */
    public void Back_Angel(){
        Context vContext = this;
        MyDialog.MyDialogListener myDialogListener = new MyDialog.MyDialogListener() {
            @Override
            public void Select(String str) {
                if (str.equals("cancel")){
                    Exit();
                }
                if (str.equals("ok")){
                    Keep();
                }
            }
        };

        MyDialog dialog = new MyDialog(vContext, "退出程序","退出程序 会收不到电话\r\n后台运行 可以收到电话","退出程序",
                "后台运行");
        dialog.listener = myDialogListener;
        dialog.show();
    }

    /**
     * During a chat, the task moves to the background without finishing. Otherwise the "angel"
     * role keeps services running through Keep, and every other role, including a missing one,
     * does a full Exit.
     */
    public void Back(){

        if (ChatService.state.equals("chat")) {
            MyToast.show(context,"正在聊天");
            moveTaskToBack(false);
            return;
        }

        /**通用用户 直接退出*/
        String role = user.getCookie("role");
        if (role == null) {
            role = "user";
        }

        if (role.equals("angel")) { //角色为天使的情况
            /**后台运行*/
            Keep();
        } else {
            Exit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores the auto-repeat events produced while the key is held down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            /*+++ 两秒内再按一次返回键退出 +++*/
            long x = System.currentTimeMillis() / 1000;
            long y = x - second;
            second = x;
            if (y <= 2) {
                MyToast.close();
                Back();
            } else {
                MyToast.show(context,"再点一次 退出程序");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides from, then adds to if it was never added, or shows it if it was.
     */
    public void switchContent(Fragment from, Fragment to){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (!to.isAdded()) {    // 先判断是否被add过
            transaction.hide(from).add(R.id.content, to).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
        } else {
            transaction.hide(from).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
        }

        hall_fragment.InitSegment();
    }

    // 这个方法用来显示Fragment
    public void setFragment(String index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragments();//隐藏碎片，避免重复显示

        if (index.equals("TopFragment")) {
            if (top_fragment == null) {
                top_fragment = new TopFragment();
                transaction.add(R.id.content, top_fragment);
            } else {
                transaction.show(top_fragment);
            }
            top_fragment.InitSegment();
        }

        if (index.equals("HallFragment")) {
            if (hall_fragment == null) {
                hall_fragment = new HallFragment();
                transaction.add(R.id.content, hall_fragment);
            } else {
                transaction.show(hall_fragment);
            }
            hall_fragment.InitSegment();
        }

        if (index.equals("TalkFragment")) {
            if (talk_fragment == null) {
                talk_fragment = new TalkFragment();
                transaction.add(R.id.content, talk_fragment);
            } else {
                transaction.show(talk_fragment);
            }
        }

        if (index.equals("TalkFragmentMy")) {
            if (talk_fragment_my == null) {
                talk_fragment_my = new TalkFragmentMy();
                transaction.add(R.id.content, talk_fragment_my);
            } else {
                transaction.show(talk_fragment_my);
            }
        }

        transaction.commitAllowingStateLoss();
    }

    /*+++ 首页+ +++*/
    public void setHall(String index,String cur) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        /*+++ Glide 清理 +++*/
        Glide.get(this).clearMemory();

        // Example: with t_hall at 1000 ms, a call at 1400 ms is ignored and a call at 1600 ms goes
        // ahead. this.cur changes only on calls that go ahead.
        if (System.currentTimeMillis() - t_hall > 500) { //防止快速重复切换
            t_hall = System.currentTimeMillis();

            this.cur = cur;

            HallFragment hall = null;
            if (index.equals("hall")) hall = hall_fragment;
            TopFragment top = null;
            if (index.equals("top")) top = top_fragment;
            FreshFragment fresh = null;
            if (index.equals("fresh")) fresh = fresh_fragment;
            // Hides the fresh fragment when leaving "fresh", the top fragment when leaving "top",
            // and otherwise the hall fragment.
            transaction.hide(fresh!=null?fresh:top!=null?top:hall);

            hideFragments();//隐藏碎片，避免重复显示

            if (cur.equals("hall")){
                if (hall_fragment == null) {
                    hall_fragment = new HallFragment();
                    transaction.add(R.id.content, hall_fragment);
                } else {
                    transaction.show(hall_fragment);
                }
                hall_fragment.InitSegment();
            }

            if (cur.equals("top")){
                if (top_fragment == null) {
                    top_fragment = new TopFragment();
                    transaction.add(R.id.content, top_fragment);
                } else {
                    transaction.show(top_fragment);
                }
                top_fragment.InitSegment();
            }

            if (cur.equals("fresh")){
                if (fresh_fragment == null) {
                    fresh_fragment = new FreshFragment();
                    transaction.add(R.id.content, fresh_fragment);
                } else {
                    transaction.show(fresh_fragment);
                }
                fresh_fragment.InitSegment();
            }

            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shares the 500 ms t_hall throttle with setHall, so a tab tap within 500 ms of a hall
     * sub-page switch is ignored. tab.showTab gets 0 for hall, 1 for feed, 2 for talk, 3 for
     * letter and 4 for home.
     */
    public void setTab(int id){

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (System.currentTimeMillis() - t_hall > 500) { //防止快速重复切换

            t_hall = System.currentTimeMillis();
            page_id = id;

            hideFragments();//隐藏碎片，避免重复显示 是为了 先隐藏其他界面
            switch (id) {
                case R.id.main_feed:
                    tab.showTab(1);
                    if (feed_fragment == null) {
                        feed_fragment = new FeedFragment();
                        transaction.add(R.id.content, feed_fragment);
                    } else {
                        transaction.show(feed_fragment);
                    }
                    break;
                case R.id.main_hall:
                    tab.showTab(0);
                    // Hall and talk go through setFragment, which commits its own transaction, so
                    // for those tabs the outer transaction commits with nothing queued.
                    setFragment("HallFragment");

                    break;
                case R.id.main_letter:
                    if (letters_fragment == null) {
                        letters_fragment = new LettersFragment();
                        transaction.add(R.id.content, letters_fragment);
                    } else {
                        transaction.show(letters_fragment);
                        // The letter list refreshes only when an existing fragment is shown again;
                        // a newly created one loads on its own.
                        letters_fragment.Refresh();
                    }
                    tab.showTab(3);
                    break;
                case R.id.main_talk:
                    setFragment("TalkFragment");
                    tab.showTab(2);
                    break;
                case R.id.main_home:
                    if (home_fragment == null) {
                        home_fragment = new HomeFragment();
                        transaction.add(R.id.content, home_fragment);
                    } else {
                        transaction.show(home_fragment);
                    }
                    tab.showTab(4);
                    break;
            }

            // Any exception from the commit is caught and dropped, so a failed switch leaves the
            // screen as it was with no error shown.
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e){}
        }
    }

    /**
     * Hides every fragment created so far and commits in its own transaction, separate from the
     * caller's.
     */
    private void hideFragments() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (hall_fragment != null) {
            transaction.hide(hall_fragment);
        }
        if (fresh_fragment != null) {
            transaction.hide(fresh_fragment);
        }
        if (feed_fragment != null) {
            transaction.hide(feed_fragment);
        }
        if (top_fragment != null) {
            transaction.hide(top_fragment);
        }
        if (letters_fragment != null) {
            transaction.hide(letters_fragment);
        }
        if (home_fragment != null) {
            transaction.hide(home_fragment);
        }
        if (talk_fragment != null) {
            transaction.hide(talk_fragment);
        }
        if (talk_fragment_my != null) {
            transaction.hide(talk_fragment_my);
        }
        transaction.commitAllowingStateLoss();

    }

    /**
     * Refresh.Check() runs on every click, before the switch. Feed, hall and talk open freely;
     * letter and home need a login. The add button needs a login and then a bound phone.
     */
    public void onClick(View v) {

        Refresh.getInstance(context).Check();

        switch (v.getId()) {
            case R.id.hall:
                setHall(cur, "hall");
                break;
            case R.id.top:
                setHall(cur, "top");
                break;
            case R.id.main_feed:
            case R.id.main_hall:
            case R.id.main_talk:
                setTab(v.getId());
                break;
            case R.id.main_letter:
            case R.id.main_home:
                if (IFLogin()) setTab(v.getId());
                break;

            case R.id.main_add:

                String role = user.getCookie("role");
                if (!IFLogin()) return;

                String phone = user.getCookie("phone");
                // A missing "phone" cookie counts as "no", so the user is sent to bind a phone
                // before posting.
                if (phone == null) phone = "no";
                if (phone.equals("no")) {
                    AskPhone();
                } else {
                    AddDialog addDialog = new AddDialog(context);
                    addDialog.show();
                }

                break;
        }
    }

    /**
     * The "ok" choice opens RegistPhoneActivity with act=phone. Cancelling leaves things as they
     * are.
     */
    public void AskPhone(){

        MsgDialog.MsgDialogListener msgDialogListener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String index) {
                if (index.equals("ok")) {

                    Intent newIntent = new Intent(context, RegistPhoneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("act", "phone");
                    newIntent.putExtras(bundle);
                    context.startActivity(newIntent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                }
            }
        };

        MsgDialog msgDialog = new MsgDialog(context, "温馨提示", "绑定手机号后才能发动态", "取消", "绑定手机号");
        msgDialog.listener = msgDialogListener;
        msgDialog.show();
    }

    /*+++ 4 聊客认证不再提示 +++*/
    public void AngelClose() {
        if (context==null){
            return;
        }
        if (sid.equals("0")) {
            return;
        }

        MsgDialog.MsgDialogListener myDialogListener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String index) {
                if (index.equals("ok")) {
                    new Thread() {
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            params.put("sid", sid);
                            params.put("colum", "role");
                            params.put("content", "user");
                            String url = App.getServer() + "file/update.one.jsp";
                            myURL.post(url, params);
                        }
                    }.start();
                }
            }
        };

        MsgDialog msgDialog = new MsgDialog(context, "", "确定聊客认证不再提示吗？", "", "取消", "确定");
        msgDialog.listener = myDialogListener;
        msgDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops MyPlayer playback and frees Glide's memory cache whenever the screen leaves the
        // foreground.
        MyPlayer.getInstance(MainTabs.this).Stop();

        {
            //**Glide 清理**//*
            Glide.get(this).clearMemory();
        }

    }

    /*+++ 消息 分类 +++*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String msg) {

        if (msg.length()<20){
            return;
        }

        if (floatWindow==null) {
            floatWindow = new FloatWindow(context);
        }else {
            floatWindow.setPos();
        }

        try {
            JSONObject info = new JSONObject(msg);

            String type = info.getString("type"); /*+++ 消息类型 +++*/

            //**踢人业务**/*
            if (type.equals("check_mqtt")){
                // The expected key is the user's aid followed by the package name, for example
                // "a1" + "com.x" = "a1com.x". Any other key_mqtt forces Login_Other.
                String key = user.getAid()+context.getPackageName();
                String key_mqtt = info.getString("key_mqtt");
                if (!key_mqtt.equals(key)){
                    //提示日志
                    MqttLog.getInstance(context).log2("login_other: key_mqtt:"+key_mqtt+" key:"+key);
                    Login_Other();
                    Log.e("--","--key:"+key+"  key_mqtt:"+key_mqtt);
                }
            }

            /*+++ 私信 角标 +++*/
            if (type.equals("new_letter")){
                // The badge value comes from the "new_letter" cookie, not from the message. Null
                // or empty becomes "0", which hides the badge, and anything above 99 shows as
                // "99"; for example, "150" displays "99".
                String new_letter = user.getCookie("new_letter");
                String new_talk   = user.getCookie("new_talk");
                if (new_letter==null)new_letter = "0";
                if (new_letter.equals("")) new_letter = "0";
                if (Integer.valueOf(new_letter)>99) new_letter = "99";
                if (new_talk==null)new_talk = "0";
                new_talk = new_talk.equals("")?"0":new_talk;
                int num_talk = Integer.valueOf(new_talk);
                if (new_letter.equals("0")){
                    main_letter_num.setVisibility(View.GONE);
                }else {
                    main_letter_num.setVisibility(View.VISIBLE);
                    main_letter_num.setText(new_letter);
                }
            }

            /*+++ 标题公告 通知 弹窗公告 +++*/

            if (type.equals("title_notice")){
                String title_notice = info.getString("title_notice");
                String action_notice = info.getString("action_notice");
                String notice_id = info.getString("notice_id");
                /*+++ 在首页时显示公告 */
                if (page_id==R.id.main_hall){
                    hall_fragment.showNotice(title_notice,action_notice,notice_id);
                }

            }

            if (type.equals("show_msg")){
                showMsg(msg);
            }

            if(type.equals("nick_dialog")){
                NickDialog nickDialog = new NickDialog(context);
                nickDialog.show();
            }

            // "second" is read for every state, so a message without it is dropped. "chat" shows
            // that text, "finish" closes the window, and "call", "ring", "recall" and "wait" show
            // fixed status labels.
            if (type.equals("float_window")){
                String state = info.getString("state");
                String second = info.getString("second");
                if (state.equals("chat")){
                    floatWindow.show(second);
                }
                if (state.equals("finish")){
                    floatWindow.close();
                }

                if (state.equals("call")){
                    floatWindow.show("正在呼叫");
                }

                if (state.equals("ring")){
                    floatWindow.show("等待接听");
                }

                if (state.equals("recall")){
                    floatWindow.show("重连中");
                }

                if (state.equals("wait")){
                    floatWindow.show("等待重连");
                }

            }


        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }

    /**
     * Sets up login, notifications, pending uploads, the service keep flag, the floating window
     * and the EventBus subscription each time the screen becomes visible. super.onStart() runs
     * last.
     */
    @Override
    public void onStart() {

        //每次进来都初始化 验证
        LoginPhone.create(context);

        MsgNotice.getInstance(context).clearCall();

        if (downloadBar!=null){
            downloadBar.Time();
        }

        /*+++ 上传聊天账单 +++*/
        ChatBill.getInstance(context).upload();

        /**日志*/
        MqttLog.getInstance(context).upload();

        ServiceUtils serviceUtils = ServiceUtils.getInstance(context);
        serviceUtils.setKeep(true);

        /*+++ 创建悬浮球 */
        if (floatWindow==null) {
            floatWindow = new FloatWindow(context);
        }else {
            floatWindow.setPos();
        }

        /*、、、 mqtt业务 、、、*/
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        /*+++ 创建悬浮球 */
        if (floatWindow==null) {
            floatWindow = new FloatWindow(context);
        }else{
            floatWindow.setPos();
        }

        Refresh.getInstance(context).Check();

        super.onStart();
    }

    /**
     * Unregisters so that no messages reach a stopped screen. The window is closed and set to
     * null, so the next onStart builds a new one.
     */
    @Override
    protected void onStop() {

        /*、、、 mqtt业务 、、、*/
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }

        /*+++ 关闭悬浮球 如果有的话 */
        if (floatWindow!=null){
            floatWindow.close();
            floatWindow = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // All cleanup runs inside one try block, so an exception skips the remaining steps without
        // being reported. Glide requests are paused only when running on the main thread.
        super.onDestroy();

        try {
            MyPlayer.getInstance(MainTabs.this).Stop();

            //**Glide 清理**//*
            Glide.get(context).clearMemory();

            Pop.getInstance(MainTabs.this);
            Pop.close();

            Load.close();
            Say.close();

            if(Util.isOnMainThread())
                Glide.with(context).pauseRequests();
        }catch (Exception e){};
    }

    /**
     * Lets only one message dialog show at a time: showMsg returns at once while it is true, and
     * only an "ok" or "cancel" choice resets it.
     */
    boolean show = false;

    public void showMsg(String msg){

        if (show) return;

        String dialog_title = "";
        String dialog_message = "";
        String dialog_cancel = "";
        String dialog_ok = "";

        try {
            JSONObject object = new JSONObject(msg);
            dialog_title = object.getString("title");
            dialog_message = object.getString("content");
            dialog_cancel = object.getString("text_cancel");
            dialog_ok = object.getString("text_ok");
            action_cancel = object.getString("action_cancel");
            action_ok = object.getString("action_ok");
        } catch (JSONException e) {
            // 缺少的字段保持为空
        }

        MsgDialog msgDialog;
        msgDialog = new MsgDialog(context,dialog_title,dialog_message,dialog_cancel,dialog_ok);

        msgDialog.setTouch(false);
        msgDialog.setBackAble(false);
        // Tab.POP is set to true as the dialog opens. Nothing in this class sets it back.
        Tab.POP = true;

        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String index) {

                Action action = new Action(context);

                // "ok" marks the news as read and then runs action_ok through Action if it is
                // non-empty. "cancel" runs only action_cancel.
                if (index.equals("ok")){
                    show = false;
                    /*+++ 阅读消息 +++*/
                    Refresh.getInstance(context).NewsRead();
                    if (!action_ok.equals("")){
                        action.Do(action_ok);
                    }
                }
                if (index.equals("cancel")){
                    show = false;
                    if (!action_cancel.equals("")){
                        action.Do(action_cancel);
                    }
                }
            }
        };

        msgDialog.show();

        // Set after show(), so a second show_msg message arriving later is dropped until a button
        // is picked.
        show = true;
    }

    /**
     * Filled by showMsg from the message's action_cancel and action_ok keys and read in its dialog
     * listener. An empty string means no action is taken.
     */
    String action_cancel = "";
    String action_ok = "";

    @Override
    public void onResume() {
        super.onResume();
        // Only when the "first" cookie exists and the user is a guest is the clipboard read for an
        // invite code.
        if (user.getCookie("first")!=null) { /*+++ 邀请码 +++*/
            if (uid.equals("0")) {//未登录游览者通用口令
                /*+++ 界面显示后再读取剪贴板 +++*/
                getWindow().getDecorView().post(() -> {
                    long now = System.currentTimeMillis()/1000;
                    // Throttles to one read per 10 seconds. For example, with t1 = 100, a resume
                    // at 105 is skipped and one at 112 goes ahead and sets t1 to 112.
                    if (now-t1<10)
                        return;
                    //1. 获取系统的剪贴板管理器
                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    if(clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip() != null){
                        ClipData cdp =  clipboardManager.getPrimaryClip();
                        // Only the first item is used, and its HTML text is taken, or its plain
                        // text when it has none. Without a clip, the previous clipdata is passed on.
                        ClipData.Item item = cdp.getItemAt(0);

                        //2. 获取剪贴板内容
                        clipdata = item.getHtmlText();
                        // coerceToText turns a URI or intent item into text, so a clip with no
                        // HTML still gives a string.
                        if (clipdata == null) clipdata = item.coerceToText(context).toString();

                    }
                    /*+++ 邀请码 +++*/
                    Invite invite = Invite.getInstance(context);
                    invite.get(clipdata);
                    t1 = now;
                });
            }
        }
    }

    /*+++ 剪贴板内容 +++*/
    String clipdata = "";

    /**防止一直解析口令 损耗性能*/
    long t1 = 0;

    public void showAngel(){

    }

}
