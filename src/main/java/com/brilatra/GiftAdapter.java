/*
 * Binds a JSONArray of gifts to a grid. Each cell shows the gift picture, loaded by Glide with a
 * placeholder, along with its name and its price in coins, and the cell at position cur gets the
 * checked background. The activity supplies the array through setJSONS and then calls
 * notifyDataSetChanged, and the adapter keeps that same array reference.
 */
package com.brilatra;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings(value={"all"})
public class GiftAdapter extends BaseAdapter {

    public Context context;
    public LayoutInflater inflater;
    public JSONArray jsons;
    public boolean[] ss;
    // Highlighted position, or -1 for none. A change only appears once the grid rebinds its cells.
    public int cur;
    private GridView gridview;

    public GiftAdapter(Context c, GridView gridview) { // 构造函数
        this.inflater = LayoutInflater.from(c);
        this.context = c;
        this.gridview = gridview;
        this.cur=-1;
        this.setCheck(-1);
    }

    public void setCheck(int i) {
        this.cur = i;
    }

    public void setJSONS(JSONArray jsons) {
        this.jsons = jsons;
    }

    // Returns zero until setJSONS has been called with an array.
    public int getCount() {
        if (jsons == null) {
            return 0;
        } else {
            return jsons.length();
        }
    }

    // Returns null for a position past the end instead of throwing.
    public Object getItem(int position) {
        if (position >= getCount()) {
            return null;
        }

        try {
            return jsons.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final Cache cache;
        // Cells are recycled. A view is inflated, and its child views cached in its tag, only when
        // no old view is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.gift_item, parent, false);
            cache = new Cache();
            cache.item_pic = (ImageView) view.findViewById(R.id.item_pic);
            cache.item_name = (TextView) view.findViewById(R.id.item_name);
            cache.item_price = (TextView) view.findViewById(R.id.item_price);
            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }
        // Keys are read in order, so a missing key leaves it and the later strings empty. For
        // example, with no pic key the name and price are blank too.
        String pic="",name="",price="";
        try {
            JSONObject json = jsons.getJSONObject(position);

            pic = json.getString("pic");
            name=json.getString("name");
            price=json.getString("price");

        } catch (JSONException e) {
        }

        cache.item_name.setText(name);
        cache.item_price.setText(price+"聊币");
        Glide.with(context)
                .load(pic)
                .centerCrop()
                .placeholder(R.drawable.empty_gift)
                .into(cache.item_pic);
        Log.i("l", "...........................");

        // The background is set on every bind, because a recycled view may still carry the checked
        // background.
        if(position == cur){
            view.setBackgroundResource(R.drawable.gift_bg_checked);
        }else{
            view.setBackgroundResource(R.drawable.gift_bg);
        }
        return view;
    }

    private final class Cache {
        public ImageView item_pic;
        public TextView item_name;
        public TextView item_price;
    }
}
