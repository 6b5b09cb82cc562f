/*
 * Inflates the gift_send layout and creates a User helper bound to this activity. No list, request
 * or click action is started here.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.MyActivity;

import tools.User;

public class GiftSendActivity extends MyActivity {

    Context context;
    User user;
    String response="";
    String uid="";
    String url="";
    static final int GET = 1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_send); // 界面xml
        context=this;
        user = new User(this);
    }


    public void onClick(View v) {

    }
}
