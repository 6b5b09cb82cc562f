/*
 * Share-menu row built as a compound view: the attribute constructor inflates share_menu, fills
 * the title and text views from android:title and android:text, and uses android:tag both as the
 * icon's drawable name and, after stripping, as the platform key. A click publishes that key and
 * an optional amount through static ShareAction fields, then opens ShareActivity with the key as
 * the "pf" extra. When ShareAction.action is "unlock", setDialog must have been called before the
 * click, because the handler dismisses that dialog.
 */
package com.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.ShareDialog;
import com.brilatra.R;
import com.brilatra.ShareAction;
import com.brilatra.ShareActivity;

import tools.Say;
import tools.User;

public class ShareMenu extends RelativeLayout implements View.OnClickListener { 
	public ImageView icon;
	public TextView title;
	public TextView text;
	
	public Context context;
	String tag="";
	public ShareDialog dlg;
	User user; 

	public ShareMenu(Context context){
    	super(context);
    	this.context=context;
	}
	public ShareMenu(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context=context;
		user=new User(context);
		
	    LayoutInflater.from(context).inflate(R.layout.share_menu, this,true); 
	    icon = (ImageView) findViewById(R.id.icon); 
	    title = (TextView) findViewById(R.id.title); 
	    text = (TextView) findViewById(R.id.text); 

		setOnClickListener(this);
		
		 
		// These are read from the android namespace, so a layout sets them as android:title,
		// android:tag and android:text; an absent attribute comes back as null.
		String titleStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
		tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");		
		String textStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		title.setText(titleStr);
		text.setText(textStr);

		//tag 同时作为图标资源名
		if(tag!=null){
			String packageName=context.getApplicationInfo().packageName;
			// getIdentifier returns 0 when no drawable has this name.
			int resId= context.getResources().getIdentifier(tag, "drawable", packageName);   
			icon.setImageResource(resId);
		}else{
			icon.setVisibility(View.GONE);
		}
		
		this.setClickable(true);
    }  
	public void setDialog(ShareDialog dlg){
    	this.dlg=dlg;
    } 
	/**
	 * Rounds to the nearest pixel, e.g. 10dp at density 2.75 gives 27.5 + 0.5, cast to 28.
	 */
	public int dip2px(float dpValue) {
		  float scale = context.getResources().getDisplayMetrics().density;
		  return (int) (dpValue * scale + 0.5f);
	 	}
	public void setTitle(String s){
		title.setText(s);
	}
	public void setText(String s,int color){
		// Both setText overloads show the view first, so text hidden earlier becomes visible
		// again.
		text.setVisibility(View.VISIBLE);
		text.setText(s);
		text.setTextColor(color);
	}
	public void setText(String s){
		text.setVisibility(View.VISIBLE);
		text.setText(s);
	}
	@Override
	public void onClick(View v) { 
		// For example, tag "share_abc" becomes "shareabc" and then "abc"; a null tag gives "".
		String pf=tag==null?"":tag.replace("_", "").replace("share", "");
		// Written before the null check below, so even a click that only shows the error leaves pf
		// updated.
		ShareAction.pf=pf;
		if(ShareAction.action==null){
			Say.show(context, "info", "分享错误 请重新尝试");
			return;
		}

		//解锁时关闭对话框
		if(ShareAction.action.equals("unlock")){
			dlg.dismiss(); 
		}

		//有后台数据 
		if(this.getContentDescription()!=null){
			// The content description carries server data, and user.Request is queried for its
			// "action" and "amount" keys.
			String var_action=this.getContentDescription().toString();
			String action=user.Request(var_action, "action");
			String amount=user.Request(var_action, "amount");
			// For any other action, ShareAction.amount keeps whatever value it held before.
			if(action.equals("income")||action.equals("coin"))
				ShareAction.amount=amount;			
		}

		// The key reaches ShareActivity both through ShareAction.pf and through this extra.
		Intent intent=new Intent(context,ShareActivity.class);  
		Bundle bundle=new Bundle(); 
		bundle.putString("pf", pf);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
