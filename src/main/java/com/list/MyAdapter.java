/*
 * Base adapter over a list of JSONObject rows; subclasses override getView, Click and LongClick.
 * ListView passes in its row list through setArray, and setListView sends item clicks and long
 * clicks from an AbsListView to the Click and LongClick hooks. setJSON and setJSON2 change one
 * field of a row in place, and only setJSON refreshes the list.
 */
package com.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;

public class MyAdapter extends BaseAdapter {

    public ArrayList<JSONObject> array;
    public AbsListView listview;

    public void setListView(AbsListView listview){
        this.listview=listview;
        listview.setOnItemClickListener(click);
        listview.setOnItemLongClickListener(long_click);
    }

    AdapterView.OnItemClickListener click=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Click(position);
        }
    };

    AdapterView.OnItemLongClickListener long_click=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            LongClick(position);
            // Returning true uses up the long press, so no normal item click follows it.
            return true;
        }
    };

    public ArrayList getArray(){
        return this.array;
    }

    public void setArray(ArrayList array){
        this.array=array;
    }

    /**
     *
     * 重写的方法，必须要的
     */
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        if (this.array==null){
            return 0;
        }
        return this.array.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the size returns null; for example, position 0 of an empty list
        // returns null.
        if (position>=this.getCount()){
            return null;
        }
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup container) {
        // Subclasses have to override this to supply row views.
        return null;
    }

    /**
     * Empty hooks for subclasses to fill in; nothing here calls the two-argument Click.
     */
    public void Click(int index){}
    public void LongClick(int index){}
    public void Click(View view, int index){}

    /**
     * 更新json数据
     */
    public void setJSON(int index, String key, Object value){
        // Index -1 returns with no change. Other out-of-range indexes throw from ArrayList.get,
        // and this method does not check for a null array.
        if (index==-1)return;

        // The row object is changed in place, so the change also shows in ListView's list, which
        // holds the same objects.
        JSONObject json=this.array.get(index);

        // 更改json数组
        try {
            json.put(key,value);
        } catch (JSONException e) {
            MyLog.show("error:"+e.toString());
        }

        // 更新列表
        this.notifyDataSetChanged();
    }

    /**
     * Same as setJSON, but it also returns on a null array and does not refresh the list; the
     * caller must call notifyDataSetChanged to show the change.
     */
    public void setJSON2(int index, String key, Object value){
        if (index==-1)return;
        if (this.array==null)return;

        JSONObject json=this.array.get(index);

        // 更改json数组
        try {
            json.put(key,value);
        } catch (JSONException e) {
            MyLog.show("error:"+e.toString());
        }
    }

}
