/*
 * Backs a picture grid whose items are JSON objects with "img", "text" and an optional "state",
 * plus one trailing "add" cell. Tapping the add cell checks photo permission, and once permission
 * is granted it starts PhotosActivity for a result with request code 102, so the host Activity
 * receives the picked photos. Tapping a picture opens PhotoViewActivity with just that image, and
 * tapping its delete view removes it from the list. Content descriptions carry the image URL and
 * the position from getView to the shared click listeners.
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
import com.list.MyAdapter;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAdapter extends MyAdapter {

    public Context context;
    public LayoutInflater inflater;
    PhotoPermission photoPermission;

    /**
     * The context is cast to Activity when starting activities, so it must be one.
     */
    public AddAdapter(Context c) {
        inflater = LayoutInflater.from(c);
        context = c;
        photoPermission = new PhotoPermission(context);
        PhotoPermission.PermitListener listener = new PhotoPermission.PermitListener() {
            public void Permit() {
                Intent intent = new Intent(context, PhotosActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("act", "report");
                intent.putExtras(bundle);
                ((Activity) context).startActivityForResult(intent, 102);
            }
        };
        photoPermission.setPermitListener(listener);
    }

    /**
     * Always one more than the list size; with a null list only the add cell is shown.
     */
    public int getCount() {
        if (array == null) {
            return 1;
        } else {
            return array.size() + 1;
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Cache con;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.add_item, parent, false);
            con = new Cache();
            con.img = (ImageView) convertView.findViewById(R.id.img);
            con.text = (TextView) convertView.findViewById(R.id.text);
            con.cover = convertView.findViewById(R.id.cover);
            con.del = convertView.findViewById(R.id.del);
            convertView.setTag(con);
        } else {
            con = (Cache) convertView.getTag();
        }

        String img = "add";
        String text = "";
        String state = "";
        JSONObject json;
        try {
            // With 3 items, positions 0 to 2 read their objects and position 3 keeps the add
            // defaults.
            if (array != null && position <= array.size() - 1) {
                json = (JSONObject) array.get(position);
                img = json.getString("img");
                text = json.getString("text");
                if (json.has("state")) state = json.getString("state");
            }
        } catch (JSONException e) {
            // An item missing "img" or "text" is drawn as an add cell, with no delete view, and
            // tapping it opens the picker.
            img = "add";
            text = "";
            state = "";
        }

        //文字
        con.text.setText(text);
        if (text.equals("")) {
            // INVISIBLE rather than GONE keeps the cell's layout unchanged when there is no
            // caption.
            con.cover.setVisibility(View.INVISIBLE);
        } else {
            con.cover.setVisibility(View.VISIBLE);
        }

        //状态
        if (state.equals("fail")) {
            con.text.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            con.text.setTextColor(context.getResources().getColor(R.color.white));
        }

        //显示图片
        if (img.equals("add")) {
            //加载添加图标
            Glide.with(context.getApplicationContext())
                    .load(R.drawable.add_icon)
                    .centerCrop()
                    .placeholder(R.drawable.empty)
                    .into(con.img);
            con.del.setVisibility(View.GONE);
        } else {
            Glide.with(context)
                    .load(img)
                    .centerCrop()
                    .placeholder(R.drawable.empty)
                    .into(con.img);
            con.del.setVisibility(View.VISIBLE);
        }

        // The image URL, or "add", is stored for the shared click listener to branch on.
        con.img.setOnClickListener(click);
        con.img.setContentDescription(img);
        // Rebound on every bind, so after a removal notifyDataSetChanged refreshes the positions.
        con.del.setContentDescription(position + "");
        con.del.setOnClickListener(del_click);
        return convertView;
    }

    View.OnClickListener del_click = new View.OnClickListener() {
        public void onClick(View v) {
            int position = Integer.parseInt(v.getContentDescription().toString());
            // Later items shift down: deleting position 1 of 3 turns the old position 2 into 1.
            array.remove(position);
            AddAdapter.this.notifyDataSetChanged();
        }
    };

    View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            String url = v.getContentDescription().toString();
            if (url.equals("add")) {
                photoPermission.checkPermissions();
            } else {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                Bundle bundle = new Bundle();
                List<Pic> pob_images = new ArrayList<Pic>();
                pob_images.add(new Pic(url));
                bundle.putString("type", "show");
                // The list of one Pic is passed as Serializable under "pics", with type "show".
                bundle.putSerializable("pics", (Serializable) pob_images);
                intent.putExtras(bundle);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_expand_open, R.anim.activity_expand_close);
            }
        }
    };


    /**
     * View holder kept in each row's tag so recycled rows skip the findViewById lookups.
     */
    private final class Cache {
        public ImageView img;
        public View del;
        public TextView text;
        public View cover;
    }
}
