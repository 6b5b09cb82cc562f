/*
 * Probes vendor permission extensions and system properties through reflection, then logs or shows
 * what it finds. Each vendor call is wrapped in a catch, and the int methods turn a missing class
 * or method, or an SDK below KitKat, into -99. Only onClick shows results to the user. It combines
 * a permission-declaration check, one op check, the manufacturer and a platform version property;
 * the other methods write only to the log.
 */
package com.brilatra;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.my.MyActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.Alert;
import tools.MyToast;

public class TestActivity extends MyActivity {
	
	static final String[] PERMISSIONS = new String[]{"com.huawei.permission.POPUP_BACKGROUND_WINDOW"};
	public PermissionsChecker mPermissionsChecker; 
	
	/**
	 * Queries the vendor content-provider URI and logs the cursor object when it has a first row;
	 * the cursor is closed on both branches, and any exception is logged.
	 */
	public void test3() {         
		//取得包名
        String packageName =context.getPackageName();

        //拼接URI字符串
        Uri uri = Uri.parse("content://com.huawei.permissionmanager.provider.PermissionDataProvider"
                + "/startup_can_background_activity");

        try {
            //获取ContentResolver对象
            ContentResolver resolver = context.getContentResolver();

            //获得Cursor对象
            Cursor cursor = resolver.query(uri, null, null,
                    null, null);
            if (cursor != null) {
                //Cursor移动到首位
                if (cursor.moveToFirst()) {
                    Log.e("-", "res:"+cursor.toString());
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        	Log.e("-", "res:"+e.toString());
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		mPermissionsChecker=new PermissionsChecker(context);
	}
	
	/**
	 * Returns the extension's checkHwOpNoThrow result for this app's uid and package, or -99 below
	 * KitKat or when reflection fails.
	 */
	public int checkOp_PopupBackground(Object op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Integer ret = 0;
            try {
                Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
                Method method = innerClz.getDeclaredMethod("checkHwOpNoThrow", AppOpsManager.class, int.class, int.class, String.class);
                // The class object is passed as the receiver, which Method.invoke ignores only for
                // a static method; for an instance method the call throws and the catch returns
                // -99.
                ret = (Integer) method.invoke(innerClz, manager, op, android.os.Process.myUid(), context.getPackageName());
                return ret;
            } catch (Exception e) {
                Log.e("-","error:"+e.toString());
                return -99;
            }
        }else{
        	 return  -99;
        }
    }
	
	/**
	 * Invokes getPackagesForOp with the arguments 24 and 9 and discards any result; the return
	 * value is -99 on every path.
	 */
	public int test4() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
                Method method = innerClz.getDeclaredMethod("getPackagesForOp", AppOpsManager.class, int.class, int.class);
                method.invoke(null, manager, 24, 9);
            } catch (Exception e) {
                Log.e("-","error:"+e.toString());
            }
        }
        return  -99;
    }
	
	/**
	 * Asks the extension for usage records of nine permissions over the last day and logs the
	 * returned map; -99 comes back on success and on failure alike, so the number carries no
	 * result.
	 */
	public int test() {
		Map data = new HashMap();
		Map<String, String> conditions = new HashMap<String, String>();
		List<String> limitPN = new ArrayList<String>(32);
		limitPN.add(Manifest.permission.READ_SMS);
		limitPN.add(Manifest.permission.READ_CALL_LOG);
		limitPN.add(Manifest.permission.WRITE_CALL_LOG);
		limitPN.add(Manifest.permission.READ_CONTACTS);
		limitPN.add(Manifest.permission.WRITE_CONTACTS);
		limitPN.add(Manifest.permission.ACCESS_FINE_LOCATION);
		limitPN.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		limitPN.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		limitPN.add(Manifest.permission.SEND_SMS);
		data.put("deviceLabel", context.getPackageName());
		data.put("packageName", context.getPackageName());
		data.put("gLa", limitPN);
		data.put("permissionNames", limitPN);
		// 24*60*60*1000L is 86,400,000 ms, one day; the same window is passed again as the two
		// long arguments below.
		data.put("beginTime", System.currentTimeMillis()-24*60*60*1000L);
		data.put("endTime", System.currentTimeMillis());
		data.put("flag", limitPN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Integer ret = 0;
			long currentTime=System.currentTimeMillis();
			try {
				Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
				// Looked up by its exact parameter types, so any mismatch lands in the catch and
				// returns -99.
				final Method method = innerClz.getDeclaredMethod("getPermissionUseDatabase", Context.class,AppOpsManager.class,
						Map.class, long.class,long.class);
				final Map<String, List<Map<String, String>>> rets = (Map<String, List<Map<String, String>>>) method.invoke(
						null, context.getApplicationContext(), manager, data,
						currentTime-24*60*60*1000,currentTime);
				Log.e("--","权限列表："+rets.toString());
			} catch (Exception e) {
				Log.e("-","error:"+e.toString());
				return -99;
			}
		}
		return  -99;
	}
	
	/**
	 * Runs the same kind of query through getPermissionUseHistory, passing the permission list and
	 * a look-back of 86400000 ms (one day); the result is only logged, and the return is -99
	 * either way.
	 */
	public int test2() {
        List<String> permissionNames = new ArrayList<String>(32);
        permissionNames.add(Manifest.permission.READ_SMS);//查询短信
        permissionNames.add(Manifest.permission.READ_CALL_LOG);//查询通话记录
        permissionNames.add(Manifest.permission.WRITE_CALL_LOG);//写通话记录
        permissionNames.add(Manifest.permission.READ_CONTACTS);//查联系人
        permissionNames.add(Manifest.permission.WRITE_CONTACTS);//写联系人
        permissionNames.add(Manifest.permission.ACCESS_FINE_LOCATION);//定位
        permissionNames.add(Manifest.permission.ACCESS_COARSE_LOCATION);//定位
        permissionNames.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);//位置信息访问
        permissionNames.add(Manifest.permission.SEND_SMS);//发送短信
		Map<String, String> conditions = new HashMap<String, String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Integer ret = 0;
			long currentTime=System.currentTimeMillis();
			try {
				Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
				List<String> gLa = new ArrayList<String>(10);
				final Method method = innerClz.getDeclaredMethod("getPermissionUseHistory", Context.class,AppOpsManager.class,
						List.class, long.class);
				final Map<String, List<Map<String, String>>> rets = (Map<String, List<Map<String, String>>>) method.invoke(
						null, context, manager, permissionNames,86400000);
				Log.e("--","权限列表："+rets.toString());
			} catch (Exception e) {
				Log.e("-","error:"+e.toString());
				return -99;
			}
		}
		return  -99;
	}
	
	/**
	 * Works like checkOp_PopupBackground but calls the extension's checkOp and returns -99 without
	 * logging on failure; getFields calls it for every public constant.
	 */
	public int checkOp(Object op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Integer ret = 0;
            try {
                Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
                Method method = innerClz.getDeclaredMethod("checkOp", AppOpsManager.class, int.class, int.class, String.class);
                ret = (Integer) method.invoke(innerClz, manager, op, android.os.Process.myUid(), context.getPackageName());
                return ret;
            } catch (Exception e) {
                return -99;
            }
        }else{
        	 return  -99;
        }
    }
	
	/**
	 * Logs each public field of the extension class with its value and the checkOp result for that
	 * value. f.get(null) reads static fields, and the first failure ends the whole loop through
	 * the outer catch.
	 */
	@TargetApi(23)
	public void getFields() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	try {
        		AppOpsManager manager = context.getSystemService(AppOpsManager.class);
        		Class innerClz = Class.forName("com.huawei.android.app.AppOpsManagerEx");
        		Field[] fields=innerClz.getFields();
        		for(int i=0; i<fields.length; i++) {
                   Field f = fields[i];
                   Log.e("--check--", f.getName() + "--"+f.get(null)+ "--"+ checkOp(f.get(null)));
                }
            } catch (Exception e) {}
        }
	}
	
	/**
	 * Returns the hw_sc.build.platform.version property, or an empty string when it is unset or
	 * cannot be read.
	 */
	public static String getHarmonyVersion() {
        return getProp("hw_sc.build.platform.version", "");
    }
	/**
	 * Reads android.os.SystemProperties.get(key) by reflection; a null or empty value and any
	 * Throwable all yield defaultValue.
	 */
	private static String getProp(String key, String defaultValue) {
        String value = null;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(spClz, key);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
        return value;
    }
	
	public void onClick(View v) {
		// Starts as "no", which is also the value kept when the permission is not declared on the
		// device.
		String str="POPUP_BACKGROUND_WINDOW:no,";
		PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo permission = pm.getPermissionInfo("com.huawei.permission.POPUP_BACKGROUND_WINDOW", 0);
            String brand = "androidhwext";
            // brand is a fixed non-null literal, so the test reduces to the declaring package:
            // true if it is androidhwext, false if another package declares the permission.
            if (brand != null && brand.equals(permission.packageName)) {
            	str="POPUP_BACKGROUND_WINDOW:true,";
            }else{
            	str="POPUP_BACKGROUND_WINDOW:false,";
            }
        } catch (PackageManager.NameNotFoundException e) {
        	str="POPUP_BACKGROUND_WINDOW:no,";
        }
        
		// If the permission is missing and the op check fails, the toast reads
		// "POPUP_BACKGROUND_WINDOW:no,popupback:-99".
		str=str+"popupback:"+checkOp_PopupBackground(100000);
		MyToast.show(context, str);
		
        String brand = "";
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method osBrand = buildEx.getMethod("getOsBrand");
            brand = osBrand.invoke(buildEx).toString();
        } catch (Throwable e) {
        }
        String manufacturer=Build.MANUFACTURER;
        // Shows the manufacturer followed directly by the version property, with no separator;
        // when the property is absent only the manufacturer appears.
        Alert.show(context, manufacturer+getHarmonyVersion());
	}
}
