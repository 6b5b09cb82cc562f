/*
 * Holds one local photo folder: its name, the id and path of its first image, a time value and the
 * photos added to it. AddPhoto appends to the list and raises count together, so getCount and size
 * agree unless the live list returned by getPhotos is changed directly.
 */
package com.bramerel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 存放本地相册信息的数据类
 */
public class Album implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Photo> Photos = new ArrayList<Photo>(); // 所有的图片

	private String name; // 文件夹名称

	private int count; // 图片的数量

	private int first_id;// 第一张图片
	
	private String first_path;
	
	private long time;

	public Album() {
		
	}

	public Album(String name, int first_id,String first_path,long time) {
		count = 0;
		this.name = name;
		this.first_id = first_id;
		this.first_path=first_path;
		this.time=time;
	}

	public int size() {
		return Photos.size();
	}

	public Photo get(int index) {
		
		return Photos.get(index);
	}

	public List<Photo> getPhotos() {
		return Photos;
	}

	/**
	 * Adding photos here keeps count equal to the list size; adding them through getPhotos would
	 * not raise count.
	 */
	public void AddPhoto(Photo photo) {
		Photos.add(photo);
		count++;	
	}
	
	public int getFirstId() {

		return first_id;
	}
	
	public String getPath() {
		return first_path;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
	
	@Override
	public String toString() {
		return "Album [name=" + name + ", count=" + count + ", first_id="
				+ first_id + ", Photos=" + Photos + "]";
	}
	
	public int index_album;
	
}
