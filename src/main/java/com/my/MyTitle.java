/*
 * Title bar with a back image, title text and an optional text button, set up from android:text
 * and android:tag. Tapping the back image finishes the hosting Activity. Without a tag the button
 * stays hidden until setButton shows it. The single-argument constructor inflates nothing, so the
 * setters need the XML constructor.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class MyTitle extends RelativeLayout {
    public Context context;
    public TextView title_text,title_button;
    public ImageView title_back;
    public MyTitle(Context context) {
        super(context);
        this.context=context;
    }
    public MyTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.my_title, this, true);
        title_back= (ImageView) findViewById(R.id.title_back);
        title_text= (TextView) findViewById(R.id.title_text);
        title_button=findViewById(R.id.title_button);
        // back_click is a field initialiser, which runs before the constructor body, so it is
        // already non-null here.
        title_back.setOnClickListener(back_click);
        String c_title="";
        String c_button="";
        c_title=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        c_button=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        if(c_title!=null){
            title_text.setText(c_title);
        }
        if(c_button!=null){
            title_button.setVisibility(VISIBLE);
            title_button.setText(c_button);
        }else{
            title_button.setVisibility(GONE);
        }

    }
    /**
     * Same rounding as the other views: 10 dp at density 1.5 gives (int)(15 + 0.5) = 15.
     */
    public int dip2px(float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    public void setButton(String c_button){
        title_button.setVisibility(VISIBLE);
        title_button.setText(c_button);
    }
public void setText(String c_text){
    title_text.setText(c_text);
}


    /**
     * The cast throws ClassCastException when the view was inflated with a context that is not an
     * Activity, such as the application context.
     */
    private OnClickListener back_click=new OnClickListener() {

        @Override
        public void onClick(View v) {

            ((Activity)context).finish();

        }
    };


}
