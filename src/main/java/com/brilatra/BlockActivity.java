/*
 * Screen for a blocked account. onCreate stops every service through ServiceUtils and clears the
 * role and gender cookies. Once the new_letter cookie is cleared, its callback closes the Mqtt
 * connection, fetches the block notice and applies any JSON passed as "str". getInfo fetches on a
 * worker thread into the shared response field, then posts INFO so getInfo2 shows the text on the
 * main thread, or posts -1 on a network error. A click handled by onClick clears the stored login.
 */
package com.brilatra;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.MyActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Cookie;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class BlockActivity extends MyActivity {

    private PackageManager packageManager;
    User user;
    String state;
    String response="";
    String uid;
    TextView c_res;

    static final int INFO = 1;
    /**
     * Messages are handled on the thread that created this handler, so the text view is updated
     * here rather than from the fetch thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
            }
        }
    };
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.block);
        user = new User(context);

        c_res=(TextView)findViewById(R.id.c_res);

        uid = user.getUID2();

        getComponentName();
        packageManager = getApplicationContext().getPackageManager();
        ServiceUtils.getInstance(context).ForceStopAllService();

        user.setCookie("role",null);
        user.setCookie("gender",null);
        user.setCookie("new_letter", null, new Cookie.CookieListener() {
            public void complete() {

                Mqtt.getInstance(context).close();

                state = user.Request("state");
                // When User.Request has no "state" value, the state falls back to "del".
                if(state==null){state="del";}

                getInfo();

                String str = user.Request("str");
                if(str!=null){Act(str);}

            }
        });

    }

    /**
     * Every key from content to state must be present. One missing key throws before the state
     * cookie is written, and the error text is shown as a toast instead. Each flag acts only on
     * the exact string "yes", and exit ends the process after any toast or dialog has been
     * started.
     */
    public void Act(String str) {
        try {

            JSONObject json = new JSONObject(str);

            String content = json.getString("content");
            String toast = json.getString("toast");
            String alert = json.getString("alert");
            String change = json.getString("change");
            String exit = json.getString("exit");
            String state = json.getString("state");


            user.setCookie("state", state);

            if(state.equals("del")){}
            if(change.equals("yes")){}
            if(toast.equals("yes")){MyToast.show(context, content);}
            if(alert.equals("yes")){Alert(content);}
            if(exit.equals("yes")){System.exit(0);}


        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }

    public void getInfo(){
        final String url= App.getServer()+"block/info.jsp?uid="+uid;
        new Thread(){
            public void run(){
                response = myURL.get(url);
                // A reply of "error" is routed to user.NetError through message -1; any other
                // reply goes on to getInfo2.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                handler.sendEmptyMessage(INFO);
            }
        }.start();
    }

    public void getInfo2(){
        // A reply of two characters or fewer, such as an empty body, leaves the text view as it
        // was.
        if(response.length()>2){
            c_res.setVisibility(View.VISIBLE);
            c_res.setText(response);
        }
    }

    public void Clear(){

        App.setUID("0");
        App.setSID("0");

        user.setCookie("uid", null);
        user.setCookie("sid", null);
        user.setCookie("state", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
    }

    public void Alert(String str) {

        // Back and outside touches cannot close this dialog, so the confirm button, which finishes
        // the activity, is the only way out.
        MsgDialog m = new MsgDialog(context, "温馨提示", str,
                "", "", "确定");
        m.setBackAble(false);
        m.setTouch(false);



        m.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String str) {
                if (str.equals("ok")) {
                    finish();
                }
            }
        };

        m.show();
    }

    public void onClick(View v){
        Clear();
    }


    protected void onStop() {
        if(EventBus.getDefault().isRegistered(this))EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void getMessage(String str){

        try {
            // Strings under 20 characters are dropped before parsing. Only type "show_msg" shows
            // its content, and parse errors are ignored.
            if(str.length()<20){return;}
            JSONObject jo = new JSONObject(str);
            String type = jo.getString("type");
            String message = jo.getString("content");

            if(type.equals("show_msg")){
                Alert.show(context, message);
            }

        }catch(JSONException e){

        }
    }
}
