/*
 * Lets the user pick a reward amount and returns it through RewardDialogListener. The six-argument
 * constructor serves a reward on a talk message, and the style constructor serves an "increase" of
 * a reward. onCreate shows one of two inputs: a number picker from 1 to max_price when max_price
 * is positive and the user id equals master, or otherwise a grid of ten preset amounts. The chosen
 * mode is kept in way, and the ok handler reads the price from whichever input is showing and
 * calls the matching Select overload.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flow.FlowLayout;
import com.brilatra.R;
import com.my.MyNumberPicker;
import com.my.ReportTextView;

import tools.User;

public class RewardDialog extends SafeDialog implements View.OnClickListener {
    LinearLayout gift;
    Context context = null;
    TextView cancel, ok, title;
    /**
     * way is set to "master" or "guest" only in onCreate, and the ok handler compares it, so
     * onCreate must have run before any click.
     */
    public String master = "", way, talk_id, msg_id, style = "";
    public RewardDialogListener listener;
    int p,max_price;
    /**
     * This defaults to "1" to match the first preset, which onCreate marks as checked, so tapping
     * ok without choosing sends 1.
     */
    String price = "1";
    String uid="";
    MyNumberPicker numberPicker;
    String as[];
    FlowLayout mLayout;
    User user;

    public RewardDialog(Context context,int p,String master,String talk_id,String msg_id,int max_price) {
        super(context, R.style.Dialog);
        this.context = context;
        user=new User(context);
        uid=user.getUID2();
        this.master=master;
        this.p=p;
        this.talk_id=talk_id;
        this.msg_id=msg_id;
        this.max_price=max_price;
    }

    public RewardDialog(Context context, String style) {
        super(context, R.style.Dialog);
        this.context = context;
        user=new User(context);
        uid=user.getUID2();
        this.style=style;
    }

    public void SetListener(final RewardDialogListener listener) {
        this.listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        gift = findViewById(R.id.gift);
        cancel = findViewById(R.id.cancel);
        ok = findViewById(R.id.ok);
        title = findViewById(R.id.title);
        numberPicker=findViewById(R.id.numberPicker);

        mLayout = findViewById(R.id.layout);
        mLayout.removeAllViews();

        String strs[] = new String[]{
                "1元",
                "2元",
                "5元",
                "10元",
                "20元",
                "30元",
                "50元",
                "60元",
                "80元",
                "100元",
        };

        LayoutInflater inflater = getLayoutInflater();
        int length = strs.length;
        ReportTextView textView;

        for (int i = 0; i < length; i++) {
            textView = (ReportTextView) inflater.inflate(R.layout.report_text_one, null);
            textView.setText(strs[i]);
            mLayout.addView(textView);
            textView.setTag(i);
            textView.setOnClickListener(clickListener);
            if (i == 0) {
                textView.setChecked(true);
                cur = textView;
            }
        }

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // For "increase", master is set to "-1" before the check below. The style constructor also
        // leaves max_price at 0, so the preset grid is shown.
        if(style.equals("increase")){
            master="-1";
            title.setText("提高悬赏");
            ok.setText("确定");
        }

        if(max_price>0&&uid.equals(master)){
            // The owner picks any amount from 1 to max_price
            String value="0";
            // This appends ",j元" for each j, so a max_price of 3 builds "0,1元,2元,3元".
            for (int j = 1;j<=max_price;j++) {
                value+=","+j+"元";
            }

            // Dropping "0," leaves "1元,2元,3元". Because every label ends in 元, "0," can only match
            // the leading placeholder, even when labels such as 10元 exist.
            value=value.replace("0,","");
            as=value.split(",");

            numberPicker.setDisplayedValues(as);

            // Picker index i shows as[i], which is (i+1)元, so the indices run from 0 to
            // max_price-1 and the picker starts on 1元.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(max_price-1);
            numberPicker.setValue(0);

            mLayout.setVisibility(View.GONE);
            numberPicker.setVisibility(View.VISIBLE);

            way="master";

        }
        else {
            mLayout.setVisibility(View.VISIBLE);
            numberPicker.setVisibility(View.GONE);
            way="guest";
        }

        open();
    }

    public void open() {
        gift.setVisibility(View.VISIBLE);
        Animation go_in = AnimationUtils.loadAnimation(context, R.anim.open_down);// 加载
        go_in.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        go_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        gift.startAnimation(go_in);

    }

    public void close() {
        gift.setVisibility(View.VISIBLE);
        Animation go_out = AnimationUtils.loadAnimation(context, R.anim.close_down);// 加载
        go_out.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        go_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
        gift.startAnimation(go_out);
    }

    public ReportTextView cur = null;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only one preset stays checked: the previous one in cur is cleared before the tapped
            // one is checked and stored. The price is its label without 元, so "20元" becomes "20".
            if (cur != null) {
                cur.setChecked(false);
            }
            cur = (ReportTextView) v;
            cur.setChecked(true);
            String type = ((ReportTextView) v).getText().replaceAll("元", "");
            price = type;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                close();
                break;
            case R.id.ok:
                // In master mode the picker replaces any preset price. A value of 2 reads as[2] =
                // "3元", which gives "3".
                if(way.equals("master")){
                    price=as[numberPicker.getValue()];
                    price=price.replaceAll("元", "");
                }

                // listener is used without a null check, so SetListener must be called before ok
                // is tapped. An increase sends only the price, and other uses also send p, both
                // ids and way.
                if(style.equals("increase")){
                    listener.Select(price);
                }
                else {
                    listener.Select(p,talk_id, msg_id, price, way);
                }
                // Ok dismisses the dialog at once, without the close_down animation that cancel
                // plays.
                dismiss();
                break;
        }
    }


    public interface RewardDialogListener {
        void Select(int p, String talk_id, String msg_id, String price, String way);
        void Select(String price);
    }
}
