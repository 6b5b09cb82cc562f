/*
 * Base activity that sets context to itself and keeps App's activity registry in step with its
 * lifecycle.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dialog.MsgDialog;

import tools.App;
import tools.User;

/**
 * 所有页面的基类：context 指向自身，登记到 App 的页面列表，
 * 以便 App.closeActvity / closeAllActivity 能关闭任意页面。
 */
public class MyActivity extends Activity {

    public Context context;
    public User user;

    // 悬浮通话窗口的位置，各页面共用
    public static int x, y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Registered after super.onCreate and removed before super.onDestroy, so it is listed from
        // creation until destruction.
        App.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    // 标题栏返回键调用，有的页面覆盖它先询问是否保存
    public void close() {
        finish();
    }

    // 单按钮提示框
    public void Alert(String msg) {
        // Builds and shows the dialog at once; no reference is kept for dismissing it later.
        MsgDialog m = new MsgDialog(this, "温馨提示", msg, "", "确定");
        m.show();
    }
}
