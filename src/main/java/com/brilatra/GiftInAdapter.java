/*
 * Renders each gift record from the inherited array as a row with title, image, message, nickname,
 * way and time. Tapping the nickname opens UserActivity for that row's user. The message arrives
 * URL-encoded and is decoded as UTF-8 before it is shown.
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
import com.list.MyListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

@SuppressWarnings(value={"all"})
public class GiftInAdapter extends Adapter {
    public Context context;
    public LayoutInflater inflater;
    public JSONArray jsons;
    public User user;
    public GiftInAdapter(Context c, MyListView listview) { // 构造函数
        this.inflater = LayoutInflater.from(c);
        this.context = c;
        this.user=new User(c);
        this.listview=listview;
    }
    public View getView(final int position, View view, ViewGroup parent) {
        final Cache cache;
        // All fields are read in order inside one try, so a missing key or a decoding failure
        // stops the reading at that point. For example, a record with no msg key keeps its title
        // and img but leaves nick, uid, way and time empty.
        String title="",msg="",nick="",img="",uid="",way="",time="";
        try {
            JSONObject json = (JSONObject) this.array.get(position);
            title=json.getString("title");
            img=json.getString("img");
            msg=json.getString("msg");
            // Standard form decoding, so "a+b%21" becomes "a b!".
            msg= URLDecoder.decode(msg,"UTF-8");
            nick=json.getString("nick");
            uid=json.getString("uid");
            way=json.getString("way");
            time=json.getString("time");
        } catch (JSONException e) {

        }catch (UnsupportedEncodingException e) {

        }
        if (view == null) {
            cache = new Cache();
            view = inflater.inflate(R.layout.gift_in_item, parent, false);
            cache.title = (TextView) view.findViewById(R.id.title);
            cache.img = (ImageView) view.findViewById(R.id.img);
            cache.msg = (TextView) view.findViewById(R.id.msg);
            cache.nick = (TextView) view.findViewById(R.id.nick);
            cache.way = (TextView) view.findViewById(R.id.way);
            cache.time = (TextView) view.findViewById(R.id.time);
            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }
        cache.title.setText(title);
        // The placeholder is shown until the image at img has loaded.
        Glide.with(context).load(img).placeholder(R.drawable.empty).into(cache.img);
        cache.msg.setText(msg);
        cache.nick.setText(nick);

        // One listener is shared by every row, so each row's uid is stored in the nickname view's
        // content description for the listener to read back.
        cache.nick.setContentDescription(uid);
        cache.nick.setOnClickListener(user_click);

        cache.way.setText(way);
        cache.time.setText(time);
        return view;
    }
    private View.OnClickListener user_click=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The uid is passed to UserActivity under the extra key uid. The transition call that
            // follows casts context, so the adapter must be created with an Activity.
            String uid2=(String) v.getContentDescription();
            Intent i = new Intent(context,UserActivity.class);
            Bundle b=new Bundle();
            b.putString("uid",uid2);
            i.putExtras(b);
            context.startActivity(i);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    private final class Cache {
        public TextView title;
        public ImageView img;
        public TextView msg;
        public TextView nick;
        public TextView way;
        public TextView time;
    }
}
