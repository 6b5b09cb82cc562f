/*
 * Binds one contribution-value record per row: a name rendered from HTML with clickable links, a
 * remark, a total, a signed change and a time. Row views are reused through a Cache kept in each
 * view's tag.
 */
package com.brilatra;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class CValueAdapter  extends MyAdapter {

    public Context context;
    public LayoutInflater inflater;
    User user;

    public CValueAdapter(Context context){
        this.context=context;
        this.user=new User(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;

        String name = "";
        String remark = "";
        String sum = "";
        String num = "";
        String time = "";

        // Keys are read in order, so a row missing one key leaves that field and every later one
        // empty.
        try {
            JSONObject jo = array.get(position);

            name = jo.getString("name");
            remark = jo.getString("remark");
            sum = jo.getString("sum");
            num = jo.getString("num");
            time = jo.getString("time");

        } catch (JSONException e) {}


        if (convertView == null) {

            convertView = inflater.inflate(R.layout.cvalue_item, parent, false);
            cache = new Cache();

            cache.name = (TextView) convertView.findViewById(R.id.home_record_name);
            cache.remark = (TextView) convertView.findViewById(R.id.home_record_remark);
            cache.sum = (TextView) convertView.findViewById(R.id.home_record_sum);
            cache.num = (TextView) convertView.findViewById(R.id.home_record_num);
            cache.time = (TextView) convertView.findViewById(R.id.home_record_time);

            convertView.setTag(cache);

        } else {
            cache = (Cache) convertView.getTag();
        }

        cache.name.setText(user.readHTML(name));
        // LinkMovementMethod makes the links in the name tappable; turning focus off keeps the
        // text view from taking focus away from the list row.
        cache.name.setMovementMethod(LinkMovementMethod.getInstance());
        cache.name.setFocusable(false);
        cache.remark.setText(remark);
        cache.sum.setText("贡献值:"+sum);

        double numb = 0.0;

        // A num that does not parse counts as 0. For example, "5" shows as "+5" in green, while
        // "0", "-3" or "abc" keep their text and turn orange.
        try{numb = Double.parseDouble(num);}catch(NumberFormatException e){}

        if(numb>0){
            num = "+"+num;
            cache.num.setTextColor(Color.parseColor("#53A000"));
        }else{
            cache.num.setTextColor(Color.parseColor("#F37800"));
        }

        cache.num.setText(num);
        cache.time.setText(time);

        return convertView;
    }

    /**
     * Holds the five text views of one inflated row so getView skips repeated lookups.
     */
    private final class Cache {
        public TextView name;
        public TextView remark;
        public TextView sum;
        public TextView num;
        public TextView time;
    }

}
