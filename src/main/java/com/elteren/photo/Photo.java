/*
 * Builds a photo from an id and a path, passing 0 for the two remaining constructor arguments.
 */
package com.elteren.photo;

/**
 * 相册里的一张照片(id、路径、是否选中)，即 com.bramerel.Photo，尺寸未知。
 */
public class Photo extends com.bramerel.Photo {
	private static final long serialVersionUID = 1L;

	public Photo(int id, String path) {
		super(id, path, 0, 0);
	}
}
