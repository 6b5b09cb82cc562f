/*
 * Binds each JSON row from the inherited array into a score_item view holding four text fields:
 * number, score, remark and time. A recycled row view is reused through a Cache of its TextViews
 * kept in the view's tag, so only new rows are inflated and searched.
 */
package com.brilatra;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class ScoreAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    /**
     * Holds the looked-up TextViews, so findViewById runs once per inflated row rather than on
     * every bind.
     */
    private final class Cache{
        public TextView num;
        public TextView score;
        public TextView remark;
        public TextView time;
    }
    User user;
    public ScoreAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
        user=new User(context);
    }
    @Override
    public View getView(int position, View contertview, ViewGroup parent) {
        Cache cache=null;
        JSONObject json=null;
        String num="";
        String score="";
        String remark="";
        String time="";
        // Keys are read in the order num, score, time, remark. getString throws at the first
        // missing key, so every later field stays empty; e.g. a row without time shows num and
        // score but a blank time and remark.
        try {
            json = array.get(position);
            num= json.getString("num");
            score=json.getString("score");
            time=json.getString("time");
            remark=json.getString("remark");
        } catch (JSONException e) {
            // 缺少的字段保持为空
        }
        if(contertview==null){
            cache=new Cache();
            contertview=inflater.inflate(R.layout.score_item, parent, false);
            cache.num=(TextView)contertview.findViewById(R.id.num);
            cache.score=(TextView)contertview.findViewById(R.id.score);
            cache.remark=(TextView)contertview.findViewById(R.id.remark);
            cache.time=(TextView)contertview.findViewById(R.id.time);
            contertview.setTag(cache);
        }else{
            cache=(Cache)contertview.getTag();
        }
        // The remark is rendered as HTML with clickable links. setMovementMethod makes the
        // TextView focusable, so focus is turned back off right after it.
        cache.remark.setText(user.readHTML(remark));
        cache.remark.setMovementMethod(LinkMovementMethod.getInstance()); //使其中的连接有效
        cache.remark.setFocusable(false);
        cache.score.setText(score);
        cache.num.setText(num);
        cache.time.setText(time);
        return contertview;
    }
}
