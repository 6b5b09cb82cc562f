/*
 * Composes a "say" post and publishes it through a chain of background requests and main-thread
 * handler messages. The title button, or a view with the submit id, calls Limit, which GETs the
 * posting limit check. The handler then gets LIMIT and runs Limit2, which calls submit only if the
 * decoded reply is "ok". submit posts the text to say/add.jsp and then to feed/add.jsp under one
 * shared id. The response field carries each reply from a worker thread to the handler. On FEED
 * the screen waits two seconds, closes and opens UserFeed.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dialog.MsgDialog;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.App;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class SayAddActivity extends MyActivity {
    Context context;
    Title title;
    User user;
    String uid="";
    String sid;
    EditText say_content;
    SharedPreferences preferences;
    String response;
    /**
     * Codes sent to the handler; -1 is also sent, for a network error, and has its own case.
     */
    static final int ERROR=1;
    static final int LIMIT=2;
    static final int FEED=3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.say_add);
        context=this;
        user=new User(this);
        uid=user.getUID();
        sid=user.getSID();

        title=(Title) findViewById(R.id.title);
        title.setMore("发布", more_click);

        say_content=(EditText) findViewById(R.id.say_content);
        // The hint is captured once here, before any focus change clears it, so the listener can
        // restore the same text.
        final String hint=say_content.getHint().toString();
        say_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    say_content.setHint(null); //清楚提示语
                }else{
                    say_content.setHint(hint); //显示提示语
                }
            }
        });
    }
    private View.OnClickListener more_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Limit();
        }
    };
    /**
     * Only a Select value of exactly "ok" closes the screen; any other value leaves the draft
     * open. Without a context no dialog is built.
     */
    public void ask(){
        if(context==null){return;}
        MsgDialog dlg=new MsgDialog(context,"温馨提示","您的说说还没有保存，确定退出吗？","","取消", "退出");
        dlg.listener=new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String value) {
                if(value.equals("ok")){finish();}
            }
        };
        dlg.show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is taken, so key-repeat events fall through to super. Text
        // that is blank after trimming closes at once; otherwise the user is asked. Returning true
        // stops the default back handling in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!say_content.getText().toString().trim().equals("")) {
                ask();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Handles clicks for views with the submit id by running the same limit check as the title
     * button; other ids do nothing.
     */
    public void onClick(View view) {
        final int ID=view.getId();
        if(ID==R.id.submit){
            Limit();
        }
    }

    public void submit(){
        // The text is compared untrimmed here, so whitespace-only content passes this check even
        // though onKeyDown treats it as empty.
        EditText et=(EditText)findViewById(R.id.say_content);
        final String content=et.getText().toString();
        if(content.equals("")){Say.show(context,"info", "内容不能空");return;}
        Say.show(context,"loading","正在发布"); //显示对话框
        Thread thread=new Thread(){
            @Override
            public void run(){
                // The id is epoch seconds as text, e.g. 1234567890123 ms gives "1234567890". Both
                // requests send the same id, so the feed entry and the say share it.
                final long time=System.currentTimeMillis() / 1000;
                final String ID=time+"";
                Map<String, String> params = new HashMap<String, String>();
                params.put("sid",sid);
                params.put("id",ID);
                params.put("content",content);
                String myurl=App.getServer()+"say/add.jsp";
                response=myURL.post(myurl,params);
                // Any reply other than exactly "ok", including "error", is reported as the
                // banned-word failure through ERROR.
                if(!response.equals("ok")){
                    handler.sendEmptyMessage(ERROR);//提示 错误或者有敏感词（发表失败）
                    return;
                }
                if(response.equals("ok")) {
                    Map<String, String> params2 = new HashMap<String, String>();
                    params2.put("sid", sid);
                    params2.put("id", ID);
                    params2.put("item", "say");
                    params2.put("title", "");
                    params2.put("content",content);
                    // latest is the content with "?item=say" appended, e.g. "hi" becomes
                    // "hi?item=say".
                    params2.put("latest",content+"?item=say");
                    String myurl2 = App.getServer() + "feed/add.jsp";
                    response = myURL.post(myurl2, params2);
                    // Only the literal "error" counts as failure; every other reply from
                    // feed/add.jsp is treated as a successful post.
                    if(response.equals("error")){
                        handler.sendEmptyMessage(-1); //网络错误
                        return; //结束
                    }else {
                        handler.sendEmptyMessage(FEED);
                    }
                }
            }
        };
        thread.start();
    }
    public void Limit(){
        Say.show(context,"loading","请稍后");
        Thread thread=new Thread(){
            @Override
            public void run(){
                String myurl=App.getServer()+"feed/limit.check.jsp?uid="+uid;
                response=myURL.get(myurl);
                // Only "error" is treated as a network failure; any other text goes to Limit2 to
                // be read as an "ok" or a message.
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);//网络错误
                }else{
                    handler.sendEmptyMessage(LIMIT); //提交到下一步
                }
            }
        };
        thread.start();
    }
    public void Limit2(){
        // Runs on the main thread and reads the reply that Limit's worker thread stored in
        // response. If decoding throws, the raw reply is used as it is. A non-"ok" reply closes
        // the loading dialog and shows the decoded text as the alert.
        String msg=response;
        try {
            msg=URLDecoder.decode(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if(msg.equals("ok")){submit();}else{Say.close();Alert.show(context, msg);}
    }
    /**
     * Created by the no-argument constructor while the activity is being built, so it is bound to
     * the main thread and may touch views. The worker threads only send it codes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case  -1:
                    user.NetError();
                    break;
                case ERROR: //错误
                    Say.close(); //关闭对话框
                    Alert.show(context, "发布失败，内容中含有违禁词");
                    break;
                case LIMIT: //检查限制结果，通过后提交
                    Limit2();
                    break;
                case FEED: //发布成功
                    Say.show(context,"info","发布成功");
                    // A separate main-thread Handler delays the close for 2000 ms, so the success
                    // notice stays visible before UserFeed opens.
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() { //延迟两秒后跳转
                        @Override
                        public void run() {
                            finish();
                            Intent intent=new Intent(context,UserFeed.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                        }
                    }, 2000);
                    break;

            }
        }
    };
}
