/*
 * Binds JSON records from the inherited array into record_item rows, showing name, remark,
 * balance, signed amount, time and an optional refund link. getView reuses rows through a Cache
 * holder kept in the view tag, so the findViewById lookups run only when a row is first inflated.
 * Each row's refund link carries its trade value in its content description, and the one shared
 * refund_click listener reads it back to open RefundActivity.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class RecordAdapter extends Adapter {
    public Context context;
    User user;
    public LayoutInflater inflater;

    public RecordAdapter(Context c) {
        context = c;
        user = new User(c);
        inflater = LayoutInflater.from(c);
    }

    /**
     * Shared by every row; it depends on getView having written the row's trade into the clicked
     * view's content description, and it casts context to Activity for the transition, so the
     * adapter must be built with an Activity.
     */
    public View.OnClickListener refund_click = new View.OnClickListener() {
        public void onClick(View v) {
            String trade = ( v.getContentDescription()).toString();

            Intent intent = new Intent(context, RefundActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("trade", trade);
            Log.e("--","trade:"+trade);

            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    public View getView(int position,View convertView,ViewGroup parent) {
        Cache cache = null;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.record_item, parent,false);
            cache = new Cache();
            cache.name = (TextView)convertView.findViewById(R.id.home_record_name);
            cache.remark = (TextView)convertView.findViewById(R.id.home_record_remark);
            cache.sum = (TextView)convertView.findViewById(R.id.home_record_sum);
            cache.num = (TextView)convertView.findViewById(R.id.home_record_num);
            cache.time = (TextView)convertView.findViewById(R.id.home_record_time);
            cache.refund = (TextView)convertView.findViewById(R.id.refund);
            convertView.setTag(cache);
        }else{
            cache = (Cache)convertView.getTag();
        }

        String name = "";
        String remark = "";
        String sum = "";
        String num = "";
        String refund = "";
        String time = "";
        String trade = "";
        // Fields are read in order inside one try, so a missing key leaves it and every later
        // field empty; e.g. a record without "refund" also loses "trade", and since "" is not "-1"
        // the refund link still shows.
        try {
            JSONObject obj = (JSONObject) array.get(position);
            name = obj.getString("name");
            remark = obj.getString("remark");
            sum = obj.getString("sum");
            num = obj.getString("num");
            time = obj.getString("time");
            refund = obj.getString("refund");
            trade = obj.getString("trade");

        } catch (JSONException e) {}

        cache.name.setText(user.readHTML(name));
        // Link movement makes links in the HTML name tappable; switching focus back off keeps the
        // text view from taking focus away from the row.
        cache.name.setMovementMethod(LinkMovementMethod.getInstance());
        cache.name.setFocusable(false);
        cache.remark.setText(remark);
        cache.sum.setText("余额:"+sum);

        double n = 0.0;
        // An empty or unparsable amount counts as 0 and gets no sign; "5" becomes "+5" in the
        // first color, while "-3" and "0" keep their text and take the second color.
        try{n = Double.parseDouble(num);}catch(NumberFormatException e){}
        if(n>0.0){
            num = "+"+num;
            cache.num.setTextColor(Color.parseColor("#53A000"));
        }else{
            cache.num.setTextColor(Color.parseColor("#F37800"));
        }
        cache.num.setText(num);
        cache.time.setText(time);

        // Only the server value "-1" hides the link; visibility, listener and description are set
        // on every call because recycled rows still hold their previous position's state.
        if(refund.equals("-1")){
            cache.refund.setVisibility(View.GONE);
        }else{
            cache.refund.setVisibility(View.VISIBLE);
        }
        cache.refund.setOnClickListener(refund_click);
        cache.refund.setContentDescription(trade);
        return convertView;
    }

    private final class Cache{
        public TextView name;
        public TextView remark;
        public TextView sum;
        public TextView num;
        public TextView time;
        public TextView refund;
    }
}
