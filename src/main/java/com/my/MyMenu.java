/*
 * Menu row view with an icon, a title, a secondary text and a number badge, inflated from a
 * layout. The XML constructor puts android:title into the title and treats android:tag as the name
 * of a drawable in the app's package; with no tag the icon is hidden. Callers then update the row
 * through the setters, which also switch visibility: empty text hides the text line, and a zero or
 * empty count hides the badge. The single-argument constructor does not inflate the layout, so the
 * view fields stay null and the setters only work on views built with the AttributeSet
 * constructor.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class MyMenu extends RelativeLayout{
    public Context context;
    public TextView title,text,num;
    public ImageView icon;
    public MyMenu(Context context) {
        super(context);
        this.context=context;
    }
    public MyMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.my_menu, this, true);
        icon= (ImageView) findViewById(R.id.icon);
        title= (TextView) findViewById(R.id.title);
        text= (TextView) findViewById(R.id.text);
        num=findViewById(R.id.num);

        String c_title=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
        String c_tag=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        title.setText(c_title);
        if(c_tag!=null){
            String packname =context.getApplicationInfo().packageName;
            // getIdentifier looks the drawable up by name at runtime and returns 0 when no
            // drawable of that name exists.
            int resid =context.getResources().getIdentifier(c_tag,"drawable",packname);

            icon.setImageResource(resid);
        }else{
            icon.setVisibility(GONE);
        }
        setClickable(true);
    }

    public void setTitle(String content) {
        title.setText(content);
    }
    /**
     * colorId goes straight to setTextColor, so it must be a colour int (ARGB), not a resource id.
     */
    public void setText(String content, int colorId){
        text.setVisibility(VISIBLE);
        text.setText(content);
        text.setTextColor(colorId);
    }public void setText(String content){
        // content must not be null; an empty string hides the line instead of showing an empty
        // row.
        if(content.equals("")){
            text.setVisibility(GONE);
        }else{
            text.setVisibility(VISIBLE);
            text.setText(content);
        }
    }
   /**
    * The badge is shown first and hidden again when content is 0, so setNum(0,"red") ends hidden
    * but still gets the red background. Only "red" and "grey" change the style; any other colorId
    * keeps the current background and text colour.
    */
   public void setNum(int content, String colorId){
        num.setVisibility(VISIBLE);
       num.setText(String.valueOf(content));
        if(content==0){
            num.setVisibility(GONE);
        }
       if(colorId.equals("red")){
           num.setBackgroundResource(R.drawable.menu_red);
       }
       if(colorId.equals("grey")){
           num.setBackgroundResource(R.drawable.menu_grey);
           num.setTextColor(Color.parseColor("#999999"));
       }
    }

    /**
     * Unlike the int form, an empty string returns early and leaves the background alone; the grey
     * text colour here also differs from the int overload.
     */
    public void setNum(String content, String colorId){
        if(content.equals("")){
            num.setVisibility(GONE);
            return;
        }
        num.setVisibility(VISIBLE);
        num.setText(content);
        if(colorId.equals("red")){
            num.setBackgroundResource(R.drawable.menu_red);
        }
        if(colorId.equals("grey")){
            num.setBackgroundResource(R.drawable.menu_grey);
            num.setTextColor(Color.parseColor("#585858"));
        }
    }


    private View.OnClickListener back_click=new OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Activity)context).finish();
        }
    };
}
