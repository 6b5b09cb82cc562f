/*
 * Paged list that fetches JSON arrays over HTTP, adds their objects to an ArrayList and hands that
 * list to a MyAdapter. Page raises the page number, locks further loading and fetches the URL on a
 * background thread. The handler then runs Page2 to parse and append the rows, or on failure steps
 * the page back and waits for a touch scroll before retrying. Scroll callbacks go through
 * NextCheck, which asks for the next page only after the first page has arrived, while unlocked,
 * before the last page, and when the bottom row is visible. A ListFoot spinner shows while more
 * pages may exist.
 */
package com.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class ListView extends android.widget.ListView implements AbsListView.OnScrollListener{
    public ListListener listener;

    public interface ListListener{//回调接口
        void finish(int page);//加载完成
    }

    public void SetListListener(ListListener listener){
        this.listener=listener;
    }

    JSONArray jsons;
    MyAdapter adapter;
    Context context;
    User user;
    /**
     * Every loaded row goes into this list; the adapter gets this same list through setArray.
     */
    ArrayList array=new ArrayList();
    /**
     * Number of the most recently requested page; 0 means none yet, because Page increments it
     * before fetching.
     */
    int page=0;
    int pageSize=20;//每页显示条数，默认为20，根据页数来加载，
    String url="";
    String response="";
    boolean reload=false;
    /**
     * True while page 1 is in flight, so NextCheck ignores scroll events until it arrives.
     */
    boolean first=true;
    /**
     * Set when a response holds fewer rows than pageSize, or fewer than 10 characters; while true,
     * showFoot and NextCheck do nothing.
     */
    boolean last=false;
    /**
     * Page sets it; Page2 clears it, or a touch scroll after a failed page clears it.
     */
    boolean lock=true;//滚动加载数据的锁定
    boolean retry=false;
    boolean scroll=true;
    SwipeRefreshLayout refresh;
    ListFoot foot;

    public ListView(Context context) {
        super(context);
        this.context=context;
    }

    public ListView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context=context;
        user=new User(context);
        // The footer is built with this view's attributes, since only ListFoot's two-argument
        // constructor inflates its layout.
        foot=new ListFoot(context,attrs);
        this.showFoot();
        this.setOnScrollListener(this);
    }


    /****************************************************************************************
     * 加载更多部分
     * **************************************************************************************
     */
    public void showFoot(){

        if (this.last)return;

        // The first call adds the footer. After hideFoot removes it the count is 0 again, so it is
        // added back; otherwise it is only made visible.
        if (this.getFooterViewsCount()==0){
            this.addFooterView(foot);
        }else{
            foot.setVisibility(View.VISIBLE);
        }
        this.foot.Start();
    }

    public void setRefresh(SwipeRefreshLayout refresh){
        this.refresh=refresh;
    }

    public void ReLoad(){
        // Page 0 makes Page request page 1, and Page2 starts a fresh row list for page 1.
        this.jsons=null;
        this.array=null;
        this.jsons=new JSONArray();
        this.array=new ArrayList();
        this.page=0;
        this.reload=true;
        Page();
    }

    public void setData(MyAdapter adapter, String url){
        // Page appends "&page=N" to this url, so the url should already carry a query part.
        this.url=url;
        this.adapter=adapter;
        this.setAdapter(adapter);
        this.array=new ArrayList();
        this.page=0;
        Page();
    }

    /**
     * Binds the adapter without fetching anything.
     */
    public void setData(MyAdapter adapter){
        this.adapter=adapter;
        this.setAdapter(adapter);
    }

    public void setData(MyAdapter adapter, String url, int pageSize){
        this.url=url;
        this.adapter=adapter;
        this.setAdapter(adapter);
        this.array=new ArrayList();
        this.page=0;
        this.pageSize=pageSize;
        Page();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // After a failed page the next page is asked again only when the user scrolls.
        if (this.retry && i==SCROLL_STATE_TOUCH_SCROLL){
            this.retry=false;
            this.lock=false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.NextCheck();
    }

    public void NextCheck(){
        if (this.first)return;

        if (this.last)return;

        if (this.lock)return;

        if (this.ScrollBottom()){
            this.showFoot();
            Page();
        }
    }

    public void hideFoot(){
        this.foot.Stop();
        this.removeFooterView(this.foot);
    }

    /**
     * getCount includes the footer. Example: 20 rows plus the footer gives 21, so the list counts
     * as at the bottom once position 20 is visible. With no rows it is never at the bottom.
     */
    public boolean ScrollBottom(){
        int items = this.getCount();
        boolean atBottom = (this.getLastVisiblePosition() + 1 >= items);

        if (this.adapter.getCount()==0){
            atBottom=false;
        }

        return atBottom;
    }

    public void Page(){
        // The increment and the lock come before the thread starts, so scroll events during the
        // request cannot start a second fetch.
        this.page++;
        this.lock=true;
        this.retry=false;
        if (this.page==1){
            this.first=true;
        }else{
            this.first=false;
        }


        Thread td=new Thread(){
            @Override
            public void run() {
                // The thread reads page and url when it runs and stores the reply in the shared
                // response field, which Page2 reads after the message arrives.
                String url2=url+"&page="+page;
                response=myURL.get(url2);

                // A reply equal to "error" counts as a failure; any other reply goes on to Page2.
                if (response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        };
        td.start();
    }


    /**
     * The Handler is bound to the looper of the thread that builds this view, so Page2 and the
     * error branch run there, not on the fetch thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Page2();
                    break;
                case -1:
                    user.NetError();
                    if (refresh!=null){
                        refresh.setRefreshing(false);
                    }
                    hideFoot();
                    // Stepping back lets the same page be requested again. lock stays true until
                    // retry and a touch scroll clear it in onScrollStateChanged.
                    page--;
                    retry=true;
                    break;
                default:
                    break;
            }
        }
    };

    public void Page2(){

        // Page 1 always starts a new list, so a first load or ReLoad drops the old rows.
        if (page==1){
            this.array=new ArrayList();
        }

        if (refresh!=null){
            refresh.setRefreshing(false);
        }
        this.lock=false;
        this.first=false;
        // A reply shorter than 10 characters, such as "[]", means there is no more data: the
        // footer goes and the adapter is refreshed with the current rows.
        if (response.length()<10){
            last=true;
            this.hideFoot();
            this.adapter.setArray(this.array);
            this.adapter.notifyDataSetChanged();
            if (this.listener!=null){
                this.listener.finish(this.page);
            }
            return;
        }

        try {
            this.jsons=null;
            this.jsons=new JSONArray(response);
            // Example: with pageSize 20, a reply of 13 items marks the last page, while 20 items
            // keeps the footer for the next page.
            if (this.jsons.length()<this.pageSize){
                this.last=true;
                this.hideFoot();
            }else{
                this.last=false;
                this.showFoot();
            }
            // On a JSONException the rest of the try block is skipped, so rows added before it
            // stay in array but the adapter is not told.
            for (int i = 0; i < this.jsons.length(); i++) {
                JSONObject json = this.jsons.getJSONObject(i);
                this.array.add(json);
            }
            this.adapter.setArray(this.array);
            this.adapter.notifyDataSetChanged();
        } catch (JSONException e) {

        }

        // The listener gets the page number after parsing, whether or not parsing worked.
        if (this.listener!=null){
            this.listener.finish(this.page);
        }
    }


    /****************************************************************************************
     * 禁止滚动
     * **************************************************************************************
     */
    public  void setScroll(boolean scroll) {
        // onInterceptTouchEvent reads this flag; when it is false, move events are not intercepted
        // from child views.
        this.scroll = scroll;
        super.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // moves are only intercepted while scrolling is enabled
            return this.scroll
                    ? super.onInterceptTouchEvent(ev)
                    : false;
        } else {
            // do not eat ACTION_DOWN the others are still needed...
            return super.onInterceptTouchEvent(ev);
        }
    }
}
