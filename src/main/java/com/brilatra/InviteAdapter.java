/*
 * Binds a JSON array of invited users into list rows that show an avatar, a nickname and a time,
 * and opens a user profile when a row is tapped. getView reads each object from the inherited
 * array and reuses inflated rows through a Cache holder kept as the row's tag. Click checks the
 * attached list's click flag and shifts the tapped position down by one before indexing the same
 * array.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteAdapter extends Adapter
{

    public InviteAdapter(Context c)
    {
        context = c;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public void Click(int p)
    {
        try
        {
            // Taps are ignored while the attached list has its click flag turned off.
            if (!listview.click) return;
            // Position 0 is skipped and the other positions are shifted by one, so tapped position
            // 1 reads array element 0.
            if (p < 1) return;

            JSONObject json = (JSONObject) array.get(p - 1);
            String uid = json.getString("uid");

            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            // The cast on the next line needs context to be an Activity; any exception here,
            // including a missing uid, is swallowed and the tap does nothing.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (Exception e)
        {
        }
    }

    //提取对象
    public View getView(int p, View v, ViewGroup vg)
    {

        JSONObject json;

        // These defaults stay empty when a key is missing, so the row still renders, just with
        // blank text.
        String uid = "";
        String head = "";
        String nick = "";
        String time = "";
        try
        {
            json = (JSONObject) array.get(p);
            uid = json.getString("uid");
            head = json.getString("head");
            // nick and time have their own try so that losing them keeps uid and head; a missing
            // nick also skips time, and a missing uid or head leaves every later field empty.
            try
            {
                nick = json.getString("nick");
                time = json.getString("time");
            } catch (JSONException e)
            {
            }
        } catch (JSONException e)
        {
        }

        Cache cache;
        // Recycled rows carry their Cache in the tag, so findViewById runs only when a row is
        // first inflated.
        if (v == null)
        {
            v = inflater.inflate(R.layout.visitor_item, vg, false);
            cache = new Cache();
            cache.head = (ImageView) v.findViewById(R.id.head);
            cache.nick = (TextView) v.findViewById(R.id.nick);
            cache.time = (TextView) v.findViewById(R.id.time);
            v.setTag(cache);
        } else
        {
            cache = (Cache) v.getTag();
        }

        Glide.with(context).load(head).placeholder(R.drawable.empty).into(cache.head);
        cache.nick.setText(nick);
        cache.time.setText(time);

        return v;
    }

    /**
     * Holds one row's views and is stored as that row's tag.
     */
    private final class Cache
    {
        public ImageView head;
        public TextView nick;
        public TextView time;

    }


    public LayoutInflater inflater;
    public Context context;
}
