/*
 * Menu row with a title, optional text and two action buttons, all set up from XML attributes.
 * android:tag holds two comma-separated route keys, which become the buttons' content
 * descriptions. android:contentDescription holds two comma-separated labels, and without it both
 * buttons are hidden. A click on either button first checks the User's UID2; a value of "0" shows
 * a toast instead of navigating. Otherwise the stored key picks the Activity to start, followed by
 * an opening transition.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.IncomeActivity;
import com.brilatra.PayActivity;
import com.brilatra.R;
import com.brilatra.RecordActivity;
import com.brilatra.WithdrawActivity;

import tools.MyToast;
import tools.User;

public class MyMenuLong extends RelativeLayout implements  View.OnClickListener{

    public Context context;
    public TextView title;
    public TextView text;
    public TextView button;
    public TextView button2;

    /**
     * Nothing is inflated here, so title, text and the buttons stay null; only user is set.
     */
    public MyMenuLong(Context context) {
        super(context);
        this.context=context;
        user=new User(context);
    }

    String tag="";
    public MyMenuLong(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.my_menu_long, this, true);

        title= findViewById(R.id.title);
        text= findViewById(R.id.text);
        button= findViewById(R.id.button);
        button.setOnClickListener(this);
        button2=findViewById(R.id.button2);
        button2.setOnClickListener(this);

        String c_title=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String c_tag=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        // Both split results are read at index 0 and 1, so each attribute needs at least two
        // comma-separated parts. For example, tag "home_withdraw,home_income" sends button to
        // WithdrawActivity and button2 to IncomeActivity.
        String[] tags=c_tag.split(",");
        button.setContentDescription(tags[0]);
        button2.setContentDescription(tags[1]);



        String c_description =attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
        if(c_description==null){
            button.setVisibility(GONE);
            button2.setVisibility(GONE);
        }else{
            String[] c_text=c_description.split(",");
            button.setVisibility(VISIBLE);
            button.setText(c_text[0]);
            button2.setVisibility(VISIBLE);
            button2.setText(c_text[1]);

        }

        // user has to be set before any click reaches onClick, which reads it first.
        user=new User(context);

        title.setText(c_title);

        setClickable(true);
    }
    /**
     * Rounds a dp value to pixels: 24 dp at density 2.0 gives (int)(48 + 0.5) = 48.
     */
    public int dip2px(float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    public void setTitle(String content) {
        title.setText(content);
    }
    public void setText(String content, int colorId){
        text.setVisibility(VISIBLE);
        text.setText(content);
        text.setTextColor(colorId);
    }
    public void setText(String content){
        text.setVisibility(VISIBLE);
        text.setText(content);
    }
    User user;
    @Override
    public void onClick(View v) {
        if(user.getUID2().equals("0")){
            MyToast.show(context,"请您先登录");
            return;
        }
        int id = v.getId();
        if(id==R.id.button||id==R.id.button2){
            // The key read here is the one the constructor stored from android:tag, not the
            // visible label.
            String tag=v.getContentDescription().toString();

            // The keys are checked one after another, and the transition after them runs for any
            // logged-in button click, even when no key matched.
            if(tag.equals("home_withdraw")){
                context.startActivity(new Intent(context, WithdrawActivity.class));
            }
            if(tag.equals("home_income")){
                context.startActivity(new Intent(context, IncomeActivity.class));
            }
            if(tag.equals("home_record")){
                context.startActivity(new Intent(context, RecordActivity.class));
            }
            // "home_bean" and "home_record" both open RecordActivity.
            if(tag.equals("home_bean")){
                context.startActivity(new Intent(context, RecordActivity.class));
            }
            if(tag.equals("home_pay")){
                context.startActivity(new Intent(context, PayActivity.class));
            }
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
    }
    public void showRed(){

    }
}
