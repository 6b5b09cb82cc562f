/*
 * Shows a two-button dialog whose body text is fetched from the doc/first.jsp page and rendered as
 * HTML with tappable links. The fetch starts from the constructor, runs on a worker thread and
 * reports back through handler. When the reply is error, another thread asks Server.start for a
 * server, which is stored with App.setServer before a refetch. Refetches happen no more often than
 * once every three seconds. The stopped flag, set in onStop and cleared in onStart, gates that
 * retry loop.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.server.Server;

import tools.App;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class FirstDialog extends SafeDialog implements View.OnClickListener {
    Context context = null;
    RelativeLayout root;
    LinearLayout content;
    TextView title, webview, cancel, ok;
    public FirstDialogListener listener;
    User user;
    View center;
    /**
     * When false, the back key is consumed without dismissing the dialog.
     */
    public boolean backable = true;
    /**
     * When false, taps on the background do not dismiss the dialog.
     */
    boolean touch = true;
    String response = "";
    /**
     * Message codes for handler; both differ from the -1 network error code.
     */
    final static int GET = 8;
    final static int SERVER = 7;

    public void SetListener(FirstDialogListener listener) {
        this.listener = listener;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    /**
     * The layout is inflated and the first fetch starts here, so the dialog begins loading before
     * show is called.
     */
    public FirstDialog(Context context, String title, String cancel_text, String ok_text) {
        super(context, R.style.Dialog);
        this.context = context;
        this.user = new User(context);
        this.init(context, title, cancel_text, ok_text);
    }

    public void init(Context context, String title, String cancel_text, String ok_text) {
        this.context = context;
        user = new User(context);
        setContentView(R.layout.dialog_first);
        this.title = (TextView) this.findViewById(R.id.title);
        this.webview = (TextView) this.findViewById(R.id.webview);

        this.ok = (TextView) this.findViewById(R.id.ok);
        this.cancel = (TextView) this.findViewById(R.id.cancel);
        center = this.findViewById(R.id.center);
        // The title goes through readHTML and gets link movement, so links in it can be tapped. An
        // empty title is hidden.
        this.title.setText(user.readHTML(title));
        this.title.setMovementMethod(LinkMovementMethod.getInstance());
        if (title.equals("")) {
            this.title.setVisibility(View.GONE);
        }
        root = (RelativeLayout) this.findViewById(R.id.root);
        root.setOnClickListener(this);
        // content gets a click listener that onClick ignores. Taps inside the card are therefore
        // consumed and never reach root, which would dismiss.
        content = (LinearLayout) this.findViewById(R.id.content);
        content.setOnClickListener(this);

        this.cancel.setText(cancel_text);
        this.ok.setText(ok_text);
        // With no cancel text, both the cancel button and the center divider are hidden, leaving
        // only ok.
        if (cancel_text.equals("")) {
            this.cancel.setVisibility(View.GONE);
            this.center.setVisibility(View.GONE);
        }
        this.cancel.setOnClickListener(this);
        this.ok.setOnClickListener(this);
        get();
    }

    public void get() {
        // response is written on the worker thread and read in get2 only after the GET message
        // arrives on the dialog's thread.
        webview.setText("...");
        new Thread() {
            @Override
            public void run() {
                String url = App.getServer() + "doc/first.jsp?aid=" + user.getAndroidId();
                response = myURL.get(url);
                handler.sendEmptyMessage(GET);
            }
        }.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case GET:
                    get2();
                    break;
                case SERVER:
                    Server2();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On "error", this goes through Server, Server2 and BlockTime back to get. It repeats while
     * the dialog is shown and the server keeps failing; onStop ends it and onStart resumes it.
     */
    public void get2() {
        if (response.equals("error")) {
            if (!stopped) Server();
        } else {
            webview.setText(user.readHTML(response));
            webview.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void Server() {
        new Thread() {
            @Override
            public void run() {
                server = Server.start();
                handler.sendEmptyMessage(SERVER);
            }
        }.start();
    }

    /**
     * Applies whatever Server.start returned as the app-wide server, then goes through BlockTime
     * for the refetch.
     */
    public void Server2() {
        MyLog.show("res:最终结果是:" + server);
        App.setServer(server);
        BlockTime();
    }

    String server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    boolean stopped = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Only a dialog that was stopped with an error reply refetches on return; a successful
        // text is kept.
        if (stopped) {
            stopped = false;
            if (response.equals("error")) get();
        }
    }

    @Override
    protected void onStop() {
        // Setting stopped and removing the pending block runnable ends the retry loop. A Server
        // thread still running will still reach BlockTime, which then returns at once.
        stopped = true;
        getHandler().removeCallbacks(runnable_block);
        super.onStop();
    }

    public void setBackAble(boolean backable) {
        this.backable = backable;
    }

    /**
     * Back is always consumed, but the dialog closes only when backable is true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.backable == true) this.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface FirstDialogListener {
        public void Select(String arg);
    }

    @Override
    public void onClick(View arg0) {

        switch (arg0.getId()) {
            case R.id.root:
                // With touch false, background taps leave the dialog open.
                if (touch == false) return;
                this.dismiss();
                break;
            case R.id.ok:
                if (listener != null) listener.Select("ok");
                this.dismiss();
                break;
            case R.id.cancel:
                if (listener != null) listener.Select("cancel");
                this.dismiss();
                break;
            case R.id.other:
                if (listener != null) listener.Select("other");
                this.dismiss();
                break;
            default:
                break;
        }
    }

    public Handler handler2;

    /**
     * Lazily creates a main-looper Handler for the delayed block runnable. Creation is guarded by
     * a lock on Handler.class.
     */
    public Handler getHandler() {
        if (this.handler2 == null) {
            synchronized (Handler.class) {
                this.handler2 = new Handler(Looper.getMainLooper());
            }
        }
        return this.handler2;
    }

    /**
     * Epoch second of the last refetch. Because it starts at 0, the first BlockTime call fetches
     * at once.
     */
    long block_second = 0;

    Runnable runnable_block = new Runnable() {
        @Override
        public void run() {
            BlockTime();
        }
    };

    /**
     * Example: with a refetch at second 100 and a call at second 101, n2 = 1. It then retries
     * every 500 ms until second 103, when it calls get and records 103.
     */
    public void BlockTime() {
        if (stopped) return;
        long n = System.currentTimeMillis() / 1000;
        long n2 = n - block_second;
        if (n2 >= 3) {
            get();
            MyLog.show("block-3秒一次，n=" + n2);
            block_second = n;
        } else {
            MyLog.show("block-速度太快，n=" + n2);
            Run(runnable_block, 500);
        }
    }

    /**
     * Any pending runnable_block is removed before posting, so at most one block retry waits at a
     * time.
     */
    public void Run(Runnable runnable, long n) {
        this.getHandler().removeCallbacks(runnable_block);
        this.getHandler().postDelayed(runnable, n);
    }
}
