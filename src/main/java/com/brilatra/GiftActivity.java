/*
 * Lets the user pick a gift for one recipient and send it. On create, a worker thread asks
 * gift/nick.jsp for both nicknames and up to eight gift categories. Nick2 turns that reply into
 * radio buttons and loads the first page of gift/list.jsp for the first category. Pages are
 * appended to jsons and shown in the grid by GiftAdapter, and more pages are fetched as scrolling
 * reaches the end, guarded by the lock and next flags. Tapping a gift opens GiftDialog, whose
 * choice posts to gift/send.jsp, and an ok reply then posts a feed entry. Worker threads store
 * their reply in the shared response field and post a code to handler, which reads it on the main
 * thread.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chat.ChatService;
import com.dialog.GiftDialog;
import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyLog;
import tools.Title;
import tools.User;
import tools.myURL;

@SuppressWarnings(value={"all"})
public class GiftActivity extends MyActivity {

    Context context;

    User user;
    Title title;
    LinearLayout loading;
    TextView gift_to;

    SharedPreferences preferences;
    // Last server reply. Each worker thread writes it before posting to handler, and
    // handleMessage, Nick2 or PageLoaded reads it. Any later request overwrites it, the reply from
    // FeedAdd included.
    String response;
    // next is true when the last page came back full, so another page may exist. lock is true
    // while a page request is running or before the first page has loaded, and while it is set
    // NextCheck does nothing.
    boolean next, lock;

    String sid;
    // Every gift loaded so far for the current category, in page order. cur indexes into it, and
    // the adapter is handed this same array.
    JSONArray jsons = new JSONArray();
    JSONArray jsons2=null;
    // uid is the current user and uid2 the recipient, since send refuses to give a gift when they
    // are equal. name, pic and price hold the gift last selected, for the dialog and the feed
    // entry.
    String uid="",uid2="1",nick="",nick2="",pic="",name="",file2="",price="";
    // Pages are numbered from 1. pageSize is compared with the length of each returned page to
    // decide whether another page exists.
    int page = 1; // 请求的页数
    int pageSize = 30; // 默认每页数量
    LinearLayout gift_footer;
    View footer;
    int last = 0;
    GridView gridview;
    GiftAdapter adapter = null;
    // type is the category sent to gift/list.jsp. msg is the text chosen in GiftDialog and posted
    // with the gift.
    String type="", msg="";
    boolean pvt=false;
    // Starts as "赠送", but send replaces it with "private" or "public" from pvt before FeedAdd
    // reads it.
    String way="赠送";
    // Position in jsons of the chosen gift, or -1 for none. It is reset whenever the category
    // changes.
    int cur=-1;

    static final int GIFT=0;
    static final int SEND=1;
    static final int NICK=2;

    // 页面操作提交
    Handler handler = new Handler() {
        // Runs on the main thread, because the handler is bound to the looper of the thread that
        // created the activity. Every case first closes any Pop, so the sending popup from send is
        // removed whatever the outcome. -1 is posted when a request returns "error".
        public void handleMessage(Message msg) {
            Pop.getInstance(context).close();
            switch (msg.what) {
                case -1:
                    user.NetError();
                    hideLoading();
                    break;
                case GIFT:
                    PageLoaded();
                    hideLoading();
                    break;
                case SEND:
                    MyLog.show("gift:"+response);
                    // send.jsp may reply less (not enough coins), ok, or chat (a call is in
                    // progress). Any other reply only closes the popup.
                    if(response.equals("less")){
                        Less();
                    }
                    if(response.equals("ok")){
                        Pop.getInstance(context).show("ok","赠送成功");
                        // The feed entry is posted only after the server confirms the gift was
                        // sent.
                        FeedAdd();
                    }
                    if(response.equals("chat")){
                        Alert("通话中不能赠送礼物");
                    }
                    break;
                case NICK:
                    Nick2();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift);
        context = this;
        this.user = new User(this);
        title=(Title) findViewById(R.id.title);
        loading = (LinearLayout) findViewById(R.id.loading);
        gift_to=(TextView)findViewById(R.id.gift_to);
        uid = this.user.getUID();
        sid = this.user.getSID();
        // Recipient id. It replaces the field's default before any request uses it.
        uid2=user.Request("uid");
        // 礼物列表
        gridview = (GridView) findViewById(R.id.gridview);
        footer = LayoutInflater.from(context).inflate(R.layout.list_foot, null);
        this.adapter = new GiftAdapter(context, gridview);
        gridview.setAdapter(this.adapter);
        gift_footer=(LinearLayout)findViewById(R.id.gift_footer);

        // Starting locked with no next page means scrolling cannot trigger a load until Nick2
        // starts the first page and PageLoaded clears the lock.
        this.next = false;
        this.lock = true;

        // The category list has to arrive before any gift page is requested, because Nick2 sets
        // type and then calls PageLoad.
        Nick();

        gridview.setOnScrollListener(new ScrollListener());
        gridview.setOnTouchListener(new TouchListener());
        gridview.setOnItemClickListener(new ItemClickListener());
        initRadio();
    }
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            // The position is kept so send can reread the same item. If parsing fails, the fields
            // keep the values of the previously chosen gift.
            cur=position;
            JSONObject json = null;
            try {
                json = jsons.getJSONObject(position);
                file2 = json.getString("file");
                name=json.getString("name");
                pic=json.getString("pic");
                price=json.getString("price");

            } catch (JSONException e) {
            }
            // The dialog text reads "give <name> to <nick2>", with the price shown in coins.
            String msg="送"+name+"给"+nick2;

            GiftDialog dialog=new GiftDialog(context,pic,msg,price+"聊币");
            dialog.listener=new GiftDialog.GiftDialogListener() {
                @Override
                public void Select(String msg, boolean pvt) {
                    GiftActivity.this.pvt=pvt;
                    GiftActivity.this.msg=msg;
                    send();
                }
            };
            dialog.show();
        }
    }

    // Nick2 tags each radio button with its category, and a button without a tag is ignored.
    // Checking a different button clears the loaded gifts and the selection, then loads page 1 of
    // the new category.
    public void initRadio(){
        RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton=(RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
                if(radioButton.getTag()!=null){
                    String type=radioButton.getTag().toString();
                    GiftActivity.this.type=type;
                    jsons = new JSONArray();
                    cur=-1;
                    page=1;
                    PageLoad();
                }
            }
        });
    }

    // Fetches the sender and recipient nicknames and the category list on a worker thread. The
    // reply stays in response for Nick2 to parse.
    public void Nick(){
        new Thread() {
            public void run() {
                String url = App.getServer() + "gift/nick.jsp?uid=" + uid+"&uid2="+uid2;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(NICK);
                }
            }

            ;
        }.start();
    }

    // The keys nick, nick2 and type1 to type8 with name1 to name8 must all be present. getString
    // throws on a missing key, and then only the toast appears and no gift page is loaded.
    public void Nick2(){
        RadioButton radio1=(RadioButton)findViewById(R.id.radio1);
        RadioButton radio2=(RadioButton)findViewById(R.id.radio2);
        RadioButton radio3=(RadioButton)findViewById(R.id.radio3);
        RadioButton radio4=(RadioButton)findViewById(R.id.radio4);
        RadioButton radio5=(RadioButton)findViewById(R.id.radio5);
        RadioButton radio6=(RadioButton)findViewById(R.id.radio6);
        RadioButton radio7=(RadioButton)findViewById(R.id.radio7);
        RadioButton radio8=(RadioButton)findViewById(R.id.radio8);
        try {
            JSONObject json = new JSONObject(response);

            nick = json.getString("nick");
            nick2=json.getString("nick2");

            gift_to.setText("送给:"+nick2);
            title.setText("送礼物给"+nick2);

            String type1=json.getString("type1");
            String name1=json.getString("name1");
            String type2=json.getString("type2");
            String name2=json.getString("name2");
            String type3=json.getString("type3");
            String name3=json.getString("name3");
            String type4=json.getString("type4");
            String name4=json.getString("name4");
            String type5=json.getString("type5");
            String name5=json.getString("name5");
            String type6=json.getString("type6");
            String name6=json.getString("name6");
            String type7=json.getString("type7");
            String name7=json.getString("name7");
            String type8=json.getString("type8");
            String name8=json.getString("name8");

            // The first category is used for the initial load even when type1 is empty. A button
            // whose type is empty keeps the visibility and text it has in the layout.
            type=type1;
            if(!type1.equals("")){
                radio1.setVisibility(View.VISIBLE);
                radio1.setText(name1);
                radio1.setTag(type1);
            }
            if(!type2.equals("")){
                radio2.setVisibility(View.VISIBLE);
                radio2.setText(name2);
                radio2.setTag(type2);
            }
            if(!type3.equals("")){
                radio3.setVisibility(View.VISIBLE);
                radio3.setText(name3);
                radio3.setTag(type3);
            }
            if(!type4.equals("")){
                radio4.setVisibility(View.VISIBLE);
                radio4.setText(name4);
                radio4.setTag(type4);
            }
            if(!type5.equals("")){
                radio5.setVisibility(View.VISIBLE);
                radio5.setText(name5);
                radio5.setTag(type5);
            }
            if(!type6.equals("")){
                radio6.setVisibility(View.VISIBLE);
                radio6.setText(name6);
                radio6.setTag(type6);
            }
            if(!type7.equals("")){
                radio7.setVisibility(View.VISIBLE);
                radio7.setText(name7);
                radio7.setTag(type7);
            }
            if(!type8.equals("")){
                radio8.setVisibility(View.VISIBLE);
                radio8.setText(name8);
                radio8.setTag(type8);
            }

            PageLoad();
        } catch (JSONException e) {
            user.Toast(e.toString());
        }
    }

    // Posts a feed entry for the recipient about the gift just sent. Its title is the text in the
    // gift_msg field when this is called, not the dialog message. Its content is a single-quoted
    // object string holding the gift name, the sender, the picture and way, which send has already
    // set to private or public.
    public void FeedAdd(){
        final String msg=((EditText)findViewById(R.id.gift_msg)).getText().toString();
        final String content="{'name':'"+name+"','uid':'"+uid+"','nick':'"+nick+"','url':'"+pic+"','way':'"+way+"'}";
        new Thread() {
            public void run() {
                // The entry id is the current time in whole seconds, built from milliseconds
                // divided by 1000.
                String id=""+System.currentTimeMillis()/1000;
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("uid", uid2);
                requestParams.put("id", id);
                requestParams.put("item", "gift");
                requestParams.put("title", msg);
                requestParams.put("content", content);
                requestParams.put("latest", pic+"?item=gift");
                String url = App.getServer() + "feed/add.jsp";
                // This reply overwrites the shared response field and is only written to the log.
                response = myURL.post(url, requestParams);
                MyLog.show(url);
                Log.e("--", "gift-log:" + response);
                Log.e("--", "gift-log:" + uid2);
                Log.e("--", "gift-log:" + nick);
                Log.e("--", "gift-log:" + content);
            }
        }.start();
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
        // A linear interpolator keeps the loading icon spinning at a constant speed.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        ImageView icon = (ImageView) loading.findViewById(R.id.loading_icon);
        icon.startAnimation(anim);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    // 网络加载
    public void PageLoad() {
        // Requests the current page and type. The handler's GIFT case passes the reply to
        // PageLoaded, and both the GIFT and error cases hide the loading overlay.
        showLoading();
        new Thread() {
            public void run() {
                String url = App.getServer() + "gift/list.jsp?&page=" + page+"&type="+type;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(GIFT);
                }
            }

            ;
        }.start();
    }

    // 翻页加载成功
    public void PageLoaded() {
        // Replies shorter than 10 characters are treated as no gifts. Returning here leaves lock
        // as it was and leaves the adapter untouched.
        if (response.length() < 10) {
            hideLoading();
            return;
        }
        try {
            jsons2=null;
            jsons2 = new JSONArray(response);
            // A full page means more may follow. For example, 30 items sets next to true and 12
            // sets it to false.
            if (jsons2.length() < pageSize) {
                next = false;
            } else {
                next = true;
            }
            // 增加至礼物缓存中
            for (int i = 0; i < jsons2.length(); i++) {
                // Items are appended to jsons rather than replacing it, so page 2 follows page 1
                // in the grid.
                JSONObject json = jsons2.getJSONObject(i);
                jsons.put(json);
            }
            if (jsons2.length() < pageSize) {
                hideLoading();
            }
        } catch (JSONException e) {
        }
        // This runs even when parsing failed. Clearing lock here is what allows NextCheck to
        // request the next page.
        this.adapter.setJSONS(this.jsons);
        this.adapter.notifyDataSetChanged();
        this.lock = false;
    }

    // 下一页检查
    public void NextCheck() {
        // Scroll callbacks and every finger lift call this, so lock stops repeated requests for
        // the same page while one is still running.
        if (this.lock) {
            return;
        }
        if (!this.next) {
            return;
        }
        int count = this.jsons.length();
        int last_index = this.gridview.getLastVisiblePosition();

        this.last = last_index;
        // Loads when the last visible cell is the last loaded item. With 30 items and a last
        // visible index of 29, 29+1 >= 30, so page 2 is requested.
        if ((last_index + 1) >= count) {
            showLoading();
            this.lock = true;
            this.page++;
            this.PageLoad();
        }
    }

    // The gift_send view sends the current selection using the msg and pvt values left by the last
    // dialog choice.
    public  void onClick(View view){
        Bundle b = new Bundle();
        if(view.getId()==R.id.gift_send){
            send();
        }
    }

    // Refuses a gift to oneself or one sent with nothing selected. Otherwise it sets way from pvt,
    // rereads the selected gift, shows a loading popup, and posts sid, uid2, file, msg and way to
    // gift/send.jsp. The SEND case of handler deals with the reply.
    public  void send(){
        String lock = ChatService.state;
        if(uid.equals(uid2)){
            user.Toast("不能送给自己礼物");
            return;
        }
        if(cur==-1){
            user.Toast("请选择礼物");
            return;
        }
        String file="";
        if(pvt){
            way="private";
        }else{
            way="public";
        }
        try {
            JSONObject json = jsons.getJSONObject(cur);
            file = json.getString("file");
            name=json.getString("name");
            pic=json.getString("pic");
            price=json.getString("price");
        }catch (JSONException e){

        }
        Pop.getInstance(context).show("loading","赠送中");
        // A final copy lets the worker thread read the file chosen here.
        final String file2=file;
        new Thread() {
            public void run() {
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("sid", sid);
                requestParams.put("uid2", uid2);
                requestParams.put("file", file2);
                requestParams.put("msg", msg);
                requestParams.put("way", way);
                String url = App.getServer() + "gift/send.jsp";
                response = myURL.post(url, requestParams);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SEND);
                }
            }

            ;
        }.start();
    }

    // Offers a recharge when the balance is too low. Choosing ok opens PayActivity, and cancel
    // just closes the dialog.
    public void Less(){
        if(context == null){
            return;
        }
        MsgDialog dialog = new MsgDialog(context,"","对不起，您的聊币不足","取消","充值");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String s) {
                if(s.equals("ok")){
                    context.startActivity(new Intent(context, PayActivity.class));
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if(s.equals("cancel")){

                }
            }
        };
        dialog.show();
    }

    // 滚动监听
    private final class ScrollListener implements AbsListView.OnScrollListener {
        /**
         * Checks when scrolling stops, and onScroll checks on every scroll event as well.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                NextCheck();
            }
        }
        public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            NextCheck();
        }
    }
    // 触摸监听
    private final class TouchListener implements View.OnTouchListener {
        /**
         * Returns false so the grid still receives the touch and scrolls as usual. A finger lift
         * also triggers NextCheck.
         */
        public boolean onTouch(View view, MotionEvent event) {
            int scrollY = gridview.getScrollY();
            Log.i("event.getAction()", event.getAction()+"-"+event.getY());
            if (event.getAction() == MotionEvent.ACTION_UP) {
                NextCheck();
            }
            return false;
        }
    }
}
