/*
 * A lazily created, single registry of activities. addActivity ignores repeats, and exit finishes
 * each activity, then empties the list so later calls start fresh.
 */
package com.my;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录二级页面，exit() 时一起关闭(回到主页前调用)。
 */
public class Manager {
	private static Manager instance;
	private List<Activity> list=new LinkedList<Activity>();

	public static synchronized Manager getInstance(){
		if (instance==null){
			instance=new Manager();
		}
		return instance;
	}

	public void addActivity(Activity activity){
		if (!list.contains(activity)){
			list.add(activity);
		}
	}

	public void exit(){
		for (Activity a : list) {
			if (a!=null){
				a.finish();
			}
		}
		list.clear();
	}
}
