package com.list;

/**
 * MyListView 的适配器基类：与 MyAdapter 相同，只是 listview 为 MyListView，
 * 子类可读取 listview.click。Click/LongClick 收到的位置含第 0 行的下拉头部。
 */
public class Adapter extends MyAdapter {

    public MyListView listview;

    /**
     * Keeps the MyListView-typed reference and also hands it to MyAdapter.
     */
    public void setListView(MyListView listview){
        this.listview=listview;
        super.setListView(listview);
    }
}
