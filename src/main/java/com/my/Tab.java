/*
 * Horizontal tab strip: comma-separated labels from android:contentDescription, or from setNames,
 * are each inflated from the item layout into content, and each item gets its index as its id. A
 * view named line slides under the selected tab through TranslateAnimation, starting from old_x,
 * the x where the previous animation ended. A tab click restyles the labels, moves an attached
 * ViewPager, animates the line over 200 ms, and sets lock for 500 ms. While lock is set, Move,
 * which slides the line from a position and an offset, does nothing. cur is the index of the
 * highlighted label.
 */
package com.my;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilatra.R;

public class Tab extends RelativeLayout  {

	String des="";
	int layoutId=0;
	int itemId=0;
	public Context context;
	public LinearLayout content;	
	LayoutInflater layoutInflater; 
	public View line;
	/**
	 * Field initializers run inside super(...), before the constructor body, so the colours load
	 * when construction starts.
	 */
	int color=getResources().getColor(R.color.tab_color);
	int colorCur=getResources().getColor(R.color.tab_color_cur);
	/**
	 * Index highlighted while items are built and where the line is first placed; the constructors
	 * build at once, so setFirst only takes effect on a later initView or setNames.
	 */
	public int first=0;
	/**
	 * Translation at which the last line animation ended; the next animation starts here.
	 */
	float old_x=0;
	float new_x=0;
	public int cur=0;
	boolean lock=false;

	ViewPager viewPager;
	
	public Tab(Context context){
		super(context); 
		this.context=context; 
	}
	
	/*
	 * in:contentDescription
	 * out:view
	 * */
	public Tab(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context=context; 
 		des=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
		init(R.layout.tab,R.layout.tab_item);
	}
	/*
	 * in:contentDescription layoutId,itemId
	 * out:view
	 * */	 
	public Tab(Context context, AttributeSet attrs,int layoutId,int itemId){
		super(context, attrs);
		this.context=context;
		this.layoutId=layoutId;
		this.itemId=itemId;
 		des=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "contentDescription");
		init(layoutId,itemId);
	}	 
 
	/**
	 * Must run before any other method, because content and line come from this layout; the item
	 * layout must contain tab_text.
	 */
	public void init(int layoutId,int itemId){		
		this.layoutId=layoutId;
		this.itemId=itemId;
		LayoutInflater.from(context).inflate(layoutId, this,true);
		line=(View)findViewById(R.id.line);
		content=(LinearLayout) findViewById(R.id.content);  
		initView(); 
	}

	public void setFirst(int first) {
		this.first=first;
	}

	public void initView(){ 
		content.removeAllViews();		
		layoutInflater=LayoutInflater.from(context);
		// For example, "A,B,C" gives three items with ids 0, 1 and 2.
		String[] arr=des.split(",");
		for (int i = 0; i < arr.length; i++) {
			//添加子布局
			View view=layoutInflater.inflate(itemId, null,false);
			TextView tv= (TextView) view.findViewById(R.id.tab_text);
			tv.setText(arr[i]); 	
			
			//首项设置颜色
			if(i==first)
				setCurStyle(tv);
				
			view.setContentDescription(arr[i]);
			view.setOnClickListener(listener);
			// The shared listener reads the position back from this id.
			view.setId(i);
			content.addView(view) ;
			// LinearLayout assigns these params during addView, so they exist only after it.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			layoutParams.leftMargin=dip2px(0);
			layoutParams.rightMargin=dip2px(0);
		}
		
    	// Placing the line needs real widths, which exist only after layout; the listener runs
    	// once and then removes itself.
    	ViewTreeObserver vto = line.getViewTreeObserver();  
        //线条初始位置    
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
            @SuppressWarnings("deprecation")
			public void onGlobalLayout() {				
 				setPosFast(first);  
				line.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
        
	}
		
	View.OnClickListener listener=new View.OnClickListener() { 
	@Override
		public void onClick(View view) {
			int id=view.getId();
			setCurStyle(id); 
			if(viewPager!=null)
				viewPager.setCurrentItem(id,true);

			// Blocks Move during the click animation, so scroll callbacks from setCurrentItem do
			// not jump the line; released after 500 ms.
			lock=true;
			//线条滑动
			new_x=getViewX(id);
			LineX((int) new_x, 200);
			
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	lock=false;
			    }
			}, 500);
		}
	};
    public void setNames(String des){
 		this.des=des;
		initView();
	}
	/**
	 * fillAfter keeps the line at x after the animation ends; callers pass 0 or 1 ms for a
	 * near-instant jump.
	 */
	public void LineX(int x,long time) {
		TranslateAnimation translateAnimation = new TranslateAnimation(old_x,x,
			    0, 0);
	    translateAnimation.setInterpolator(new DecelerateInterpolator());	
	    translateAnimation.setDuration(time);	    
	    translateAnimation.setFillAfter(true);
	    line.startAnimation(translateAnimation); 
		 old_x=x;
	}
	/* 切换颜色 */
	public void setCurStyle(int current) {
		// The previous label loses the current style first, so exactly one label stays bold once
		// cur and current are valid child indexes.
		TextView tvPre= (TextView) content.getChildAt(cur).findViewById(R.id.tab_text);
		tvPre.setTextColor(color); 
		tvPre.getPaint().setFakeBoldText(false); 		
		
		cur=current;
		TextView tv= (TextView) content.getChildAt(current).findViewById(R.id.tab_text);
		tv.setTextColor(colorCur); 
		tv.getPaint().setFakeBoldText(true);		

	}
	/**
	 * Styles only the given view and leaves cur and the other labels alone; used while the items
	 * are built.
	 */
	public void setCurStyle(TextView tv) {
		tv.setTextColor(getResources().getColor(R.color.tab_color_cur)); 
		tv.getPaint().setFakeBoldText(true);	 
	} 
	public void setText(int child,String s) {
		TextView tv= (TextView) content.getChildAt(child).findViewById(R.id.tab_text);
		tv.setText(s);
	}	
	
	public float getViewX(int current) {
		View view= content.getChildAt(current);
		new_x=view.getX()+view.getMeasuredWidth()/2.0f-line.getMeasuredWidth()/2.0f;
		return new_x;
	}	
	 
	/**
	 * Interpolates between two tabs: position 1 with offset 0.25, tabs at 100 and 300, gives 150;
	 * it reads child position+1, so that child must exist.
	 */
	public void Move(int position, float positionOffset) {  
		if(lock)
			return;
		float x=getViewX(position);
		float x2=getViewX(position+1);
		new_x=x+(x2-x)*positionOffset;		 
		
		LineX((int) new_x, 1);
	}
	 
	public int dip2px(float dpValue) {
		  float scale = context.getResources().getDisplayMetrics().density;
		  return (int) (dpValue * scale + 0.5f);
	}
	 
	
	/**
	 * Both setPos methods set cur without restyling the labels, and they differ only in duration
	 * (1 ms versus 0 ms).
	 */
	public void setPosSmooth(int current) { 
		cur=current;
		View view= content.getChildAt(current);
		new_x=view.getX()+view.getWidth()/2.0f-line.getWidth()/2.0f; 
		LineX((int) new_x,1);
 	}	 	
	public void setPosFast(int current) { 
		cur=current;		
		View view= content.getChildAt(current);
 		new_x=view.getX()+view.getWidth()/2.0f-line.getWidth()/2.0f; 
		LineX((int) new_x,0);
 	}	 	

	public void setViewPager(ViewPager mPager) {
		this.viewPager=mPager;
		
	}
 	

}
