/*
 * Reports permission states as "yes" or "no" strings and uses them to show or hide views. App-op
 * checks go through checkOp, which calls AppOpsManager.checkOpNoThrow by reflection; an allowed
 * result, or -1 when no check ran, counts as yes. getUrl joins three states into query text, and
 * Visible applies a four-word rule read from an XML element to a view. Overlay and
 * battery-optimization states come from Settings and PowerManager on API 23 and later.
 */
package com.renmetix;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.dom4j.Element;

import java.lang.reflect.Method;

public class Xiaomi
{

	Context context;

	public Xiaomi(Context c)
	{
		this.context = c;
	}

	public String getUrl()
	{
		int sdk = Build.VERSION.SDK_INT;

		// Example result: "&auto=yes&bg=no&lock=yes".
		String url = "";
		url += "&auto=" + auto();
		url += "&bg=" + bg();
		url += "&lock=" + lock();
		return url;
	}

	/**
	 * A child element named visible wins over the attribute of that name; empty or "null" text
	 * leaves v unchanged.
	 */
	public void Visible(Element el, View v)
	{
		String visible = "";
		if (el.element("visible") != null)
		{
			visible = el.element("visible").getText();
		}
		if (visible.equals("") && el.attribute("visible") != null)
		{
			visible = el.attribute("visible").getText();
		}
		if (!visible.equals("") && !visible.equals("null"))
		{
			// Rule words are role, an unused word, value and action, split on single spaces; fewer
			// than four words throws. Example: "battery is no gone" hides v when getBattery
			// returns no.
			String arr[] = visible.split(" ");
			String role = arr[0];
			String attr = arr[1];
			String v_ = arr[2];
			String ac = arr[3];

			// Each role is checked separately, and an action other than visible or gone changes
			// nothing.
			if (role.equals("battery") && getBattery().equals(v_))
			{
				if (ac.equals("visible"))
					v.setVisibility(View.VISIBLE);
				if (ac.equals("gone"))
					v.setVisibility(View.GONE);
			}

			if (role.equals("overlay") && getOverlay().equals(v_))
			{
				if (ac.equals("visible"))
					v.setVisibility(View.VISIBLE);
				if (ac.equals("gone"))
					v.setVisibility(View.GONE);
			}

			if (role.equals("auto") && String.valueOf(auto()).equals(v_))
			{
				if (ac.equals("visible"))
					v.setVisibility(View.VISIBLE);
				if (ac.equals("gone"))
					v.setVisibility(View.GONE);
			}
			if (role.equals("bg_lock") && String.valueOf(bg_lock()).equals(v_))
			{
				if (ac.equals("visible"))
					v.setVisibility(View.VISIBLE);
				if (ac.equals("gone"))
					v.setVisibility(View.GONE);
			}
		};

	}

	/**
	 * Returns yes only when both bg and lock are yes.
	 */
	public String bg_lock()
	{
		String result = "yes";
	String bg = bg();
	String lock = lock();
	if (!bg.equals("yes") || !lock.equals("yes"))
			result = "no"; 
		return result;
	}
		
	public String auto()
	{
		// Same rule as bg, lock and float2: MODE_ALLOWED or -1 gives yes, and any other mode gives
		// no.
		int op = checkOp(10008);
		String answer = "yes";
		if(!(op == AppOpsManager.MODE_ALLOWED || op == -1))
		{
			
			answer = "no";
		}
		//ALLOW=0,IGNORE=1,ERRORED=2,DEFAULT=3
	
		return answer;
	
	}
	

	public String bg()
	{
		int op = checkOp(10021);
		String answer = "yes";
		if(!(op == AppOpsManager.MODE_ALLOWED || op == -1))
		{
			
			answer = "no";
		}
		//ALLOW=0,IGNORE=1,ERRORED=2,DEFAULT=3
	
		return answer;
	
	}
	
	public String lock()
	{
		int op = checkOp(10020);
		String answer = "yes";
		if(!(op == AppOpsManager.MODE_ALLOWED || op == -1))
		{
			
			answer = "no";
		}
		//ALLOW=0,IGNORE=1,ERRORED=2,DEFAULT=3
	
		return answer;
	
	}
	public String float2()
	{
		int op = checkOp(24);
		String answer = "yes";
		if(!(op == AppOpsManager.MODE_ALLOWED || op == -1))
		{
			answer = "no";
		}
		//ALLOW=0,IGNORE=1,ERRORED=2,DEFAULT=3
	
		return answer;
	
	}
	/**
	 * Returns -1 below KitKat or when the reflective call fails, so callers then report yes;
	 * otherwise it returns the mode for this app's uid and package.
	 */
	public int checkOp(int o)
	{
		int result = -1;

		int version=Build.VERSION.SDK_INT; 
		if(version >= Build.VERSION_CODES.KITKAT)
		{
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Integer class_OP_AUTO_START_ENUM = 0;
			try
			{


				Method method_checkOp = manager.getClass().getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				result = (Integer) method_checkOp.invoke(manager, o,
														 android.os.Process.myUid(), context.getPackageName());

			}
			catch (Exception e)
			{

			}
		}
		return result;
	}

	// 悬浮窗权限
	public String getOverlay()
	{
		String result = "yes";
	
		try
		{
			// Below API 23 the answer stays yes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!Settings.canDrawOverlays(context))
					result = "no";
			}
			
		}
		catch (Exception e)
		{

		}
		return result;
	}


	public String getBattery()
	{
		String result = "yes";

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				boolean ok = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
				if (!ok)result = "no";
			}
			
		}
		catch (Exception e)
		{

		}
		
		// If no activity handles this request intent, the result is yes regardless of the check
		// above.
		Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		intent.setData(Uri.parse("package:" + context.getPackageName())); 
		
		if (intent.resolveActivity(context.getPackageManager()) == null)
			result = "yes";

		return result;
	}

	public boolean exist(String pkg_name, String name)
	{
		Intent temp = new Intent();
		temp.setComponent(new ComponentName(pkg_name, name));
	
	
		// True when the explicit component resolves to an installed activity.
		return !(context.getPackageManager().resolveActivity(temp, 0) == null);
	}

	public String getStyle()
	{
		// Reports whether that settings activity exists as "&other_permisstion=yes" or "=no".
		return "&other_permisstion=" + (exist("com.miui.securitycenter", "com.miui.permcenter.settings.OtherPermissionsActivity") ?      
				"yes": "no");
	}
};
