/*
 * Holds one image URL and is Serializable so it can be passed in an Intent extra.
 */
package com.bramerel;

import java.io.Serializable;

/**
 * 一张图片的地址，供大图浏览(PhotoViewActivity)传递。
 */
public class Pic implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;

	public Pic(String url) {
		this.url = url;
	}
}
