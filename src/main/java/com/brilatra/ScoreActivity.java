/*
 * Shows one day's score records under a header title and an optional HTML note. onCreate reads the
 * date from the starting request and then starts two independent loads. Conf GETs score.conf.jsp
 * on a worker thread, stores the reply in response and posts CONF, so that Conf2 parses it on the
 * main thread. getData hands the score.day.jsp URL and a ScoreAdapter to the list view. Because
 * the two loads are independent, the header can appear before or after the rows.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;
import com.my.MyActivity;
import com.my.MyTitle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ScoreActivity extends MyActivity {
    /**
     * Code for a finished config request. The -1 sent on network error has no case here, so it is
     * dropped without notice.
     */
    static final int CONF =1;
    Context context;
    public LayoutInflater inflater;
    User user;
    ListView listview;
    MyTitle c_title;
    TextView c_content;
    SwipeRefreshLayout refresh;
    String url = "";
    int pageSize = 20;
    String response="";
    String sid="";
    String date="";
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONF:
                    Conf2();
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score);
        context = this;
        user = new User(this);
        sid=user.getSID();
        listview = (ListView) findViewById(R.id.listview);
        c_content = (TextView) findViewById(R.id.content);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);

        // The date comes from the starting request; ScoreMonthAdapter passes it as the "date"
        // extra. Opened from 我的 without one, it is empty: today.
        date= user.Request("date");
        // Without this, a missing date would produce "date=null" in both request URLs instead of
        // "date=".
        if (date==null) date="";
        c_title =(MyTitle)findViewById(R.id.title);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });
        Conf();
        getData();
    }
    public void Conf(){
        // t is the current time in milliseconds, so each request URL is distinct. This request
        // identifies the user with getUID2, while the score list below uses the sid.
        final String myurl = App.getServer() + "home/score.conf.jsp?t=" + System.currentTimeMillis()+"&uid="+user.getUID2()+"&date="+date;
        MyLog.show(myurl);
        Thread thread=new Thread(){
            @Override
            public void run(){
                response=myURL.get(myurl);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);//提示 错误
                }else{
                    handler.sendEmptyMessage(CONF); //提交到下一步
                }
            }
        };
        thread.start();
    }
    public void Conf2(){
        try {
            // Expects a JSON object with title and content. content is URL-decoded, e.g. "a%20b+c"
            // becomes "a b c", and an empty result hides the note. A parse or decode error shows
            // the exception text as a toast and leaves the header as it was.
            JSONObject json = new JSONObject(response) ;
            String title=json.getString("title");
            String content=json.getString("content");
            content= URLDecoder.decode(content, "UTF-8");
            c_title.setText(title);
            if(content.equals("")){
                c_content.setVisibility(View.GONE);
            }else{
                c_content.setVisibility(View.VISIBLE);
                c_content.setText(user.readHTML(content));
                c_content.setMovementMethod(LinkMovementMethod.getInstance()); //使其中的连接有效
            }
        }catch (JSONException | UnsupportedEncodingException e){
            MyToast.show(context,e.toString());
        }
    }
    public void getData() {
        // sid and date are appended without encoding; an empty date sends "date=".
        url = App.getServer()+"home/score.day.jsp?sid="+sid+"&date="+date;
        Log.e("--", "myurl:" + url);
        ScoreAdapter adapter = new ScoreAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
    }
    /**
     * The title_button id opens the Web screen with the level document URL passed in the "url"
     * extra.
     */
    public void onClick(View v){
        int ID=v.getId();
        if(ID==R.id.title_button){
            String strurl= App.getServer()+"doc/level.angel.jsp";
            Intent intent =new Intent(context,Web.class);
            Bundle bundle=new Bundle();
            bundle.putString("url",strurl);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }
}
