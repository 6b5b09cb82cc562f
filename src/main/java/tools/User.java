/*
 * Wraps a Context so screens share one set of app-level helpers: reading values from the app's
 * private SharedPreferences file (called cookies here), login checks that open the login or
 * registration screen when no uid is stored, version, channel and device readings, centered
 * Toasts, and parsing of URLs and of HTML-like text into styled spans. Every read goes through the
 * same named preferences file, while writes are handed to tools.Cookie. getAid and getAndroidId
 * depend on a stored "first" value: until it exists, the AID is the empty string and nothing is
 * fetched. readHTML makes three regex passes over one string, adding link, emoticon-image and
 * tag-hiding spans in turn.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.brilatra.LoginActivity;
import com.brilatra.R;
import com.brilatra.RegistActivity;
import com.my.MyURLSpan;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User {
	/**
	 * Every method reads preferences, resources or system services through this context; only
	 * IFLogin and login check it for null.
	 */
	Context context=null;
	int version_code=0;
	public User(Context _context){
		context=_context;
	}
	
	//获取版本号
	public int getVertionCode(){
		int version_code=0;
		// Any failure looking up the package info is swallowed, so the result is 0 rather than an
		// exception.
		try{
			PackageInfo manager=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version_code=manager.versionCode;
		}catch(Exception e){
			
		}
		return version_code;
	}
	
	
	//获取渠道
	public String getChannel(){
		String channel="";
		try{
			// Reads the "channel" entry from the manifest meta-data; a missing meta-data bundle or
			// failed lookup is caught and leaves the empty string as the result.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("channel");
			android.util.Log.d("Tag", " app key : " + channel);
		}catch(Exception e){}
		return channel;
	}
	
	//获取AID
	public String getAid(){
		// A stored "first" value gates everything: with it and no stored "aid", the Android ID is
		// fetched and stored once; without it the result is forced to "" even if an aid was stored
		// earlier.
		String aid = getCookie("aid");
		String first = getCookie("first");
		if(first!=null){
			if(aid==null){
				aid = getAndroidId();
				setCookie("aid",aid);
			}
		}
		if(first==null){
			aid="";
		}
		// Publishes the result through App.setAID; myURL.myurl reads App.getAID when it builds
		// request URLs.
		App.setAID(aid);
		return aid;
	}
	
	//获取AndroidID
	public String getAndroidId(){
		MyLog.show("获取aid函数-getAndroidId()");
		// Without a stored "first" value the method returns "" and reads no settings.
		String aid = "";
		String first = getCookie("first");
		if(first!=null){
			String aid2=null;
			try{
				// If reading the setting throws, "" is returned before anything is stored.
				aid2 = android.provider.Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}catch(Exception e3){
				return aid;
			}			
			try{
				// Stores the time of this read in whole epoch seconds under "aid_second"; this
				// runs before the null check, so it is stored even when no usable ID comes back.
				setCookie("aid_second",""+System.currentTimeMillis()/1000);
				// Both a null result and the literal text "null" yield the empty string.
				if ((aid2==null)||aid2.equals("null")) {aid2 = ""; return aid;}
			}catch(Exception e2){}
			aid = aid2;
		}		
		return aid;
	}
	
	
	//登录判断 返回true 表示已经登录
	public boolean IFLogin(){
		// A missing context counts as logged in, so true is returned without starting anything.
		if(context==null) return true;
		// getUID2 returns "0" when no uid is stored, which is the not-logged-in case.
		if(this.getUID2().equals("0")){
			Intent intent=new Intent(context,LoginActivity.class);
			Bundle blb=new Bundle();
			intent.putExtras(blb);
			// FLAG_ACTIVITY_NEW_TASK lets the login screen start even when context is not an
			// Activity, such as the application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return false;
		}
		return true;
	}
	
	//验证 用户登录
	public String getUID(){
		String uid=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString("uid",null);
		// Unlike getUID2, a missing uid both opens the login screen and returns null, so callers
		// must handle null.
		if(uid==null){
				Intent intent=new Intent(context,LoginActivity.class);
				Bundle blb=new Bundle();
				intent.putExtras(blb);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
		}
		return uid;
	}
	//验证 用户登录
	public String getUID2(){
		// Yields "0" instead of null when no uid is stored; IFLogin, login and PhotoVIP compare
		// against that.
		String uid=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString("uid","0");
		return uid;
	}
	
	//验证 用户登录
	public String getSID(){
		String sid=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString("sid",null);
		if(sid==null){
				Intent intent=new Intent(context,LoginActivity.class);
				Bundle blb=new Bundle();
				intent.putExtras(blb);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
		}
		return sid;
	}
	//验证 用户登录
	public String getSID2(){
		String sid=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString("sid",null);
		// Maps a missing sid to "0" without opening any screen, unlike getSID.
		if (sid==null) {sid="0";}
		return sid;
	}
	
	//读取请求参数
	public String Request(String name){
		String str=null;
		try{
			Bundle bundle= null; 
			// Reads a string extra from the Intent that started the Activity; if context is not an
			// Activity the cast throws and null is returned, as it is when the extras or the key
			// are missing.
			bundle = ((Activity)context).getIntent().getExtras();
			if(bundle!=null){
				str=bundle.getString(name);
			}
		}catch(Exception e){
			
		}
		return str;
	}
	
	//缓存目录
	public File CacheDir(){
		// Reuses Glide's photo cache directory instead of an app-defined path.
		File file = Glide.getPhotoCacheDir(context);
		return file;
	}
	
	//SD根目录:
	public File TempDir(){
		File file = null;
		// With mounted external storage, a named subfolder of its root is used, otherwise the
		// app's internal cache directory.
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			//存储在外部的公共目录
			file = new File(Environment.getExternalStorageDirectory(),"brilatra");
		}else{
			//存储在内部缓存目录
			file = context.getCacheDir();
		}
		// Creates the folder on first use so callers can write into it at once.
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}
	
	//弹出文字
	public void Toast(String text){
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		// Both toast helpers center on screen; Toast uses the long duration and Toast2 the short
		// one.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show(); 
	}	
	//弹出文字
    public void Toast2(String text){
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
	//写日志
	public void Log(String msg){
		android.util.Log.e("log",msg);
	}
	
	public boolean login(){
		// Unlike IFLogin, a missing context here means not logged in.
		if(context==null) return false;
		if(this.getUID2().equals("0")){
			// Asks through a dialog instead of opening the login screen at once; the listener
			// sends "ok" to the login screen and "cancel" to registration.
			MsgDialog msg=new MsgDialog(context,"用户登录","对不起，请您先登录","新用户注册","登录");
			msg.listener=new MsgDialog.MsgDialogListener(){
				@Override
				public void Select(String value) {
					if(value.equals("ok")){
						Intent intent=new Intent(context,LoginActivity.class);
						Bundle blb=new Bundle();
						// Only this path passes act=close to the login screen; IFLogin passes an
						// empty Bundle.
						blb.putString("act", "close");
						intent.putExtras(blb);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}else if(value.equals("cancel")){
						Intent intent=new Intent(context,RegistActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);						
					}
				}
				
			};
			msg.show(); 
			// Returns false at once; the user's choice arrives later through the listener.
			return false;
		}
		return true;
	}
	
	//读取 cookies
	public String getCookie(String cookie) {
		// The three readers differ only in the default for a missing key: null here, "" in
		// getCookie2 and "0" in getCookie0.
		String value=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString(cookie,null);
		return value;
	}

	//读取cookies空字符
	public String getCookie2(String cookie){
		String value=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString(cookie,"");
		return value;				
	}	
	//读取cookies0
	public String getCookie0(String cookie){
		String value=context.getApplicationContext().getSharedPreferences("brilatra", android.content.Context.MODE_PRIVATE).getString(cookie,"0");
		return value;				
	}		
	
	//写入cookies
	public void setCookie(String key, String value) {
		// Writes go through the tools.Cookie singleton with the application context; this overload
		// passes no listener.
		tools.Cookie.getInstance(context.getApplicationContext()).add(key, value,null);
	}
	
	//写入cookies
	public void setCookie(String key, String value,tools.Cookie.CookieListener listener) {
		tools.Cookie.getInstance(context.getApplicationContext()).add(key, value,listener);
	}

	//string动态显示文字头像
	public SpannableString readHTML(String  str){
		// Defaults to "normal", which gives 30dp emoticon images.
		return readHTML(str,"normal");
	}

	//string动态显示文字头像
	public SpannableString readHTML(String  str,String size){
		// Escaped angle brackets become real tags first, so the regexes below can match them.
		str=str.replaceAll("&lt;","<");
		str=str.replaceAll("&gt;",">");
		// When a link is present, every double quote becomes a single quote, because the link
		// patterns only accept href values in single quotes.
		if(str.indexOf("href")!=-1){
			str=str.replaceAll("\"","'");
		}
		// Spans attach to this copy while matching runs on str; both hold the same text, so match
		// offsets line up with span positions.
		SpannableString spStr = new SpannableString(str);

		//处理href
		String regex = "<a\\s.*?href='([^']+)'[^>]*>(.*?)</a>";
		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		while(matcher.find()){
			String url=matcher.group();
			int begin_tmp=matcher.start();
			int end=matcher.end();
			// The URL is the text between the first and last single quote of the whole match.
			String url1=url.substring(url.indexOf("'")+1,url.lastIndexOf("'"));
			// Example: for <a href='u'>hi</a> matched at 0, the first '>' is at index 11, so begin
			// is 12, and end 18 minus 4 is 14, spanning just "hi".
			int begin=begin_tmp+url.indexOf(">")+1;
			end=end-4;//去除最后四个字符 </a>
			String color="#1065A5";
			try{
				int color_i=url.indexOf("color");
				if(color_i!=-1){
					// Takes the seven characters starting six places after "color", so
					// color=#FF0000 yields #FF0000; if the text runs out, the exception is caught
					// and the default color stays.
					color=url.substring(color_i+6,color_i+6+7);
				}
			}catch(Exception e){

			}
			spStr.setSpan(new MyURLSpan(url1,color), begin,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		//处理[表情]
		regex = "\\[[^\\]]+\\]";
		// Each bracketed word, e.g. [smile], is looked up as a drawable resource of that name.
		pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(str);
		while(matcher.find()){
			String drawId=matcher.group();
			String name=drawId.replace("[","").replace("]","");
			Log.i("name","name:"+name);
			int begin=matcher.start();
			int end=matcher.end();
			String packageName = context.getApplicationInfo().packageName;
			int icon=context.getResources().getIdentifier(name, "drawable",packageName);
			// A name with no matching drawable stays as plain text.
			if(icon==0) continue;
			Drawable d2 = context.getResources().getDrawable(icon);
			// Images are 30dp square, or 15dp when size is "small".
			d2.setBounds(0,0,dip2px(30),dip2px(30));
			if(size.equals("small")) {
				d2.setBounds(0, 0, dip2px(15), dip2px(15));
			}
			spStr.setSpan(new ImageSpan(d2,ImageSpan.ALIGN_BASELINE), begin,begin+drawId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		//隐藏链接标签
		regex = "<a\\s.*?href='([^']+)'[^>]*>|</a>";
		// This pass hides the opening and closing link tags by covering each with an image span,
		// so only the link text shows while offsets stay unchanged.
		pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(str);
		while(matcher.find()){
			String drawId=matcher.group();
			int begin=matcher.start();
			int end=matcher.end();
			String packageName = context.getApplicationInfo().packageName;
			int icon=R.drawable.ic_launcher;

			Drawable d2 = context.getResources().getDrawable(icon);
			// The launcher icon only carries the span; zero bounds make it draw nothing.
			d2.setBounds(0,0,0,0);
			spStr.setSpan(new ImageSpan(d2,ImageSpan.ALIGN_BASELINE), begin,begin+drawId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spStr;
	}

	public int dip2px(float dpValue) {
		// Rounds to the nearest pixel by adding 0.5 before truncating; e.g. 15dp at density 1.5
		// gives 22.5 + 0.5 = 23.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	//解析URL函数:
	public String Request(String url,String name){
		String val="";
		// Returns "" unless "name=" occurs somewhere in the URL.
		int i=url.indexOf(name+"=");
		if(i!=-1){
			// Drops everything up to and including the first "?", so only the query is split.
			int at_i=url.indexOf("?");
			if(at_i!=-1){
				at_i=at_i+1;
				url=url.substring(at_i);
			}
			String vars[]=(url+"&1=1").split("&");
			for(int j=0;j<vars.length;j++){
				int pos=vars[j].indexOf("=");
				if(pos==-1) continue;
				String key=vars[j].substring(0,pos);
				String val1=vars[j].substring(pos+1);
				// Keys must match exactly and the last match wins: for a?x=1&x=2 with name x the
				// result is "2", while a?ax=5 gives "".
				if(key.equals(name)){
					val=val1;
				}
			}
		}
		return val;
	}

	//ECT_LOCK photo VIP
	public boolean PhotoVIP(String uid){
		String uid2=getUID2();
		// A null uid becomes "0"; getUID2 also returns "0" when no uid is stored, so the two then
		// compare equal.
		if(uid==null) uid="0";
		boolean vip=uid.equals(uid2);

		String str= this.getCookie("t_lock");
		// A stored "t_lock" in epoch seconds that is still in the future grants access; missing or
		// empty counts as 0, which is always past.
		if(str==null) str="0";
		if(str.equals("")) str="0";
		long limit=Integer.valueOf(str);
		if(limit>System.currentTimeMillis()/1000) vip=true;

		//VIP判断
		String ect_vip= this.getCookie("vip");
		if(ect_vip==null) ect_vip="no";
		// A stored vip of "yes" grants access whatever the other checks gave.
		if(ect_vip.equals("yes")) vip=true;

		return vip;
	}


	//网络错误
	public void NetError(){
		MyToast.show(context,"网络无法连接");
	}



	//消息Lock
	public boolean LetterVIP(String con_vip){
		// The values "1", "2", "1000" and "1001" grant access directly; others fall through to the
		// same t_lock and vip checks as PhotoVIP.
		boolean vip=false;
		if (con_vip==null) con_vip="0";
		if (con_vip.equals("1")) vip=true;
		if (con_vip.equals("2")) vip=true;
		if (con_vip.equals("1000")) vip=true;
		if (con_vip.equals("1001")) vip=true;

		String str= this.getCookie("t_lock");
		if(str==null) str="0";
		if(str.equals("")) str="0";
		long limit=Integer.valueOf(str);
		if(limit>System.currentTimeMillis()/1000) vip=true;

		//VIP判断
		String ect_vip= this.getCookie("vip");
		if(ect_vip==null) ect_vip="no";
		if(ect_vip.equals("yes")) vip=true;

		return vip;
	}


	//获取Android UA
	public String getAgent(){
		String tmp="";
		try{
			// System.getProperty returns null when the property is unset, so the result can be
			// null rather than "".
			tmp=System.getProperty("http.agent");
		}catch(Exception e){

		}
		return tmp;
	}

	public String getFID(){
		// An empty string means no fid has been stored yet.
		String fid=getCookie2("fid");
		return fid;
	}

	public void setFID(){
		String fid=getFID();
		// Generates the id only once; an existing stored value is kept.
		if(!fid.equals("")) return;
		String str="";
		String tmp="0123456789";
		// Builds ten random decimal digits.
		for(int i=0;i<10;i++){
			int r=(int) (Math.random()*10);
			str+=tmp.charAt(r);
		}

		String tmp2="";
		try{
			tmp2=System.getProperty("http.agent");
		}catch(Exception e){

		}
		String now=System.currentTimeMillis()+"";
		// User agent, digits and millisecond time are joined by dashes and passed through
		// MD5.Encode before being stored as "fid".
		tmp2=tmp2+"-"+str+"-"+now;
		tmp2= MD5.Encode(tmp2);
		setCookie("fid",tmp2);
	}

	//获取手机当前电量
	public int getBattery(){
		//旧版本通过电量变化的粘性广播读取电量
		int battery=0;
		// From API 21 the percentage comes straight from BatteryManager; older versions read level
		// and scale from the sticky battery broadcast, which registerReceiver with a null receiver
		// returns without registering anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BatteryManager mBatteryManager =(BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			battery=mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		}else {
			Intent batteryInfoIntent = new ContextWrapper(context.getApplicationContext()).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			 // e.g. level 45 of scale 50 gives 45 * 100 / 50 = 90; integer division drops any
			 // fraction.
			 battery = level * 100 / scale;
		}
		return battery;
	}

	public String getVolume(){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume1 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);//系统声音
		int streamVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_RING);//电话铃声
		int streamVolume3 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);//电话通话
		int streamVolume4 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//媒体音量
		int streamVolume5= audioManager.getStreamVolume(AudioManager.STREAM_ALARM);//闹钟声音

		// Raw stream levels, not percentages, joined as key:value pairs by dashes, e.g.
		// system:5-ring:5-call:4-music:10-alarm:6.
		String desc = "system:"+streamVolume1+"-ring:"+streamVolume2+"-call:"+streamVolume3+
				"-music:"+streamVolume4+"-alarm:"+streamVolume5;
		return desc;
	}

}
