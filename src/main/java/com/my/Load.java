package com.my;

import android.content.Context;

import com.dialog.LoadDialog;

/**
 * 加载中遮罩：Load.show(context) 显示，Load.close() 关闭；
 * 已显示时再 show 不会叠加，没有显示时 close 也不出错。
 */
public class Load {

	/**
	 * One shared dialog; show is skipped when it is already visible.
	 */
	public static void show(Context context){
		LoadDialog dlg=LoadDialog.getInstance(context);
		if (!dlg.isShowing()){
			dlg.show();
		}
	}

	public static void close(){
		LoadDialog.close();
	}
}
