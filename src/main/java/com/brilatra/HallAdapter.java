/*
 * Binds hall entries, which are JSON objects held in the inherited array, to rows of the hall_item
 * layout and opens a user profile when a row is tapped. getView reads each entry's fields into
 * local strings, reuses or inflates the row through a Cache holder kept in the view's tag, and
 * then fills in the texts, badges and the avatar with Glide. The row's content description carries
 * the uid, so the shared user_click listener knows which profile to open. Click does the same job
 * by looking the entry up by its position.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.list.MyAdapter;
import com.my.MyImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

public class HallAdapter extends MyAdapter {

    public LayoutInflater inflater;
    public Context context;
    int yellow = 0;
    int grey = 0;

    /**
     * The two colours are resolved once here rather than on every bind. The context must be an
     * Activity because the transition casts in Click and user_click depend on it.
     */
    public HallAdapter(Context context) {
        this.context = context;
        yellow = context.getResources().getColor(R.color.yellow);
        grey = context.getResources().getColor(R.color.grey);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Reads the uid from the entry at this position. A missing key or any other failure, including
     * the Activity cast, shows as a toast instead of crashing.
     */
    @Override
    public void Click(int position) {
        try {
            JSONObject item = array.get(position);
            String uid = item.getString("uid");
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        } catch (Exception e) {
            MyToast.show(context, e.toString());
        }
    }

    @Override
    public void LongClick(int position) {

    }

    /**
     * Holds the row's child views, which are found once per inflated row, so recycled rows skip
     * findViewById.
     */
    private final class Cache {
        public MyImageView head;
        public TextView nick;
        public ImageView star;
        public TextView special;
        public TextView age;
        public TextView say;
        public TextView price;
        public TextView address;
        public ImageView state;
        public ImageView online;
        public TextView remark;
    }

    /**
     * One listener is shared by every row. It reads the uid that getView stored in the row's
     * content description.
     */
    public View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            String uid=(String)arg0.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup p) {

        String uid="";
        String nick="";
        String head="";
        String say="";
        String price="";
        String chat="";
        String state="";
        String special="";
        String online="";
        String address="";
        String remark="";
        String gender="";
        String age="";
        String star="";
        String rank="";

        // getString throws on a missing key, so the first missing field leaves itself and every
        // later field at its empty default.
        try {

            JSONObject item = array.get(position);
            uid=item.getString("uid");
            gender=item.getString("gender");
            age=item.getString("age");
            nick=item.getString("nick");
            special=item.getString("special");
            if (special==null)
                special="";
            // Removing all spaces makes a value made only of spaces count as empty, which then
            // hides the label.
            special=special.replaceAll(" ","");
            head=item.getString("head");
            // Switches the avatar to the larger size, for example ".../small/1.jpg" becomes
            // ".../mid/1.jpg". Every occurrence of "small" is replaced.
            head=head.replace("small","mid");
            address=item.getString("address");
            say=item.getString("say");
            // The greeting arrives URL-encoded. For example, "hi%20there+you" decodes to "hi there
            // you".
            say = URLDecoder.decode(say, "UTF-8");
            price=item.getString("price");
            state=item.getString("state");
            online=item.getString("online");
            chat=item.getString("chat");
            remark=item.getString("remark");
            item.getString("list");
            star=item.getString("star");
            rank=item.getString("rank");

        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {

        }

        Cache cache = null;
        // A new row is inflated against the parent without attaching it, because the list attaches
        // the returned view itself.
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.hall_item, p, false);
            cache.head = (MyImageView) convertView.findViewById(R.id.head);
            cache.nick = (TextView) convertView.findViewById(R.id.nick);
            cache.star = (ImageView) convertView.findViewById(R.id.star);
            cache.special = (TextView) convertView.findViewById(R.id.special);
            cache.age = (TextView) convertView.findViewById(R.id.age);
            cache.say = (TextView) convertView.findViewById(R.id.say);
            cache.price = (TextView) convertView.findViewById(R.id.price);
            cache.address = (TextView) convertView.findViewById(R.id.address);
            cache.state = (ImageView) convertView.findViewById(R.id.state);
            cache.online = (ImageView) convertView.findViewById(R.id.online);
            cache.remark = (TextView) convertView.findViewById(R.id.remark);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }
        cache.nick.setText(nick);
        // The text is cleared as well as hidden, so a recycled row cannot show a stale label.
        if (special.equals("")) { cache.special.setVisibility(View.GONE); cache.special.setText(""); }
        else { cache.special.setVisibility(View.VISIBLE); cache.special.setText(special); }
        if (star.equals("")) {}
        // Rank 0 hides the badge, and 1 to 3 show the matching drawable. Any other value leaves
        // the badge as the recycled row had it.
        if (rank.equals("0")) { cache.star.setVisibility(View.GONE); }
        if (rank.equals("1")) { cache.star.setVisibility(View.VISIBLE); cache.star.setImageResource(R.drawable.rank_1); }
        if (rank.equals("2")) { cache.star.setVisibility(View.VISIBLE); cache.star.setImageResource(R.drawable.rank_2); }
        if (rank.equals("3")) { cache.star.setVisibility(View.VISIBLE); cache.star.setImageResource(R.drawable.rank_3); }
        cache.say.setText(say);
        cache.age.setText(age);
        cache.address.setText(address);
        // An active chat replaces the price with the chatting label in yellow. Otherwise the price
        // is shown in grey.
        if (chat.equals("yes")) {
            cache.price.setText("聊天中");
            cache.price.setTextColor(yellow);
        } else {
            cache.price.setText(price);
            cache.price.setTextColor(grey);
        }
        // The padding is saved because setBackgroundResource can replace it with the drawable's
        // own padding. It is restored after the background is set.
        int pb=cache.age.getPaddingBottom();
        int pt=cache.age.getPaddingTop();
        int pr=cache.age.getPaddingRight();
        int pl=cache.age.getPaddingLeft();
        // Any gender other than "boy", including an empty one left by a parse failure, gets the
        // girl background.
        if (gender.equals("boy"))
            cache.age.setBackgroundResource(R.drawable.gender_boy_small);
        else
            cache.age.setBackgroundResource(R.drawable.gender_girl_small);
        cache.age.setPadding(pl,pt,pr,pb);
        // A placeholder shows while loading. DiskCacheStrategy.ALL keeps both the source and the
        // resized image on disk.
        Glide.with(context).load(head).placeholder(R.drawable.empty).diskCacheStrategy(DiskCacheStrategy.ALL).into(cache.head);
        // Only the state "flash" shows the state icon.
        if (state.equals("flash")) {
            cache.state.setImageResource(R.drawable.state_flash);
            cache.state.setVisibility(View.VISIBLE);
        } else {
            cache.state.setVisibility(View.GONE);
        }
        if (online.equals("yes"))
            cache.online.setVisibility(View.VISIBLE);
        else
            cache.online.setVisibility(View.GONE);
        cache.remark.setText(remark);
        // The uid and the listener are set on every bind because a recycled row may still hold a
        // previous user's uid.
        convertView.setContentDescription(uid);
        convertView.setOnClickListener(user_click);
        return convertView;
    }
}
