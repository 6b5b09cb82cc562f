/*
 * Lists the user's monthly score summaries from score.month.jsp. The header comes from the same
 * score.conf.jsp reply that ScoreActivity reads, but from its title2 and content2 keys. Conf
 * fetches that reply on a worker thread and posts CONF, so Conf2 parses it on the main thread.
 * Tapping a row is handled in ScoreMonthAdapter, which opens the matching day view.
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

public class ScoreMonthActivity extends MyActivity {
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
    String uid="";
    /**
     * Nothing in this class assigns date, so the config request always ends with "date=".
     */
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
        setContentView(R.layout.score_month);
        context = this;
        user = new User(this);
        // This one id, from getUID2, is used for both the config request and the monthly list.
        uid=user.getUID2();
        listview = (ListView) findViewById(R.id.listview);
        c_content = (TextView) findViewById(R.id.content);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);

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
        // The t value is the current time in milliseconds, so each request URL differs from the
        // last.
        final String myurl = App.getServer() + "home/score.conf.jsp?t=" + System.currentTimeMillis()+"&uid="+uid+"&date="+date;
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
    /**
     * Unlike ScoreActivity, this reads title2 and content2, and only a JSON error shows a toast; a
     * decode error ends the method quietly, leaving the title and note as they were. Empty decoded
     * content hides the note.
     */
    public void Conf2(){
        try {
            JSONObject json = new JSONObject(response) ;
            String title=json.getString("title2");
            String content=json.getString("content2");
            content= URLDecoder.decode(content, "UTF-8");
            c_title.setText(title);
            if(content.equals("")){
                c_content.setVisibility(View.GONE);
            }else{
                c_content.setVisibility(View.VISIBLE);
                c_content.setText(user.readHTML(content));
                c_content.setMovementMethod(LinkMovementMethod.getInstance()); //使其中的连接有效
            }
        }catch (JSONException e){
            MyToast.show(context,e.toString());
        }catch (UnsupportedEncodingException e){
        }
    }
    public void getData() {
        url = App.getServer()+"home/score.month.jsp?uid="+uid;
        Log.e("--", "myurl:" + url);
        ScoreMonthAdapter adapter = new ScoreMonthAdapter(context);
        adapter.setListView(listview);
        // Passes 32 as the third setData argument, where ScoreActivity uses the two-argument form
        // and SayActivity passes its pageSize.
        listview.setData(adapter, url,32);
    }
    /**
     * The title_button id opens the Web screen on the level document, the same as in
     * ScoreActivity.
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
