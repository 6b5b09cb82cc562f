/*
 * Submits an invite for a typed phone number, sending it together with the current user's id to
 * the server on a worker thread and showing the server's reply in a dialog. Add checks the input,
 * shows a loading indicator and starts the request. The thread stores the raw body in the shared
 * response field and posts to handler, which runs Add2 on the main thread to parse that body and
 * display its msg. onClick sends the submit button to Add and the add button to a fresh copy of
 * this screen.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class InviteAddActivity extends MyActivity
{
    User user;
    Context context;

    String uid = "";

    /**
     * Written by the request thread and read later by Add2 after the handler message, so it holds
     * only the latest reply.
     */
    String response = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_add);
        context = this;
        user = new User(context);
        // Read once at creation and sent with every invite request.
        uid = user.getUID();
    }

    public void Add()
    {
        TextView t_phone = findViewById(R.id.c_phone);
        String phone = t_phone.getText().toString();
        // Only the length is checked, so any 11-character text such as "13800000000" passes.
        if (phone.length() != 11)
        {
            user.Toast2("请输入11位手机号");
            return;
        }




        Load.show(context);


        Thread thread = new Thread()
        {
            public void run()
            {
                // The phone text is placed into the query string exactly as typed, without URL
                // encoding.
                String myurl = getString(R.string.server) + "share/add.jsp?phone=" + phone + "&uid=" + uid;
                response = myURL.get(myurl);
                // A failed fetch is recognised by the literal "error"; both outcomes end in Add2,
                // which tests the same string.
                if (response.equals("error")) handler.sendEmptyMessage(-1);
                else handler.sendEmptyMessage(ADD);
            }
        };
        thread.start();

    }


    public void Add2()
    {
        if (context == null) return;
        Load.close();

        String res = "";
        String msg = "";
        // A failed request shows a fixed no-connection message instead of being parsed.
        if (response.equals("error")) msg = "网络无连接";
        else
        {
            // Malformed JSON or a missing "res" or "msg" key leaves msg empty, so the dialog shows
            // a blank body.
            try
            {
                JSONObject json = new JSONObject(response);
                res = json.getString("res");
                msg = json.getString("msg");
            } catch (JSONException e)
            {
            }

        }

        Load.close();

        MsgDialog dialog = new MsgDialog(context, "提示",
                msg, "", "确定");
        dialog.show();


    }

    static final int ADD = 1;
    /**
     * Created on the main thread with the activity, so Add2 runs on the UI thread for both ADD and
     * -1.
     */
    Handler handler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case ADD:
                    Add2();
                    break;
                case -1:
                    Add2();
                    break;
            }
        }

    };

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.add:
                // Starts a new copy of this screen and finishes the current one, which gives an
                // empty form.
                context.startActivity(new Intent(context, InviteAddActivity.class));
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                finish();

                break;
            case R.id.submit:
                Add();
                break;
            default:
                break;
        }
    }

}
