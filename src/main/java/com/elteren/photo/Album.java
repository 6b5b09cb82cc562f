/*
 * Serializable value object for one photo album: a name, a cover photo id and path, a timestamp
 * and its photos, filled by calling AddPhoto once per photo.
 */
package com.elteren.photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album implements Serializable {
	
	private static final long serialVersionUID = 1L;
		private String name;
		private int count ;
		private int first_id;
		private String first_path;
		private long time;
		/**
		 * getPhotos returns this list itself, so callers share it.
		 */
		private List<Photo> Photos = new ArrayList<Photo>();
	
	public Album(){
		
	}
	
	public Album(String name, int id, String path, long time){
		count = 0;
		this.name = name;
		this.first_id = id;
		this.first_path = path;
		this.time = time;
	}
	
	public List<Photo> getPhotos(){
		return Photos;
	}
	
	/**
	 * count is kept apart from the list, so photos added straight into getPhotos() leave getCount
	 * unchanged.
	 */
	public void AddPhoto(Photo photo){
		Photos.add(photo);
		count = count + 1;
	}
	
	/**
	 * Returns the cover photo's id.
	 */
	public int getFirstId(){
		return first_id;
	}
	
	public String getPath(){
		return this.first_path;
	}
	
	public int getCount(){
		return count;
	}
	
	public String getName(){
		return name;
	}
	
	public long getTime(){
		return time;
	}

	@Override
	public String toString() {
		return "Album [name=" + name + ", count=" + count + ", first_id="
				+ first_id + ", Photos=" + Photos + "]";
	}

	
	
	
}
