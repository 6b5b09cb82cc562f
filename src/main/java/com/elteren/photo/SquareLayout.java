/*
 * RelativeLayout that always lays itself out as a square whose side equals the width it is given.
 */
package com.elteren.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context) {
		super(context);
	}
	
	@Override
//	重写onMeasure方法设置SquareLayout宽高一致
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A minimum size of 0 makes the size come only from the parent's specs. The measured width
        // then becomes an EXACTLY spec for both dimensions, so a parent offering 300 by 500 yields
        // 300 by 300.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 
               getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        
        //高度与宽度一致
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }
}
