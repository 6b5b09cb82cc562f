/*
 * Fills a plain ListView from JSON text through a MyAdapter and measures itself tall enough to
 * show every row.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 放在列表行里的小列表：数据直接来自 JSON 数组文本，不联网，高度随内容全部展开。
 */
public class SimpleListView extends android.widget.ListView {

    public SimpleListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void clear(MyAdapter adapter){
        adapter.setArray(new ArrayList());
        setAdapter(adapter);
    }

    public void setData(MyAdapter adapter, String data){
        ArrayList array=new ArrayList();
        try {
            // Invalid text leaves the list empty; if an element fails partway through, the objects
            // already read are kept.
            JSONArray jsons=new JSONArray(data);
            for (int i = 0; i < jsons.length(); i++) {
                array.add(jsons.getJSONObject(i));
            }
        } catch (JSONException e) {
        }
        adapter.setArray(array);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // 不滚动，全部展开
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size makes ListView measure all rows; the shift keeps the value
        // inside the spec's size bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
