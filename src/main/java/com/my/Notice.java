/*
 * Notice banner that stays hidden until init gives it HTML text plus the uid, notice id and action
 * to use. Tapping the banner body passes the action string to Action.Do. Tapping the close icon
 * hides the banner and, on a background thread, requests the server's letter/read.notice.jsp URL
 * with the uid and notice id. The fields default to "0" and "", so Close before init sends zeros
 * and See does nothing.
 */
package com.my;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import tools.Action;
import tools.App;
import tools.myURL;

public class Notice extends RelativeLayout implements View.OnClickListener {
    public Context context;
    RelativeLayout root;
    public TextView text;
    public ImageView close;
    public Notice(Context context) {
        super(context);
        this.context=context;
    }
    public Notice(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.my_notice, this, true);
        root= (RelativeLayout) findViewById(R.id.root);
        text= (TextView) findViewById(R.id.text);
        close= (ImageView) findViewById(R.id.close);
        root.setOnClickListener(this);
        close.setOnClickListener(this);
        // The banner starts hidden; only init makes it visible.
        setVisibility(GONE);
        setClickable(true);

    }
    public void See(){
        // An empty action makes a tap do nothing; action must not be null, because equals is
        // called on it.
        if(!action.equals("")){
            new Action(context).Do(action);
        }
    }
    public void Close(){
        setVisibility(GONE);
        new Thread() {
            @Override
            public void run() {
                // The request runs on its own thread and its result is discarded, so hiding the
                // banner never waits for it.
                String url = App.getServer() + "letter/read.notice.jsp?uid=" + Notice.this.uid + "&notice_id=" + Notice.this.id;
                myURL.get(url);
            }
        }.start();
    }
    public String uid="0";
    public String id="0";
    public String action="";
    public void init(String htmlText, String uid, String id, String action){
        setVisibility(VISIBLE);
        requestFocus();
        text.setText(Html.fromHtml(htmlText));
        this.uid=uid;
        this.id=id;
        this.action=action;
    }


    @Override
    public void onClick(View v) {
        // This local id is the clicked view's id and hides the notice id field inside onClick.
        int id =v.getId();
        if(id==R.id.root){
            See();
        }
        if(id==R.id.close){
            Close();
        }

    }



}
