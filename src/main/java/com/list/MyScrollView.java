/*
 * Pull-to-refresh for a ScrollView that owns no head of its own; setHead must be called first,
 * because the move handler does nothing without it. Dragging down at scroll position 0 pushes the
 * head by half the finger distance. A release at or past limit keeps the head at limit, fetches
 * url on a worker thread and hands the reply to the listener through the handler. top keeps the
 * head offset between events and is set to each animation's target.
 */
package com.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brilatra.R;

import tools.myURL;

/**
 * 下拉刷新的 ScrollView：在顶部下拉时加大 Head 的上边距，超过 limit 松开后请求 url，
 * 头部收回后把返回内容交给 LoadListener。setLoad/setLimit 可不调用。
 */
public class MyScrollView extends ScrollView {

	public interface LoadListener {
		public void change(String str);
	}

	Context context;
	Head head;
	ImageView load;
	LoadListener listener;
	String url="";
	String response="";
	int limit=140; // 下拉超过这个高度松开即刷新
	int firstY;
	int top=0;
	String state="ready"; // ready-准备 pull-下拉中 loading-加载中

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public void setHead(Head head){
		this.head=head;
		head.setType("scrollview");
	}

	public void setListener(LoadListener l){
		this.listener=l;
	}

	public void setUrl(String url){
		this.url=url;
	}

	public void setLimit(int limit){
		this.limit=limit;
	}

	public void setLoad(ImageView load){
		this.load=load;
	}

	// 按下时记下位置；子 View 接住按下事件时 onTouchEvent 收不到它
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction()==MotionEvent.ACTION_DOWN){
			firstY=(int) ev.getRawY();
			// 动画 fillAfter 会一直设置头部，下拉前先去掉
			if (head!=null && state.equals("ready"))head.clearAnimation();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y=(int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (head==null || state.equals("loading"))break;
			// Half the finger distance: with limit 140, a 300 px drag gives 150 and triggers
			// setPullUp.
			int t=(y-firstY)/2;
			if (state.equals("ready")){
				if (t<=0 || getScrollY()!=0){
					firstY=y;
					break;
				}
				state="pull";
			}
			// Comparing with the previous top notifies the head once per crossing.
			if (t>=limit && top<limit)head.setPullUp();
			if (t<limit && top>=limit)head.setPullDown();
			top=Math.max(t,0);
			head.setHeadTop2(top);
			// Consume the move so the ScrollView does not also scroll while pulling.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state.equals("pull")){
				if (top>=limit){
					state="loading";
					// Keep the head shown at limit while loading.
					Back(top,limit);
					PageLoad();
				}else{
					state="ready";
					Back(top,0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void PageLoad(){
		head.FirstLoad();
		if (load!=null){
			load.setVisibility(View.VISIBLE);
			load.startAnimation(AnimationUtils.loadAnimation(context, R.anim.round_loading));
		}
		new Thread(){
			public void run(){
				// The network call runs off the main thread; the handler, created together with
				// the view, does the UI work.
				response=myURL.get(url);
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (load!=null){
				load.clearAnimation();
				load.setVisibility(View.INVISIBLE);
			}
			head.icon.clearAnimation();
			head.setPullReady();
			state="ready";
			Back(limit,0);
			// "error" 也交给 listener，由页面自行处理
			if (listener!=null)listener.change(response);
		}
	};

	// 头部从 from 动画到 to
	public void Back(int from,int to){
		top=to;
		Anim anim=new Anim(head,from,to);
		anim.setType("scrollview");
		head.startAnimation(anim);
	}
}
