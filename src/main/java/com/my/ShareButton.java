/*
 * A menu row with an icon, a title and a text, configured from android:title, android:tag and
 * android:text in the layout XML. The tag names a drawable that is looked up by name at run time;
 * without a tag the icon is hidden. Only the attribute constructor inflates the layout and creates
 * the User, so after the one-argument constructor the view fields are null. setDialog only stores
 * a ShareDialog in the public dlg field.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.ShareDialog;
import com.brilatra.R;

import tools.User;

public class ShareButton extends RelativeLayout {
	public Context context;
	public ImageView icon;
	public TextView title;
	public TextView text;
	String tag="";
	User user;
	public ShareButton(Context context) {
		super(context);
		this.context=context;
	}
	public ShareButton(Context context,AttributeSet atts) {
		super(context,atts);
		this.context=context;
		user=new User(context);
		
		LayoutInflater.from(context).inflate(R.layout.share_menu, this, true);
		icon=(ImageView) this.findViewById(R.id.icon);
		title=(TextView) this.findViewById(R.id.title);
		text=(TextView) this.findViewById(R.id.text);
		
		String iTitle=atts.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
		String iTag=atts.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		String iText=atts.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		// Stores the tag attribute, which can be null when the attribute is absent.
		tag=iTag;
		
		title.setText(iTitle);
		
		text.setText(iText);
		
		// the tag attribute names the drawable used as icon
		if(iTag!=null){
			String packageName = context.getApplicationInfo().packageName; 
			// getIdentifier returns 0 when no drawable has that name, and the icon then shows no
			// image.
			int id=context.getResources().getIdentifier(iTag, "drawable", packageName);
			icon.setImageResource(id);
		}else{
			icon.setVisibility(View.GONE);
		}
	}
	public ShareDialog dlg;
	public void setDialog(ShareDialog dlg){
		this.dlg=dlg;
	}
	public int dip2px(float dpValue) {  
        // Converts dp to pixels and rounds to the nearest pixel, as in the other rows.
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
   }
	public void setTitle(String text)
	{
		title.setText(text);
	}
	/**
	 * Both setText overloads make the text visible before setting it, so they also reveal a text
	 * that was hidden.
	 */
	public void setText(String text,int color)
	{
		this.text.setVisibility(View.VISIBLE);
		this.text.setText(text);
		this.text.setTextColor(color);
	}
	public void setText(String text)
	{
		this.text.setVisibility(View.VISIBLE);
		this.text.setText(text);
	}
}
