/*
 * Callback contract for a wheel selector whose selected index changed during a drag.
 */
package com.wheelview;

/**
 * 滚轮选中项改变时回调，oldValue/newValue 为前后的下标。
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView view, int oldValue, int newValue);
}
