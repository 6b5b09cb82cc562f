/*
 * Plain holder whose three public fields are set once by the constructor.
 */
package com.my;

/**
 * MenuDialog 的一项：图标(0 为无图标)、id、显示文字。
 */
public class MenuItem {
	public int img;
	public String id;
	public String value;

	public MenuItem(int img, String id, String value){
		this.img=img;
		this.id=id;
		this.value=value;
	}
}
