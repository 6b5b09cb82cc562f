/*
 * Shows a message dialog whose title, content and amount arrive as HTML text, with a single button
 * that closes it. The layout is set and filled in the constructor, so the views exist as soon as
 * the object is built, and onCreate adds nothing. Two flags control closing: backable for the back
 * key and touch for taps on the root backdrop. The button closes the dialog whatever the flags
 * say.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import tools.User;

public class RedDialog extends SafeDialog implements View.OnClickListener {
    TextView content;
    TextView title;
    TextView num;
    TextView button;
    User user;
    Context context = null;
    View center;
    public RedDialogListener listener;
    public boolean backable = true;
    RelativeLayout root;
    boolean touch = true;

    public RedDialog(Context context, String p_title, String p_content, String p_num, String btn) {
        super(context, R.style.Dialog);
        this.context = context;
        user = new User(context);
        this.context = context;
        user = new User(context);
        setContentView(R.layout.dialog_red);

        title = findViewById(R.id.title);
        content = findViewById(R.id.content);
        num = findViewById(R.id.num);
        button = findViewById(R.id.button);

        // Each text is passed through user.readHTML and given LinkMovementMethod, which lets links
        // inside the text be tapped.
        title.setText(user.readHTML(p_title));
        title.setMovementMethod(LinkMovementMethod.getInstance());

        content.setText(user.readHTML(p_content));
        content.setMovementMethod(LinkMovementMethod.getInstance());

        num.setText(user.readHTML(p_num));
        num.setMovementMethod(LinkMovementMethod.getInstance());

        root = findViewById(R.id.root);
        root.setOnClickListener(this);

        button.setText(btn);
        button.setOnClickListener(this);
    }


    public void SetListener(final RedDialogListener listener) {
        this.listener = listener;
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setBackAble(boolean back) {
        backable = back;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so with backable false it does nothing at all. Other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backable) {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the backdrop closes the dialog only while touch is true, but the button
            // below ignores that flag.
            case R.id.root:
                if (touch) {
                    dismiss();
                }
                break;
            case R.id.button:
                dismiss();
                break;
        }
    }


    public interface RedDialogListener {
        void Select(String price);
    }
}
