/*
 * Grid adapter for one page of face images. Each cell looks up the string at its position in faces
 * as a drawable name in the app package. getCount is fixed at 21, so setFaces must supply at least
 * 21 names before the grid draws.
 */
package com.elmetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilatra.R;
import com.list.Adapter;

/**
 * 表情显示页.
 */
public class FaceAdapter extends Adapter {

	public LayoutInflater inflater;
	public String[] faces;
	public Context context;
	
	public FaceAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setFaces(String[] faces){this.faces = faces;}
	
	@Override
	public int getCount() {
		return 21;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        // Each call inflates a new item view; convertView is not reused.
        View v = inflater.inflate(R.layout.letter_face_item, null);
        ImageView image = (ImageView)v.findViewById(R.id.letter_face_image);
        String packageName = context.getApplicationInfo().packageName;
        // getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(faces[position], "drawable", packageName);
        image.setImageResource(resId);
        return v;
    }
}
