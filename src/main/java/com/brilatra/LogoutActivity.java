/*
 * Logs the user out: it resets the app-wide uid and sid to "0", blanks the session cookies, and
 * once the login_act cookie is written it opens LoginActivity and closes itself.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tools.App;
import tools.Cookie;
import tools.User;

public class LogoutActivity extends Activity {

    Context context;
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logout);
        context = this;
        user = new User(this);

        //重置登录状态
        App.setUID("0");
        App.setSID("0");

        //清除Cookie
        user.setCookie("sid", null);
        user.setCookie("uid", null);
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);

        //跳转登录
        user.setCookie("login_act", "MainActivity", new Cookie.CookieListener() {
            @Override
            public void complete() {
                Intent intent = new Intent(context, LoginActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                finish();
            }
        });

    }

}
