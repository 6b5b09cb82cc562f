/*
 * Shows one user's profile page and the actions a viewer can take on it. onCreate builds the info
 * request from the viewed uid and the viewer's own ids, and getInfo shows any cached reply at
 * once, then fetches fresh JSON on a worker thread. Every worker thread stores its reply in the
 * shared response field and posts a code to handler, which runs the matching UI step on the main
 * thread. showInfo parses the profile, fills the views, caches the raw reply and then starts the
 * visitor request. Menus and clicks open other screens, post block, like or notify requests, or
 * build a launcher shortcut from the head image.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.chat.ChatPermission;
import com.dialog.CallDialog;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.dialog.NickDialog;
import com.flow.FlowLayout;
import com.image.FileUtils;
import com.calnozo.DeviceReceiver;
import com.list.Head;
import com.list.MyScrollView;
import com.my.Load;
import com.my.MyActivity;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.record.VoicePlayer;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Cache;
import tools.LoginPhone;
import tools.MD5;
import tools.MyLog;
import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

/**
 * Profile screen for the user whose id is in uid; most state lives in fields because worker
 * threads, the handler, click listeners and the scroll view's refresh callback all read and write
 * it.
 */
public class UserActivity extends MyActivity {
    /**
     * Message codes for the handler. The value -1 means a request returned the string "error".
     */
    static final int INFO=1;
    static final int BLACK=2;
    static final int VISIT=3;
    static final int LIKE=4;
    static final int BMP=5;
    static final int TELL=6;

    Context context;
    CallDialog callDialog;
    GridView gridview_gift;
    GridView gridview_visitor;
    TextView c_leave,btn_cover,btn_report;
    LinearLayout container;
    FileUtils fileUtils;
    GridView listview_photo;
    MyScrollView scrollview;
    Head head;
    ImageView title_load;
    LayoutInflater inflater;
    /**
     * Head bitmap passed from GetBMP's worker thread to ShortCut through this field; it is null
     * when neither the file cache nor the download produced an image.
     */
    Bitmap bmp=null;
    VoicePlayer c_voice;
    ChatPermission chatPermission;
    JSONArray jsons=new JSONArray();
    /**
     * Cache for raw info replies, keyed by cache_key ("user:" plus the viewed uid); cache_value is
     * what onCreate read for that key, and getInfo uses it to decide whether to render before the
     * network reply arrives.
     */
    Cache cache=null;
    String cache_key="";
    String cache_value="";

    /**
     * These are filled by showInfo and read later by clicks, the role page, the shortcut, the gift
     * images and the voice player; url is the info request built in onCreate, and response always
     * holds the latest reply from whichever request finished last.
     */
    String phone="",voice="",role="",
            head_url="",gift_url="",
        uid="",nick="",myuid="",url="",response="",like="no";
    /**
     * True until showInfo has run through once; photo and label sections are built only while it
     * is true, so a refresh does not rebuild them.
     */
    boolean first=true;
    /**
     * Height in pixels of the header strip that initSize hides with a negative top padding; it is
     * also passed to the scroll view as its limit.
     */
    int hide_height=0;
    User user;
    /**
     * Non-empty profile attributes (star, animal, height, marriage, degree, job, salary) collected
     * by showInfo and rendered as labels by initBasic; array_basic2 holds the comma-split tags for
     * initBasic2.
     */
    ArrayList array_basic=new ArrayList();
    ArrayList array_basic2=new ArrayList();

    /**
     * Created on the main thread, so handleMessage runs there; worker threads only store the reply
     * in response and send a code, and the UI work happens here.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case -1: user.NetError();break;
                case INFO:
                    // Order matters: showInfoTry reads response first, and only then does Visit
                    // start a thread that overwrites response with the visitor reply.
                    showInfoTry();
                    Visit();
                    break;
                case BLACK:{
                    Say.show(context,"info","已经把对方拉黑");
                }break;
                case VISIT:{ Visit2(); }break;
                case LIKE:  { Like2(); }break;
                case TELL: { MyToast.show(context,"邀请成功"); }break;
                case BMP:{  ShortCut(); } break;
            }
        }
    };
    //------------------------------
    //case:浏览记录
    //------------------------------
    public void Visit(){
        // GET the visitor list for the viewed uid as seen by myuid; a reply of "error" goes to the
        // -1 branch, and anything else reaches Visit2 through the VISIT code.
        new Thread(){
            public void run(){
                String url=App.getServer()+"user/visit.jsp?uid="+uid+"&myuid="+myuid;
                 response = myURL.get(url);
                 if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(VISIT);
                }
            }
        }.start();
    }
    public void Visit2(){
        String count="",heads="";
        // Replies of 10 characters or fewer are ignored, which leaves the visitor section as the
        // layout defines it; longer replies are parsed for count and heads.
        if(response.length()>10){
            try {
                JSONObject json=new JSONObject(response);
                count=json.getString("count");
                heads=json.getString("heads");
            } catch (JSONException e) {
                user.Toast(e.toString());
            }
            // If parsing failed, heads stays empty, so initVisit hides the visitor section.
            initVisit(heads);
        }
    }
    /**
     * Shows one grid column per comma-separated head URL, sizing the grid wide enough for all of
     * them; a heads string of 10 characters or fewer hides the whole visitor block instead.
     */
    public void initVisit(String heads){
        RelativeLayout c_visitor_div=(RelativeLayout)findViewById(R.id.c_visitor_div);
        if(heads.length()>10){
            ArrayList array=new ArrayList();
            TextView c_gift_text=(TextView)findViewById(R.id.c_gift_text);

            String[] items=heads.split(",");
            for(int i=0;i<items.length;i++){
                array.add(items[i]);
            }
            UserVisitorAdapter adapter=new UserVisitorAdapter (context);
            adapter.setArray(array);
            gridview_visitor.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            int length=array.size();
            // Each cell is 50 dip with 5 dip gaps on both sides. For example, 3 heads give
            // 3*50+4*5 = 170 dip, which is 340 px at density 2.0.
            int w=length*50+(length+1)*5;
            w=dip2px(w);

            LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
            gridview_visitor.setLayoutParams(linearParams);
            gridview_visitor.setNumColumns(length);
        } else {
            c_visitor_div.setVisibility(View.GONE);
        }
    }

    //case:like practice
    public void Like(){
        // Requires user.login() and a non-"0" own id, then GETs like.jsp with act=add from myuid
        // to uid; a successful reply goes through LIKE to Like2, which closes the loading
        // indicator.
        if(!user.login()){ return; }
        Load.show(context);
        final String myuid=user.getUID2();
        if(myuid.equals("0")){ return;}
        new Thread(){
            public void run(){
                String url=App.getServer()+"user/like.jsp?uid="+myuid+"&uid2="+uid+"&act="+"add";
                MyLog.show(url);
                response= myURL.get(url);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }
                else {
                    handler.sendEmptyMessage(LIKE);
                }
            }
        }.start();
    }
    public void Letter(){
        // Opens the private message screen for the viewed uid, but only for a logged-in viewer.
        if(!IFLogin()){return;}
        Intent intent=new Intent(context, LetterActivity.class);
        Bundle data=new Bundle();;
        data.putString("uid2",uid);
        intent.putExtras(data);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
    public void Like2(){
        Load.close();
        Say.show(context,"info","已喜欢");
    }
    /**
     * Returns true only when the context is set and the own id is not "0"; in the "0" case it
     * opens the phone login prompt and returns false, so callers just return.
     */
    public boolean IFLogin(){
        if(context==null ){ return false;}
        if(user.getUID2().equals("0")){
            LoginPhone.getInstance(context).show();
            return false;
        }
        return true;
    }

    //=======================================
    //case: create Short Cut
    //=======================================
    public void CreateShortCut(){
        // Uses head_url, which showInfo sets, so this gives a usable icon only after profile info
        // has been shown.
        GetBMP(head_url);
    }
    public void GetBMP(String url){
        // The MD5 of the URL is the file name both for looking up a stored bitmap and for saving a
        // download, so a second shortcut for the same head reuses the file.
        final String tag= MD5.Encode(url);
        new Thread(){
            public void run(){
                Bitmap bmp=fileUtils.getBitmapFromFile(tag);
                if(bmp==null){
                    bmp=DownLoad(url);
                }
                // Stored before BMP is posted, so ShortCut on the main thread reads the bitmap
                // this thread produced.
                UserActivity.this.bmp=bmp;
                android.os.Message msg=new android.os.Message();
                msg.what=BMP;
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * Downloads url with 30-second connect and read timeouts, following redirects, writes the
     * stream to the file named by the URL's MD5 and decodes the bitmap from that file; any
     * exception returns null.
     */
    public Bitmap DownLoad(String url){
        String tag= MD5.Encode(url);
        try {
            URL myfileurl= new URL(url);
            HttpURLConnection conn=(HttpURLConnection)myfileurl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            fileUtils.AddToFile(is, tag);
            Bitmap bmp=fileUtils.getBitmapFromFile(tag);
            return bmp;
        }
        catch (Exception e) { return null; }
    }
    /**
     * Builds a launcher shortcut that reopens this activity for the same uid, named with the nick
     * and using bmp as its icon.
     */
    public void ShortCut(){
        Intent intent = new Intent(context, UserActivity.class);
        Bundle data=new Bundle();;
        data.putString("uid",uid);
        intent.putExtras(data);
        // Legacy launcher broadcast; whether a shortcut appears depends on the launcher that
        // receives it.
        Intent shortcut=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);//點擊快捷圖標後的動作
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,nick);//快捷方式名字
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,  bmp);//快捷方式圖標
        shortcut.putExtra("duplicate", false);//表示是否要重複創建快捷方式
        context.sendBroadcast(shortcut);//發送即創建
    }
    //-----------------------------------
    // Case: 拉黑
    //-----------------------------------
    public void Black(){
        // Asks for confirmation first; the actual block request runs only when the dialog reports
        // "ok".
        if(context==null){ return; }
        MsgDialog msgDialog=new MsgDialog(context,
                "温馨提示",
                "拉黑后将收不到对方电话和消息",
                "取消",
                "确定"
        );
        msgDialog.listener=new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String select) {
             if(select.equals("ok")){    Black2(); }
            }
        };
        msgDialog.show();
    }
    /**
     * POSTs the own id as uid and the viewed id as uid2 to black.jsp on a worker thread; success
     * posts BLACK, which shows the confirmation message.
     */
    public void Black2(){
        Say.show(context,"loading","");
        final String myuid=user.getUID2();
        new Thread(){
            public void run(){
                Map<String,String> param=new HashMap<String,String>();
                param.put("uid",myuid);
                param.put("uid2",uid);
                String url= App.getServer()+"user/black.jsp";
                response=myURL.post(url,param);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(BLACK);
                }
            }
        }.start();
    }
    //-------------------------------------------
    //case:initBasic
    //-------------------------------------------
    public void initRecent(String s)throws JSONException{
        // Parses s as a JSON array of call records with item, minutes and time, and adds one row
        // per record; it throws if s is not an array, and a record with missing keys still adds a
        // row with empty strings.
        JSONArray jsons=new JSONArray();
        jsons=new JSONArray(s);
        LinearLayout recent=(LinearLayout)findViewById(R.id.c_recent);
        // Existing rows are cleared first so that a refresh replaces the list instead of appending
        // to it.
        recent.removeAllViews();
        for(int i=0;i<jsons.length();i++){
            View item;
            item = inflater.inflate(R.layout.user_recent_list, null, false);

            TextView recent_item = (TextView) item.findViewById(R.id.recent_item);
            TextView recent_minutes = (TextView) item.findViewById(R.id.recent_minutes);
            TextView recent_time = (TextView) item.findViewById(R.id.recent_time);

            String s_item="",s_minutes="",s_time="";
            try {
                JSONObject json=jsons.getJSONObject(i);
                s_item=json.getString("item");
                s_minutes=json.getString("minutes");
                s_time=json.getString("time");
            } catch (JSONException e) {
                Log.i("error",e.toString());
                e.printStackTrace();
            }
            // The label defaults to the phone-call text and switches to the voice-chat text only
            // when item is exactly "voice2".
            recent_item.setText("电话聊天");
            if(s_item.equals("voice2")){
                recent_item.setText("语音聊天");
            }
            recent_minutes.setText(s_minutes+"分钟");
            recent_time.setText(s_time);
            recent.addView(item);
        }

    }
    /**
     * Inflates one label view per entry of array_basic into the flow layout; it appends without
     * clearing, so showInfo calls it only on the first pass.
     */
    public void initBasic(){
        FlowLayout rl_basic=(FlowLayout)findViewById(R.id.layout);

        LayoutInflater inflater=getLayoutInflater();
        for(int i=0;i< array_basic.size();i++){
            TextView item=(TextView)inflater.inflate(R.layout.user_label_info,null);
            String txt=(String) array_basic.get(i);
            item.setText(txt);
            rl_basic.addView(item);
        }
    }
    /**
     * Same as initBasic but with the tag layout, drawing array_basic2 into layout2.
     */
    public void initBasic2(){
        FlowLayout rl_basic=(FlowLayout)findViewById(R.id.layout2);

        LayoutInflater inflater=getLayoutInflater();
        for(int i=0;i< array_basic2.size();i++){
            TextView item=(TextView)inflater.inflate(R.layout.user_label_info_tag,null);
            String txt=(String) array_basic2.get(i);
            item.setText(txt);
            rl_basic.addView(item);
        }
    }
    //-------------------------------------------
    //case:initPhotos
    //-------------------------------------------
    public String Request(String url,String name){
        // Returns the value of query parameter name, or "" if name= does not appear. For example,
        // "a.jpg?sum=3&num=5" with "num" becomes "sum=3&num=5&1=1" after the '?', and the pair
        // whose key equals "num" gives "5".
        String s="";
        int o=url.indexOf(name+"=");
        if(o!=-1){
            int i=0;
            i=url.indexOf("?");
            if(i!=-1){
               url=url.substring(i+1);
            }
            url=url+"&1=1";
            String[] items=url.split("&");
            for(i=0;i<items.length;i++){
                String item=items[i];
                o=item.indexOf("=");
                // Pieces without '=' are skipped; when a key repeats, the last match wins because
                // s is overwritten.
                if(o==-1) continue;
                String key=item.substring(0,o);
                String value=item.substring(o+1);
                if(key.equals(name) ){ s=value; }
            }
        }
        return s;
    }
    /**
     * Turns a comma-separated list of relative photo paths into full URLs under the image server
     * and shows them in a single-row grid; a list shorter than 10 characters hides the grid.
     */
    public void initPhotos(String urls){
        user.PhotoVIP(uid);
        listview_photo=(GridView)findViewById(R.id.gridview);;

        if(urls.length()>=10){
            String[] items=urls.split(",");
            String serverimg= App.getServerImg();
            ArrayList array=new ArrayList();
            for(int i=0;i<items.length;i++){
                String image=items[i];
                String sum=Request(image,"sum");
                sum=Request(image,"num");
                // The full item, including any query string, is appended to the image server base.
                String url=serverimg+items[i];
                array.add(url);
            }
            UserPhotoAdapter adapter=new UserPhotoAdapter(context,uid);
            adapter.setArray(array);
            listview_photo.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            int length=array.size();
            // Photo cells are 80 dip with 5 dip gaps, so 2 photos give 2*80+3*5 = 175 dip before
            // conversion.
            int w=length*80+(length+1)*5;
            w=dip2px(w);

            LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
            listview_photo.setLayoutParams(linearParams);
            listview_photo.setNumColumns(length);
        }
        if(urls.length()<10){
            listview_photo.setVisibility(View.GONE);
        }
    }
    //-------------------------------------------
    //case:initGift
    //-------------------------------------------
    public void initGifts(String items){
        // Builds the gift row. Position 0 is always the "user_gift_send" entry, followed by one
        // image URL per gift; an empty items string shows the placeholder text and leaves only the
        // send entry.
        ArrayList array=new ArrayList();
        array.add("user_gift_send");
        TextView c_gift_text=(TextView)findViewById(R.id.c_gift_text);
        if(!items.equals("")){
            c_gift_text.setVisibility(View.GONE);
            //1|gift23.swf,2|gift20.swf
            String[] list=items.split(",");
            for(int i=0;i<list.length;i++){
                String item=list[i];
                // The pipe is escaped because split takes a regex. Each entry must contain a '|',
                // otherwise list2[1] throws.
                String[] list2=item.split("\\|");
                String img=list2[1];
                // "1|gift23.swf,2|gift20.swf" becomes gift_url+"gift23.png" and
                // gift_url+"gift20.png"; every "swf" in the name is replaced, not only the
                // extension.
                img=img.replaceAll("swf","png");
                String s=gift_url+img;
                array.add(s);
            }
        } else {
            c_gift_text.setVisibility(View.VISIBLE);
        }
        UserGiftAdapter adapter=new UserGiftAdapter(context);
        adapter.setArray(array);
        gridview_gift.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        int length=array.size();
        // Gift cells are 60 dip with 8 dip gaps; the send entry plus two gifts gives 3*60+4*8 =
        // 212 dip.
        int w=length*60+(length+1)*8;
        w=dip2px(w);

        LinearLayout.LayoutParams linearParams =new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
        gridview_gift.setLayoutParams(linearParams);
        gridview_gift.setNumColumns(length);
    }
    /**
     * Relies on initGifts putting the send entry first: position 0 opens the gift screen for a
     * logged-in viewer, and any other position opens the feed screen filtered to gifts.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                       long arg3) {
            if(arg2==0){
                if(!user.login()){ return; }
                Intent intent = new Intent(context, GiftActivity.class);
                Bundle data=new Bundle();;
                data.putString("uid",uid);
                intent.putExtras(data);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
            if(arg2>0) {
                Intent p = new Intent(context, UserFeed.class);
                Bundle data = new Bundle();
                data.putString("uid", uid);
                data.putString("nick", nick);
                data.putString("item", "gift");
                p.putExtras(data);
                context.startActivity(p);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }

        }
    }
    /**
     * Every visitor cell opens the same full visitor list for the viewed uid, whichever position
     * was tapped.
     */
    private class VisitorItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            Intent p = new Intent(context, VisitorActivity.class);
            Bundle data = new Bundle();
            data.putString("uid", uid);
            p.putExtras(data);
            context.startActivity(p);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    /**
     * Converts dip to pixels with rounding: 170 dip at density 2.0 gives (int)(340+0.5) = 340.
     */
    public  int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5f);
    }
    /**
     * Scales the header to the screen width on a 480-wide reference: at 1080 px wide, the hidden
     * height is 1080*134/480 = 301 (integer division) and the cover image is 1080*360/480 = 810 px
     * tall.
     */
    public void initSize(){
        int W=0,H=0;
        DisplayMetrics m= new DisplayMetrics();
        UserActivity.this.getWindowManager().getDefaultDisplay().getMetrics(m);
        W=m.widthPixels;       //窗口宽度

        H=W*134/480;
        hide_height=H;
        int c_bg_h=W*360/480;
        ImageView c_bg=(ImageView)findViewById(R.id.c_bg);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(W,c_bg_h);
        c_bg.setLayoutParams(params);

        // A negative top padding moves the content up by hide_height, so that strip starts out of
        // view.
        H=H*-1;
        setPaddingTop(H); //1.setPadding

        scrollview.setLimit(hide_height);

    }

    // ----case:get info------
    public void getInfo(){
        // With a cached reply, it is rendered immediately and the network fetch then replaces it;
        // the loading indicator is shown only when cache_value is null.
        if(cache_value==null){ Load.show(context); }
        else {
            response=cache_value;
            showInfoTry();
        }
        new Thread(){
            public void run(){
                // url is the info request built in onCreate; a successful reply goes through INFO
                // to showInfoTry and then Visit.
                response = myURL.get(url);
                if(response.equals("error")){ handler.sendEmptyMessage(-1); }
                 else { handler.sendEmptyMessage(INFO); }
            }
        }.start();
    }
    public void showInfoTry(){
        // Any exception thrown while rendering is dropped, so a malformed reply leaves the screen
        // partly filled instead of crashing.
        try { showInfo(); }catch (Exception e){ }
    }
    /**
     * Renders response as the profile JSON and stores it in the cache. Deleted or blocked accounts
     * replace the page with the nick; otherwise header, stats, feed preview, gifts, recent calls
     * and voice are filled, and photos and labels are built on the first pass only.
     */
    public void showInfo(){
        Load.close();
        String age="";
        String gender="";
        String state="",state_style="";
        String introduce="";
        String photos="";
        String height="";
        String online="";
        String star="",animal="",degree="",job="",salary="";
        String u_count="";
        String count,total,avg,rate,less_rate;
        String feed_text="",feed_num="",feed_item="",feed_pic="";

        TextView title_text=(TextView)findViewById(R.id.title_text);
        TextView c_age=(TextView)findViewById(R.id.c_age);
        TextView c_address=(TextView)findViewById(R.id.c_address);
        ImageView c_level=(ImageView)findViewById(R.id.c_level);
        ImageView c_bg=(ImageView)findViewById(R.id.c_bg);

        TextView c_state=(TextView)findViewById(R.id.c_state);
        TextView c_price=(TextView)findViewById(R.id.c_price);
        TextView c_introduce=(TextView)findViewById(R.id.c_introduce);

        TextView c_count=(TextView)findViewById(R.id.c_count);
        TextView c_total=(TextView)findViewById(R.id.c_total);
        TextView c_avg=(TextView)findViewById(R.id.c_avg);
        TextView c_rate=(TextView)findViewById(R.id.c_rate);
        TextView c_less_rate=(TextView)findViewById(R.id.c_less_rate);

        ImageView c_online=(ImageView)findViewById(R.id.c_online);

        RelativeLayout c_feed_div=(RelativeLayout)findViewById(R.id.c_feed_div);
        TextView c_feed_num=(TextView)findViewById(R.id.c_feed_num);
        ImageView c_feed_pic=(ImageView)findViewById(R.id.c_feed_pic);
        TextView c_feed_text=(TextView)findViewById(R.id.c_feed_text);
        TextView c_gift_num=(TextView)findViewById(R.id.c_gift_num);
        TextView c_last=(TextView)findViewById(R.id.c_last);
        LinearLayout call=(LinearLayout)findViewById(R.id.call);

        String gift="";

        try {
            // The raw reply is cached before it is parsed, so the next opening of this profile
            // shows it right away.
            cache.set(cache_key,response);
            JSONObject json= new JSONObject(response);
            state=json.getString("state");
            nick=json.getString("nick");
            // The return leaves the whole method, so feed, gifts, voice and the first flag are not
            // touched for such accounts.
            if(state.equals("del") || state.equals("block") ){
                scrollview.removeAllViews();
                c_leave.setVisibility(View.VISIBLE);
                c_leave.setText( nick );
                return;
            }
            voice=json.getString("voice");
            // The server may send the text "null"; both cases become "", and the voice player is
            // then not made visible.
            if(voice==null){voice="";}
            if(voice.equals("null")){ voice=""; }
            phone=json.getString("phone");
            // INVISIBLE rather than GONE keeps the call button's space in the layout.
            if(phone.equals("no")){
                call.setVisibility(View.INVISIBLE);
            }
            title_text.setText(nick);

            state_style=json.getString("state_style");
            c_address.setText( json.getString("address") );
            c_state.setText( json.getString("state_text") );

            // For "notime" the chat_time value is appended to the state text.
            if(state_style.equals("notime")){
                c_state.setText( json.getString("state_text")+" "+json.getString("chat_time") );
            }
            // Text color by state_style: green for "free", red for "flash", yellow for "chatting",
            // grey for anything else. The int color goes through a string and is parsed back.
            String color=getResources().getColor(R.color.grey)+"";
            if(state_style.equals("free")){
                color=getResources().getColor(R.color.green)+"";
            }
            if(state_style.equals("flash")){
                color=getResources().getColor(R.color.red)+"";
            }
            if(state_style.equals("chatting")){
                color=getResources().getColor(R.color.yellow)+"";
            }

            c_state.setTextColor( Integer.parseInt(color) );

            head_url=json.getString("head");
            RoundImageView c_head=(RoundImageView)findViewById(R.id.c_head);
            String home_cover=json.getString("home_cover");

            // Image loads run only on the main thread; when this is called from elsewhere, the
            // head, cover and level images are simply not loaded.
            if(Util.isOnMainThread()){
                Glide
                        .with(getApplicationContext())
                        .load(head_url)
                        .crossFade(10)
                        .into(c_head);
                Glide
                        .with(getApplicationContext())
                        .load(home_cover)
                        .placeholder(R.drawable.empty)
                        .into(c_bg);
                Glide
                        .with(getApplicationContext())
                        .load(json.getString("level_img"))
                        .crossFade(0)
                        .into(c_level);
            }

            c_price.setText( json.getString("price") );
            photos=json.getString("photos");
            //------------------------------------------------------------------
            photos= URLDecoder.decode( json.getString("photos"),"UTF-8" ) ;
            // photos is URL-decoded as UTF-8 before it is split into paths.
            if(first){ initPhotos(photos); }

            //------------------------------------------------------------------
            age=json.getString("age");
            gender=json.getString("gender");
            role=json.getString("role");

            // Setting a background resource can replace the view's padding with the drawable's
            // own, so the saved values are reapplied afterwards.
            int paddingRight=c_age.getPaddingRight();
            int paddingLeft=c_age.getPaddingLeft();
            int paddingBottom=c_age.getPaddingBottom();
            int paddingTop=c_age.getPaddingTop();

            if(gender.equals("boy")){
                c_age.setBackgroundResource(R.drawable.gender_boy_small);
            } else {
                c_age.setBackgroundResource(R.drawable.gender_girl_small);
            }
            c_age.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
            c_age.setText( age );
            introduce=json.getString("introduce");
            c_introduce.setText( URLDecoder.decode( json.getString("introduce"),"UTF-8") );
            //------------------------------------------------------------------
            star=json.getString("star");
            animal=json.getString("animal");
            height=json.getString("height");

            String marriage=json.getString("marriage");
            degree=json.getString("degree");
            job=json.getString("job");
            salary=json.getString("salary");
            online=json.getString("online");
            if(online.equals("yes")){
                c_online.setVisibility(View.VISIBLE);
            } else {
                c_online.setVisibility(View.INVISIBLE);
            }
            //-----------------------------------------------
            if(!star.equals("")){ array_basic.add(star); }
            if(!animal.equals("")){ array_basic.add(animal); }
            if(!height.equals("")){ array_basic.add(height); }
            if(!marriage.equals("")){ array_basic.add(marriage); }
            if(!degree.equals("")){ array_basic.add(degree); }
            if(!job.equals("")){ array_basic.add(job); }
            if(!salary.equals("")){ array_basic.add(salary); }

            String tag=json.getString("tag");
            String[] tags=tag.split(",");
            // The emptiness check is needed because "".split(",") returns one empty string, which
            // would otherwise become a blank tag.
            if(!tag.equals("")){
                for(int i=0;i<tags.length;i++){ array_basic2.add( tags[i] ); }
            }
            count=json.getString("count");
            total=json.getString("total");
            avg=json.getString("avg");
            rate=json.getString("rate");
            less_rate=json.getString("less_rate");

            c_count.setText(count);
            c_total.setText(total);
            c_avg.setText(avg);
            c_rate.setText(rate);
            c_less_rate.setText(less_rate);

            //----------------------------------
            feed_num=json.getString("feed_num");
            feed_item=json.getString("feed_item");
            feed_pic=json.getString("feed_pic");
            feed_text=json.getString("feed_text");feed_text=URLDecoder.decode( feed_text,"UTF-8" );

            u_count=json.getString("gift_num");
            gift=json.getString("gift");
            gift_url=json.getString("gift_url");

            String recent=json.getString("recent");
            // Only a recent string longer than 5 characters is decoded and passed to initRecent.
            if(recent.length()>5){
                recent=URLDecoder.decode( recent,"UTF-8" );
                initRecent(recent);
            }

            //----------------------------------
            String last=json.getString("last");
            c_last.setText( last );

        } catch (JSONException e) {
            // After a parse error the code below still runs with whatever values were read before
            // the failure.
            MyToast.show(context,e.toString());
        } catch (UnsupportedEncodingException e) {
        }
        // A feed count of "0" hides the feed preview. For "say" items only the text is shown, and
        // any other item type also loads feed_pic.
        if(feed_num.equals("0")){
            c_feed_div.setVisibility(View.GONE);
        } else {
            c_feed_num.setText(feed_num);
            c_feed_text.setText(feed_text);
            if(feed_item.equals("say")){
                c_feed_pic.setVisibility(View.GONE);
            } else {
                c_feed_pic.setVisibility(View.VISIBLE);
                if(Util.isOnMainThread()){
                    Glide
                            .with(getApplicationContext())
                            .load(feed_pic)
                            .into(c_feed_pic);
                }
            }
        }
        c_gift_num.setText( u_count );
        //----------------------------------------------------------------
        initGifts(gift);
        //----------------------------------------------------------------
        if(!voice.equals("")){
            c_voice.setVisibility(View.VISIBLE);
            c_voice.setData( voice );
            user.Log("url-----------------"+voice);
        }
        //========================================================
        // case: init role_items
        //========================================================
        if(first){
            // The labels are built once; clearing first afterwards also keeps initPhotos from
            // running again on refresh.
            this.initBasic();
            this.initBasic2();
        }
        first=false;
        // Stops any voice playback that was running, for example before a refresh re-renders the
        // page.
        PlayStop();
    }
    /**
     * Changes only the top padding of the container and keeps the other three sides.
     */
    public void  setPaddingTop(int H){
        int paddingRight=container.getPaddingRight();
        int paddingLeft=container.getPaddingLeft();
        int paddingBottom=container.getPaddingBottom();

        container.setPadding(paddingLeft,H,paddingRight,paddingBottom);
    }

    @Override
    protected void onStop(){
        // Playback is stopped and the EventBus subscription dropped while the screen is not
        // visible; onStart registers it again.
        PlayStop();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
    @Override
    public void onCreate(Bundle bundle){
        // Setup order: the ids and cache come first, then views, then the info URL and scroll
        // view, then sizing, and only then getInfo, which needs url, cache_value, the views and
        // hide_height.
        super.onCreate(bundle);
        setContentView(R.layout.user);
        context=this;
        fileUtils=new FileUtils(UserActivity.this);

        user=new User(context);
        //------------------------------------------------------------------------------------------
        uid= user.Request("uid");
        cache=new Cache(context);
        cache_key="user:"+uid;
        cache_value=cache.get(cache_key);

        gridview_gift=(GridView)findViewById(R.id.gridview_gift);
        gridview_visitor=(GridView)findViewById(R.id.gridview_visitor);
        inflater= LayoutInflater.from(context);

        c_leave=(TextView)findViewById(R.id.c_leave);
        // A null uid becomes "0" so that the string comparisons below do not fail.
        if(uid==null){uid="0"; user.Toast("uid:0"); }
        //------------------------------------------------------------------------------------------
        myuid=user.getUID2();

        inflater=LayoutInflater.from(context);
        btn_report=(TextView)findViewById(R.id.btn_report);
        btn_cover=(TextView)findViewById(R.id.btn_cover);
        scrollview=(MyScrollView)findViewById(R.id.scrollview);
        container=(LinearLayout)findViewById(R.id.container);

        title_load=(ImageView)findViewById(R.id.title_load);

        scrollview.setLoad(title_load);
        head=(Head)findViewById(R.id.head);
        scrollview.setHead(head);

        String aid= user.getAid() ;
        String uid2= user.getUID2() ;
        // The info request carries the viewed uid, the aid and the viewer's own uid2.
        url=App.getServer()+"user/info.jsp?uid="+uid+"&aid="+aid+"&uid2="+uid2;
        Log.e("-",url);
        scrollview.setUrl(url);
        // A pull-to-refresh reply from the scroll view goes through listener.change into showInfo.
        scrollview.setListener(this.listener);
        scrollview.setUrl(url);
        c_voice=(VoicePlayer)findViewById(R.id.c_voice);

        initSize();
        getInfo();
        gridview_gift.setOnItemClickListener(new ItemClickListener());
        gridview_visitor.setOnItemClickListener(new VisitorItemClickListener());
        //------------------------------------------------------------------------------------------
        if(uid.equals(user.getUID2())){
            btn_report.setVisibility(View.INVISIBLE);
            btn_cover.setVisibility(View.VISIBLE);
        } else {
            btn_report.setVisibility(View.VISIBLE);
            btn_cover.setVisibility(View.INVISIBLE);
        }
        //------------------------------------------------------------------------------------------
        chatPermission=new ChatPermission(context);
        chatPermission.SetPermissionListener(permissionListener);
        // Registers a DeviceReceiver for connectivity changes and for the system-dialog close
        // broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //监听home键的dialog
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        DeviceReceiver mHomeKeyReceiver = new DeviceReceiver();
        registerReceiver(mHomeKeyReceiver, filter);
    }

    /**
     * Called by ChatPermission once the checks pass; it places the call through the CallDialog
     * opened by the call button, or shows a retry alert if none exists.
     */
    private ChatPermission.PermissionListener permissionListener=new ChatPermission.PermissionListener() {
        @Override
        public void start() {
            if(callDialog ==null){ Alert.show(context,"呼叫失败 请重试"); return;}
            callDialog.Call(true);
        }
    };
    /**
     * Entry point for the permission check that eventually reaches permissionListener.start.
     */
    public void Check(){
        chatPermission.Check();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is forwarded to ChatPermission; every result still reaches the
        // superclass.
        switch (requestCode) {
            case 1:{
                chatPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }break;
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    // -------------------------------------
    // click
    // -------------------------------------
    public void onClick(View view){
        // Click handler for the layout's views. Actions that act as the viewer (call, gift,
        // report) first check IFLogin; back, more, file, head, feed, level and cover do not.
        int id=view.getId();
        switch(id){
            case R.id.title_back:{ finish(); }break;
            case R.id.title_more:{ More(); }break;
            case R.id.call: {
                if(IFLogin()){
                    // Kept in the callDialog field so that permissionListener can call it after
                    // permissions are granted.
                    callDialog=new CallDialog(context,uid);
                    callDialog.show();
                }
            }break;
            case R.id.letter: { Letter(); }break;
            case R.id.gift: {
                if(IFLogin()){
                    Intent intent = new Intent(context, GiftActivity.class);
                    Bundle data=new Bundle();;
                    data.putString("uid",uid);
                    intent.putExtras(data);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }break;
            case R.id.file:{
                Intent intent = new Intent(context, UserFileActivity.class);
                Bundle data=new Bundle();;
                data.putString("uid",uid);
                intent.putExtras(data);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }break;
            case R.id.c_head:{
                // Opens the photo viewer with a one-item list holding only the head image.
                Intent intent = new Intent(context, PhotoViewActivity.class);
                Bundle data=new Bundle();
                List<Pic> items=new ArrayList<Pic>();
                items.add( new Pic(head_url) );
                data.putSerializable("pics",(Serializable) items);
                intent.putExtras(data);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }break;
            case R.id.c_feed_div:{
                Intent intent = new Intent(context, UserFeed.class);
                Bundle data=new Bundle();
                data.putString("uid",uid);
                data.putString("nick",nick);
                intent.putExtras(data);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }break;
            case R.id.c_level:{ ClickRole();}break;
            case R.id.btn_report:{
                if(IFLogin()){
                    Intent intent = new Intent(context, ReportActivity.class);
                    Bundle data=new Bundle();;
                    data.putString("uid",uid);
                    intent.putExtras(data);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }break;
            case R.id.btn_cover:{
                Cover();
            }break;

            default:
                break;
        }
    }
    // case: 設置封面
    public void Cover(){
        // Only the owner of the profile may change its cover; any other viewer returns here
        // without a dialog.
        if(!uid.equals(myuid)){ return; }

        final ListDialog dialog=new ListDialog(context);
        dialog.show();
        dialog.setTitle("设置封面");
        dialog.listener=new ListDialog.ListDialogListener(){
            public void Select(String id,String value){
                dialog.dismiss();
                if(id.equals("fine")){
                    Intent intent = new Intent(context, CoversActivity.class);
                    Bundle data=new Bundle();
                    data.putString("uid","1000");
                    intent.putExtras(data);
                    // Each cover choice starts with request code 9; onActivityResult reloads the
                    // profile when the screen returns result code 9.
                    startActivityForResult(intent, 9);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if(id.equals("local")){
                    Intent intent = new Intent(context, CoverActivity.class);
                    Bundle data=new Bundle();
                    data.putString("way",id);
                    intent.putExtras(data);
                    startActivityForResult(intent, 9);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if(id.equals("my")){
                    Intent intent = new Intent(context, CoversActivity.class);
                    Bundle data=new Bundle();
                    data.putString("uid",myuid);
                    intent.putExtras(data);
                    startActivityForResult(intent, 9);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }

            }
        };
        JSONArray jsons=new JSONArray();
        try {
            String s="";
            // Single-quoted keys are accepted by org.json's lenient parser. The menu offers the
            // "local" and "my" entries.
            s="[{'id':'local','value':'本地照片'},{'id':'my','value':'我的封面'}]";
            jsons=new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.SetJSON(jsons);
    }
    /**
     * Builds the overflow menu with report, block and like entries; the listener dispatches on the
     * selected id, and block and like require login.
     */
    public void More(){
        ListDialog dialog=new ListDialog(context);
        dialog.show();
        dialog.setTitle("none");
        dialog.listener=new ListDialog.ListDialogListener(){
            @Override
            public void Select(String id,String value) {
                dialog.dismiss();
                if(id.equals("black")){
                    if(!IFLogin()){ return; }
                    Black();
                }
                if(id.equals("hall")){
                    Intent intent=new Intent(context, MainTabs.class);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if(id.equals("home")){
                    if(!IFLogin()){return;}
                    Intent intent=new Intent(context, MainTabs.class);
                    Bundle data=new Bundle();
                    data.putString("page","home");
                    intent.putExtras(data);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                // Like does its own user.login() check in addition to IFLogin.
                if(id.equals("like")){ if(!IFLogin()){return;} Like(); }
                if(id.equals("tell_update")){ Tell_Update(); }
                //case:舉報
                if(id.equals("report")){
                    Intent intent = new Intent(context, ReportActivity.class);
                    Bundle data=new Bundle();;
                    data.putString("uid",uid);
                    intent.putExtras(data);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        JSONArray jsons=new JSONArray();
        try {
            String s="";
            s="[";
            s+="{'id':'report','value':'举报'}";
            s+=",{'id':'black','value':'拉黑'}";
            s+=",{'id':'like','value':'喜欢'}";
            s+="]";
            jsons=new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.SetJSON(jsons);
    }
    /**
     * POSTs own id and viewed id to tell.update.jsp on a worker thread; success posts TELL, which
     * shows the invitation toast.
     */
    public void Tell_Update(){
        final String myuid=user.getUID2();
        //----------------------------------------------------------------------
        new Thread(){
            public void run(){
                Map<String,String> param=new HashMap<String,String>();
                param.put("uid",myuid);
                param.put("uid2",uid);
                String url=App.getServer()+"user/tell.update.jsp";
                response=myURL.post( url,param );
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(TELL);
                }
            }
        }.start();
    }


    //case: page
    public void ClickRole(){
        // Opens the web page about levels: the angel page when role is "angel", otherwise the user
        // page; role is empty until showInfo has set it.
        Intent intent = new Intent(context, Web.class);
        Bundle data=new Bundle();
        if(role.equals("angel")){
            data.putString("url",App.getServer()+"/doc/level.angel.jsp");
        } else {
            data.putString("url",App.getServer()+"/doc/level.user.jsp");
        }
        intent.putExtras(data);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onStart(){
        LoginPhone.create(context);
        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onStop undoes it.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String s){
        // Runs on the main thread. Strings shorter than 20 characters are ignored, and longer ones
        // must be JSON whose type "nick_dialog" opens the nickname dialog.
        if(s.length()<20){ return; }
        try {
            JSONObject json=new JSONObject(s);
            String type=json.getString("type");
            if(type.equals("nick_dialog")){
                NickDialog nickDialog=new NickDialog(context);
                nickDialog.show();
            }
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }

    // pull-to-refresh result from the scroll view
    MyScrollView.LoadListener listener=new MyScrollView.LoadListener(){
        // Renders the refreshed reply directly through showInfo, without the catch-all wrapper of
        // showInfoTry.
        public void change(String s){
            response=s;
            showInfo();
        }
    };

    public void PlayStop(){
        try {
            // Exceptions from the player are ignored, so stopping is harmless when nothing is
            // playing.
            c_voice.stop();
        }catch (Exception e){ }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Tests the result code, not the request code, so any screen that returns 9 triggers a
        // reload.
        if(resultCode==9){ getInfo(); }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
