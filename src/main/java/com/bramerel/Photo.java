/*
 * Describes one selectable image by id, path, size and a checked flag, plus message id, url and
 * state fields set later. The constructor also builds path2: the path followed by a query string
 * carrying the aspect ratio, a shrink scale and the size.
 */
package com.bramerel;

import java.io.Serializable;
import java.math.BigDecimal;

public class Photo implements Serializable {

	private static final long serialVersionUID = 8682674788506891598L;
	private int id;
	private String path;
	private boolean checked;

	public int width;
	public int height;
	public float scale=1;
	public double ratio;
	public String path2="";

	public Photo(int id, String path, int width, int height) {
		this.id = id;
		this.checked = false;

		this.width = width;
		this.height = height;
		
		this.path  = path;

		// A zero height would divide by zero, so ratio and path2 use 600x600 instead; only the
		// local copies change, and the width and height fields keep the values passed in.
		if(height==0){
			height=600;
			width=600;
		}

		float width2=width;
		float height2=height;
		
		double ratio=new BigDecimal(width2 / height2).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
		float scale=1;
		//当图片尺寸超过600px时候，按比例缩小
		if(width>600){ 
			// Example: width 1200, height 800 gives ratio 1.5 and scale 600/1200 = 0.5, so path2
			// ends in ?ratio=1.5&scale=0.5&width=1200&height=800; scale is cut, not rounded, to
			// three places (width 700 gives 0.857).
			scale=new BigDecimal(600 / (float) width).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
		}
		this.ratio=ratio;
				//&width=720&height=480
		path2=path+"?ratio="+ratio+"&scale="+scale+"&width="+width+"&height="+height;
	}

	public String msg_id;

	public void setMsgId(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getMsgId() {
		return msg_id;
	}


	public String url;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public String state = "";

	public void setState(String state) {
		this.state = state;
	}




	@Override
	public String toString() {
		return "Photo [id=" + id + ", path=" + path + ", checked=" + checked
				+ "]";
	}

	public int getID() {
		return this.id;
	}

	public boolean getChecked() {
		return this.checked;
	}

	public void setChecked(boolean bl) {
		this.checked = bl;
	}

	public String getPath() {
		return this.path;
	}
	
	public String getPath2() {
		return this.path2;
	}

}
