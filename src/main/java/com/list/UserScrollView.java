/*
 * Pull-to-refresh ScrollView: a drag at scroll position zero pulls a header box down by changing
 * its padding, and releasing past hide_height starts a background HTTP fetch of url. Back animates
 * the padding with Anim2, and the animation's end callback drives state from ready to pull to
 * loaded and back to ready, then hands the response to the LoadListener. setBox, setLoad and
 * setListener must be called before touches or loads, because those paths dereference box, load
 * and listener.
 */
package com.list;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilatra.R;

import tools.myURL;

public class UserScrollView extends ScrollView implements AbsListView.OnScrollListener {

	LoadListener listener ;
	
	public void setListener(LoadListener l){
		this.listener = l;
	}
	
	public UserScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public UserScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public Context context;
	
	public ImageView load;
	
	public void setLoad(ImageView imgview) {
		this.load = imgview;
	}
	
	/**
	 * setHeadTop subtracts this from the top padding, so with the default 140 a top of 0 gives
	 * padding -140 and setHeadTop(60) gives -80.
	 */
	int hide_height = 140; // 下拉刷新区域的高度,超过这个高度就满足下拉刷新的预处理条件
	public String state = "ready"; // 状态 ready-准备开始 pull-拉下中 loaded-加载完成
	public String pull = "half"; // 下拉状态 half-下拉未超过阈值，full-下拉超过了阈值
	public int top = 0;
	public String url = "";
	public String response = "";
	public boolean lock = false;
	
	public void startLoad(){
		load.setImageResource(R.anim.loading);
		load.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) load.getDrawable();
		anim.start();
	}
	
	public void showLoad(){
		load.setImageResource(R.drawable.loading_1);
		load.setVisibility(View.VISIBLE);
		
	}
	
	public void closeLoad(){
		load.setImageResource(R.drawable.loading_1);
		load.clearAnimation();
		load.setVisibility(View.INVISIBLE);
	}
	
	public void init(){
		state = "ready";
		firstY = 0;
		setHeadTop(0);
	}

	public void setHideHeight(int i) { //下拉刷新区域的高度
		hide_height = i;
	}

	public void setUrl(String str) {
		url = str;
	}

	LinearLayout box;

	public void setBox(LinearLayout box) {

		this.box = box;
		Back();
	}

	public int firstY;
	public String touch = "up";
	public LayoutInflater inflater;

	boolean iftop = false;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int y = (int) ev.getRawY(); // 触屏的事件位置

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN: // 触摸开始
			ActionDown(y);
			break;

		case MotionEvent.ACTION_MOVE: // 触摸移动
			ActionMove(y);
			break;
		case MotionEvent.ACTION_UP: // 触摸结束
			ActionUp();
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}
	
	public void setHeadTop(int i){
		int top = i;
		// Negative values are clamped to 0, so the padding never goes below -hide_height.
		if(i <= 0){
			top = 0;
		}
		int left = box.getPaddingLeft();
		int right = box.getPaddingRight();
		int bottom = box.getPaddingBottom(); 
		
		box.setPadding(left, top-hide_height, right, bottom);
	}
	
	public void ActionDown(int y){
		firstY = y;
		box.clearAnimation();
	}
	
	public void LockList(){
		setEnabled(false);
	}
	
	public void UnlockList(){
		this.setEnabled(true);
	}
	
	public void ActionMove(int y){
		setEnabled(false);
		if(state.equals("ready") && !ScrollTop()){ //准备状态且不在顶部，直接退出
			return;
		}
		
		// The first move after a release only records the start point, so the drag distance is
		// measured from where pulling began.
		if(touch.equals("up")){
			firstY = y;
			box.clearAnimation();
			touch = "move";
			return;
		}
		
		Log.i("--", "-----------------top:" + top + "-----hide_height:" + hide_height );

		int tempTop = y - firstY;
		
		if(state.equals("ready") && ScrollTop() && tempTop > 0){ //如果是滚动到顶部的拖拽，需进行刷新处理
			state = "pull";
			pull = "half";
		}
		
		if(state.equals("pull")){ 
			LockList();
			// The header moves at half the finger's speed. A 300-pixel drag gives top 150, past
			// the default 140, which flips pull to full and shows the loading image.
			top = tempTop/2;
			setHeadTop(top);
			
			
			if(top >= hide_height && pull.equals("half")){
				//下拉超过hide_height时切换为full
				pull = "full";
				load.setVisibility(View.VISIBLE);
				load.clearAnimation();
			}
			
			// Dragging back under the threshold before release returns pull to half, so releasing
			// then cancels the refresh.
			if(top < hide_height && pull.equals("full")){
				pull = "half";
				load.setVisibility(View.INVISIBLE);
			}
			
		}
	}

	public void ActionUp() {
		
		setEnabled(true);
		touch = "up";
		if(state.equals("pull")){
			Back();
		}
	}

	public void FirstLoad(){
		//第一次加载
		if(!lock){
			PageLoad();
		}
	}
	
	/**
	 * lock blocks a second fetch until PageLoaded clears it. The worker thread only posts a
	 * message, and both codes, -1 for error and 1 for success, run the same PageLoaded, so an
	 * "error" response still reaches the listener.
	 */
	public void PageLoad() {
		startLoad();
		lock = true;
		new Thread() {
			public void run() {
				response = myURL.get(url);
				
				if( response.equals("error") ){
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(1);
				}

			}
		}.start();

	}
	
	public void PageLoaded() {
		
		closeLoad();
		lock = false;
		state = "loaded";
		Back();
		
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
			PageLoaded();
			
		}
	};

	/**
	 * Animates from top to 0 for a cancelled pull, from top to hide_height to hold the header open
	 * while loading, and from hide_height to 0 once loaded; the loaded case wins because it is
	 * checked last.
	 */
	public void Back() { //弹回头部
		int startHeight = top;
		int endHeight = 0;
		
		if(pull.equals("full")){
			//保持高度于hide_height
			startHeight = top;
			endHeight = hide_height;
		}
		
		if(state.equals("loaded")){
			//列表加载完成时，从hide_height收回
			startHeight = hide_height;
			endHeight = 0;
		}
		
		
		Anim2 anim = new Anim2(box, startHeight, endHeight);
		anim.setHideHeight(this.hide_height);
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
			
				UserScrollView.this.box.clearAnimation();
				// After the collapse, return to ready and deliver the response. Otherwise a full
				// pull starts the fetch and a half pull just returns to ready.
				if(state.equals("loaded")){
					//列表加載數據完成，列表更新
					state = "ready";
					listener.change(response);
				} else {
					if(pull.equals("full")){
						FirstLoad();
					}
					
					if(pull.equals("half")){
						state = "ready";
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
		});
		box.startAnimation(anim);
	}

	public void Log(String str) {
		Log.i("log", str);
	}

	public boolean ScrollTop() {
		int sy = getScrollY();
		Log("scrollY:" + sy);
		if (sy == 0) {
			// 当前滚动条在顶部的时候
			return true;

		} else {
			return false;
		}

	}


	public interface LoadListener {
		public void change(String str);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	}
}
