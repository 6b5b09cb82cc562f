/*
 * Binds monthly score rows, each a score and a date, into score_month_item views that are reused
 * through a tag-held Cache. A tapped row opens ScoreActivity with that row's uid and date as
 * extras. ScoreActivity reads the date extra as the day it shows.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;

public class ScoreMonthAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    private final class Cache{
        public TextView score;
        public TextView date;
    }
    User user;
    public ScoreMonthAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
        user=new User(context);
    }
    /**
     * The row's uid and date go into the extras. A missing key raises JSONException, and any other
     * failure, such as a context that is not an Activity at the cast, is caught too. Either way
     * the exception text shows as a toast and nothing opens.
     */
    @Override
    public void Click(int position) {
        try {
            JSONObject json = array.get(position);
            String uid= json.getString("uid");
            String date= json.getString("date");
            Intent intent=new Intent(context,ScoreActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("uid",uid);
            bundle.putString("date",date);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }catch (Exception e) {
            MyToast.show(context, e.toString());
        }

    }
    @Override
    public View getView(int position, View contertview, ViewGroup parent) {
        Cache cache=null;
        JSONObject json=null;
        String score="";
        String date="";
        // The text value is read but never used. Its only effect is that a row without it ends the
        // try after score and date are already set, so both still show.
        try {
            json = array.get(position);
            score= json.getString("score");
            date= json.getString("date");
            json.getString("text");
        } catch (JSONException e) {
            // 缺少的字段保持为空
        }
        // New rows are inflated and their views stored in the tag; recycled rows reuse those
        // views.
        if(contertview==null){
            cache=new Cache();
            contertview=inflater.inflate(R.layout.score_month_item, parent, false);
            cache.score=(TextView)contertview.findViewById(R.id.score);
            cache.date=(TextView)contertview.findViewById(R.id.date);
            contertview.setTag(cache);
        }else{
            cache=(Cache)contertview.getTag();
        }
        cache.score.setText(score);
        cache.date.setText(date);
        return contertview;
    }
}
