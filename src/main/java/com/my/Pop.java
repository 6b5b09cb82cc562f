/*
 * Static helper that puts a full-screen overlay with an icon and a message over an Activity's
 * content. Only one overlay is tracked, in the static view field: show first calls close to remove
 * the current one, then inflates and adds a new one. Type "loading" spins the icon and "ok" shows
 * the ok icon. "ok2" shows the ok icon and also schedules its own removal. close does nothing when
 * no overlay is shown.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatra.R;

public class Pop {
    static Context context;
    static View view;

    public static void show(Context context, String type, String content){
        if(context==null){
            Pop.context =context;
        }
        close();
        // The layout is inflated with a null parent, and addContentView then attaches it with
        // full-screen params.
        view = LayoutInflater.from(context).inflate(R.layout.pop, null,false);

       ((Activity)context).getWindow().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView icon= view.findViewById(R.id.icon);
        TextView title=view.findViewById(R.id.text);
        title.setText(content);
        // Any other type shows only the text, with whatever icon the layout itself defines.
        if(type.equals("loading")){
            icon.setImageResource(R.drawable.pop_loading3);
            Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            icon.startAnimation(operatingAnim);
        }if(type.equals("ok")){
            icon.clearAnimation();
            icon.setImageResource(R.drawable.pop_icon_ok);
        }
        // "ok2" closes itself after 2000 ms, unless a newer overlay has replaced it in the
        // meantime.
        if(type.equals("ok2")){
            icon.clearAnimation();
            icon.setImageResource(R.drawable.pop_icon_ok);
            final View shown = view;
            // new Handler() binds to the calling thread's Looper, so show must run on a thread
            // that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(view == shown){
                        Pop.close();
                    }
                }
            }, 2000);
        }


    }
    public static void close(){
        try {
            if(view!= null){
                ViewGroup parent = (ViewGroup) view.getParent();
                // Any exception here, for example a null parent when the view was never attached,
                // is swallowed, and view then keeps its old value.
                parent.removeView(view);
                view=null;
            }
        }catch (Exception e){

        }

    }

    static View.OnClickListener click =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int id = v.getId();
        }

    };
}
