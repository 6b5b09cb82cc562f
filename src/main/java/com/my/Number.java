/*
 * Stepper control with minus and plus views on either side of a numeric text. Each tap calls
 * change with -1 or +1. change parses the current text, clamps the sum to 0..max (max defaults to
 * 10), writes it back and informs the NumberListener if one is set. The text must hold an integer
 * before the first tap, or parseInt throws; setValue writes any value without clamping.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

public class Number extends LinearLayout{
    public Context context;
    View c_left,c_right;
    TextView c_center;
    public Number(Context context) {
        super(context);
        this.context=context;
    }
    public Number(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.number, this, true);
        c_left =  findViewById(R.id.c_left);
        c_center = (TextView) findViewById(R.id.c_center);
        c_right = findViewById(R.id.c_right);
        c_left.setOnClickListener(clickListener);
        setClickable(true);
        c_right.setOnClickListener(clickListener);
        setClickable(true);

    }
    int max=10;
    public void setMax(int max){
        this.max=max;
    }

    /**
     * The displayed text is the only store of the value, so this re-parses it on each call.
     */
    public int getValue(){
        return Integer.parseInt(c_center.getText().toString());
    }
    public void setValue(int value){
        c_center.setText(value+"");
    }
    public NumberListener listener;
    public interface  NumberListener{
        public void change(int value);
    }
    public void SetListListener(NumberListener listener){
        this.listener =listener;
    }

    /**
     * For example, value 10 with max 10 and +1 gives 11, clamped to 10, and the listener still
     * fires with 10; value 0 with -1 stays at 0.
     */
    public void change(int num){
        int c_num = Integer.parseInt(c_center.getText().toString());
        c_num=c_num+num;
        if(c_num<=0){
            c_num=0;
        }
        if(c_num>=max){
            c_num=max;
        }

        c_center.setText(c_num+"");
        if(listener !=null){
            listener.change(getValue());
        }
    }
    OnClickListener clickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id =v.getId();

            if(id==R.id.c_left){
                change(-1);
            }
            if(id==R.id.c_right){
                change(1);
            }

        }
    };


}
