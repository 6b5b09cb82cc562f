/*
 * One settings entry with a number, a title, a remark, a button and a container for pictures. The
 * full constructor fills the texts and wires the button to Action. Action reads cls as a keyword:
 * battery requests the battery-optimization exemption and detail opens this app's details page.
 * Any other value is taken as the activity class to start in package pkg. The attribute
 * constructor only looks up the texts and the button; it leaves pics, pkg and cls unset and
 * attaches no listener.
 */
package com.my;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetView extends RelativeLayout{
	public TextView c_num;
	public TextView c_title;
	public TextView c_remark;
	Button btn;
	public String cls;
	public String url;
	public String pkg;
	public Context context;
	LinearLayout pics;
	public SetView(Context context,AttributeSet attrs) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.set_view, this, true);
		this.context=context;
		
		c_num=(TextView) this.findViewById(R.id.set_num);
		c_title=(TextView) this.findViewById(R.id.set_title);
		c_remark=(TextView) this.findViewById(R.id.set_remark);
		
		btn=(Button) this.findViewById(R.id.set_btn);
	}
	public SetView(Context context,String num,String title,String remark,String pkg,String cls,String url) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.set_view, this, true);
		
		this.context=context;
		this.url=url;
		
		c_num=(TextView) this.findViewById(R.id.set_num);
		c_title=(TextView) this.findViewById(R.id.set_title);
		c_remark=(TextView) this.findViewById(R.id.set_remark);
		
		c_num.setText(num);
		c_title.setText(title);
		c_remark.setText(remark);
		
		btn=(Button) this.findViewById(R.id.set_btn);
		
		btn.setOnClickListener(click);
		
		this.pkg=pkg;
		this.cls=cls;
		
		pics=(LinearLayout)this.findViewById(R.id.pics);
	}
	View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.set_btn)
			{
				Action();
			}
		}
	};
	public void Action()
	{
		// cls is compared without a null check, so it must already be set; only the full
		// constructor sets it.
		if(cls.equals("battery")) { Battery();return;}
		if(cls.equals("detail")) {Detail();return;}
		Intent i=new Intent();
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    ComponentName cmp = new ComponentName(pkg, cls); 
    	i.setComponent(cmp);
    	context.startActivity(i);
	}
	public void AddPic(SetPic setPic)
	{
		pics.addView(setPic);
		// pics gave setPic LinearLayout params when it was added, so this cast holds. The margins
		// are raw pixels, not dp.
		LinearLayout.LayoutParams params=(android.widget.LinearLayout.LayoutParams) setPic.getLayoutParams();
		params.setMargins(10, 10, 10, 10);
		setPic.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	public void Detail()
	{
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Gingerbread and later use the application-details settings action with a package: URI
		// for this app. Older releases name the settings activity directly and pass the package as
		// an extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
		} 
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
		}
		context.startActivity(localIntent);
	}
	public void setData(String json)
	{
		try {
			// Malformed JSON or a missing key stops the method at that point: texts already set
			// keep their new values and the rest keep their old ones.
			JSONObject data=new JSONObject(json);
			c_num.setText(data.getString("num"));
			c_title.setText(data.getString("title"));
			c_remark.setText(data.getString("remark"));
		} catch (JSONException e) {}
		
	}
	@TargetApi(Build.VERSION_CODES.M)
	public void Battery()
	{
        // The battery-optimization exemption exists only from Android M onward, so on older
        // releases the method does nothing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // No request is needed when optimizations are already ignored.
            if(powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) return;
        } else return;
        // Asks the system to let this app ignore battery optimizations; the package: URI names the
        // app.
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        context.startActivity(intent);
	}
}
