/*
 * Builds a settings-guide screen from rules fetched over HTTP. onCreate gathers device facts in
 * initInfo, then getSet sends them as query parameters on a worker thread. The handler calls
 * getSet2, which parses the XML reply and appends one view per child element to content. The
 * shared field response carries the reply from the worker thread to the main thread, and Check()
 * parses it again from onResume and its delayed reruns, so the order of children in content has to
 * follow the order of root elements. Pre and Next step through the fixed ds list via get2, which
 * uses the same handler path, while the remaining methods probe AppOps modes, system properties,
 * tasks and content providers and mostly log or alert what they find.
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.SetButton;
import com.my.SetNum;
import com.my.SetOK;
import com.my.SetPic;
import com.my.SetText;
import com.renmetix.Power;
import com.renmetix.Rom;
import com.renmetix.SetURL;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import tools.Alert;
import tools.App;
import tools.MD5;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class SetActivity extends MyActivity {
	/**
	 * SET makes the handler rebuild the screen with getSet2 after a successful fetch, SUBMIT is
	 * handled as a no-op, and -1 signals a network error.
	 */
	final static int SET = 1;
	final static int SUBMIT = 2;
	Context context;
	TextView c_info;
	int api;
	LinearLayout content;
	MyTitle Title;
	/**
	 * response holds the latest server reply, and "" means nothing is loaded, which onResume tests
	 * before calling Check(). url is rebuilt for each request and read by the worker thread.
	 */
	String response = "", brand = "", release = "", url = "", rom = "", item = "", style = "";
	Toast toast;
	SetURL setURL;
	User user;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing response makes any delayed runnable posted by onResume skip Check(), because
		// each one tests for an empty reply first.
		response = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		context = this;
		setURL = new SetURL(SetActivity.this);
		user = new User(context);
		c_info = (TextView) findViewById(R.id.c_info);
		Title = (MyTitle) findViewById(R.id.title);
		// item selects which rule set the server returns, and a null from user.Request becomes ""
		// so the query never carries the text "null".
		item = user.Request("item");
		if (item == null) {
			item = "";
		}
		response = "";
		// initInfo has to run before getSet, because it fills brand, release, api, rom and style,
		// which the request URL uses.
		initInfo();
		user.getUID2().equals("10117");
		// content must be bound before getSet's reply arrives, since getSet2 clears and fills it.
		content = (LinearLayout) findViewById(R.id.content);
		getSet();
	}

	/**
	 * Switches the rule item to "power", reloads the rules, then asks Power to run its check.
	 */
	public void power() {
		item = "power";
		getSet();
		Power.getInstance(context).check_test();
	}

	/**
	 * Item keys in brand-version form, some with a -power or -pop suffix, visited in array order
	 * by Pre and Next and sent as the item parameter by get2.
	 */
	String[] ds = { "vivo-7-power", "vivo-6", "vivo-6.3-pop", "oppo-8",
			"oppo-7.0-power", "oppo-7-power", "oppo-9", "vivo-7",
			"vivo-6.2-power", "vivo-5", "vivo-10-pop", "vivo-5.0", "vivo-5.1",
			"oppo-10.1-power", "vivo-11-pop", "huawei-10-power", "vivo-11",
			"vivo-10", "xiaomi-6-pop", "huawei-11", "vivo-6.2-pop",
			"vivo-10-power", "huawei-6-power", "huawei-10", "oppo-7.1-power",
			"oppo-6-power", "vivo-6.2", "oppo-5.2", "vivo-6-power", "oppo-7.0",
			"oppo-5.2-power", "oppo-7.1", "huawei-5", "vivo-6.3", "vivo-8-pop",
			"xiaomi-10-power", "huawei-11.pop", "vivo-6.1", "vivo-6.0-pop",
			"oppo-5.1", "huawei-7", "vivo-6.3-power", "xiaomi-10", "oppo-7.2",
			"oppo-5.0", "huawei-6", "vivo-6.0", "oppo-10.0-power",
			"vivo-6.1-pop", "xiaomi-10-pop", "huawei-7-power", "vivo-9-pop",
			"oppo-5.1-power", "oppo-10", "vivo-5-power", "oppo-11",
			"xiaomi-6-power", "oppo-5-power", "oppo-7.2-power", "vivo-8-power",
			"vivo-6.0-power", "oppo-8-power", "vivo-5.1-power", "xiaomi-6",
			"huawei-9-power", "vivo-5.1-pop", "huawei-8", "huawei-9",
			"oppo-5.0-power", "oppo-10-power", "vivo-6-pop", "huawei-10-pop",
			"oppo-10-pop", "oppo-10.0-pop", "huawei-11.power", "oppo-9-power",
			"vivo-9-power", "vivo-6.1-power", "oppo-11-pop", "oppo-10.1-pop",
			"huawei-8-power", "vivo-9", "oppo-7", "vivo-5.0-power", "oppo-6",
			"vivo-8", "huawei-5-power", "oppo-10.0", "vivo-7-pop", "oppo-5",
			"oppo-10.1" };

	/**
	 * Index into ds, which Pre and Next keep within 0..ds.length-1.
	 */
	int pos = 0;

	/**
	 * At index 0 pos stays 0 but the rules still reload, so repeated presses fetch the first key
	 * again.
	 */
	public void Pre() {
		if (pos > 0) {
			pos--;
		}
		get2();
	}

	/**
	 * At ds.length - 1 pos stops growing, and each further press fetches the last key again.
	 */
	public void Next() {
		if (pos < ds.length - 1) {
			pos++;
		}
		get2();
	}

	/**
	 * Shows the index and key in a toast, then fetches item.jsp for ds[pos] through the same
	 * worker-thread and handler path as getSet. The millisecond timestamp makes every request URL
	 * distinct.
	 */
	public void get2() {
		Load.show(context);
		MyToast.show(context, pos + "-" + ds[pos]);
		url = App.getServer() + "set/item.jsp?t=" + System.currentTimeMillis()
				+ "&item=" + ds[pos];
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// The string "error" from myURL.get marks a failed fetch. Parsing is left to the
				// handler so that views are only touched on the main thread.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(SET);
			}
		}.start();
	}

	/**
	 * Delegates to setURL.Visible to set the view's state from the element. Any exception is shown
	 * in an alert, so one bad rule does not stop the view from being added.
	 */
	public void Check(Element element, View vs) {
		try {
			setURL.Visible(element, vs);
		} catch (Exception e) {
			Alert.show(context, e.toString());
		}

	}

	@Override
	public void onResume() {
		// Re-applies the rules once now and then once a second for five seconds after each resume,
		// but only while a reply is loaded.
		if (!response.equals("")) {
			Check();
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!response.equals("")) {
					Check();
				}
			}
		}, 1000);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!response.equals("")) {
					Check();
				}
			}
		}, 2000);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!response.equals("")) {
					Check();
				}
			}
		}, 3000);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!response.equals("")) {
					Check();
				}
			}
		}, 4000);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!response.equals("")) {
					Check();
				}
			}
		}, 5000);
		super.onResume();
	}

	/**
	 * 获取设备基本信息
	 */
	public void initInfo() {
		// brand is lowercased so the equality checks below and the server query see one spelling.
		brand = Build.BRAND.toLowerCase();
		release = Build.VERSION.RELEASE;
		style = new SetURL(context).getStyle();
		api = android.os.Build.VERSION.SDK_INT;

		// rom from Rom is both shown on screen and sent to the server.
		rom = new Rom().rom;

		String display=Build.DISPLAY;
		String s = "系统版本:" + brand + " " + rom + " Android " + release + "  sdk"
				+ api + "\n\n"+display;

		String harmonyVersion = getHarmonyVersion();
		// getHarmonyVersion returns "0" when the property is missing or empty, so this line
		// appears only when the property holds a value.
		if (!harmonyVersion.equals("0")) {
			s += "\n\n Harmony " + harmonyVersion + " HarmonyPopupBackground:"
					+ setURL.checkOp_HarmonyPopupBackground(100000);
		}
		if (brand.equals("xiaomi") || brand.equals("redmi")) {
			s += "\n\nmiui " + getMiuiVersion();
		}
		c_info.setText(s);

	}

	/**
	 * 读取规则
	 */
	public void getSet() {
		Load.show(context);
		// Every device fact becomes a query parameter. The timestamp makes each URL unique, and
		// item picks the rule set.
		url = App.getServer() + "set/get.jsp?brand=" + brand + "&version="
				+ release + "&api=" + api + "&rom=" + rom + "&t="
				+ System.currentTimeMillis() + "&item=" + item;
		// getHarmony sends the version only when isHarmony answers "yes", otherwise "0".
		url += "&harmony=" + getHarmony() + "&display=" + Build.DISPLAY;
		url += "&style=" + style;
		Log.e("---", url);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(SET);

			}
		}.start();
	}

	/**
	 * Created during field initialisation on the main thread, so messages sent from the worker
	 * threads run on the main looper, where views may be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case SET:
				getSet2();
				break;
			case SUBMIT:
				break;
			}
		};
	};

	/**
	 * 解析规则XML，不加载外部实体
	 */
	private Document parseXml(String text) throws DocumentException {
		// The entity resolver answers every external entity with empty input, so a DTD or entity
		// reference in the reply loads nothing outside the string.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}

	public void getSet2() {
		// Removing the old views first keeps a reload from stacking a second copy of the screen,
		// and closing Load ends the spinner that getSet or get2 opened.
		content.removeAllViews();
		Load.close();
		try {
			Document doc = parseXml(response);
			Element root = doc.getRootElement();
			String title = root.attributeValue("title");
			if (title == null) {
				title = "";
			}
			Title.setText(title);
			// Children are dispatched by tag name, and a tag that matches no branch adds no view.
			for (int k = 0; k < root.elements().size(); k++) {
				Element ele = (Element) root.elements().get(k);
				String name = ele.getName();
				if (name.equals("text")) {
					addText(ele);
				}
				if (name.equals("title")) {
					addTitle(ele);
				}
				if (name.equals("num")) {
					addNum(ele);
				}
				if (name.equals("pic")) {
					addPic(ele);
				}
				if (name.equals("button")) {
					addButton(ele);
				}
				if (name.equals("ok")) {
					addOK(ele);
				}

			}
		} catch (org.dom4j.DocumentException e) {
			MyToast.show(context, e.toString());
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

	/**
	 * Parses response again and pairs root element k with content child k. Each child is forced
	 * visible first so that Check(ele, v) decides its final state. The mapping lines up only while
	 * every element produced exactly one view, and any exception, such as a null child when there
	 * are more elements than views, silently ends the pass.
	 */
	public void Check() {

		try {
			Document doc = parseXml(response);
			Element root = doc.getRootElement();
			for (int k = 0; k < root.elements().size(); k++) {
				Element ele = (Element) root.elements().get(k);
				View v = content.getChildAt(k);
				v.setVisibility(android.view.View.VISIBLE);
				Check(ele, v);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 文本区域<br>
	 * <xmp>
	 * <text>
	 * <text>文字</text>文字
	 * <size>15</size>文字大小
	 * <color>#000000</color>文字颜色
	 * </text>
	 * </xmp>
	 */
	public void addText(Element ele) {
		// Defaults of size 15 and colour #000000 apply when the matching child is absent.
		String text = "", size = "15", color = "#000000";
		if (ele.element("text") != null) {
			text = ele.element("text").getText();
		}
		if (ele.element("size") != null) {
			size = ele.element("size").getText();
		}
		if (ele.element("color") != null) {
			color = ele.element("color").getText();
		}

		SetText t = new SetText(context);
		content.addView(t);
		t.setData(text, size, color);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		Check(ele, t);
	}

	/**
	 * 
	 * 操作提示<br>
	 * <xmp>
	 * <ok>
	 * <text>文字</text>文字
	 * <size>15</size>文字大小
	 * <color>#000000</color>文字颜色
	 * </ok>
	 * </xmp>
	 */
	public void addOK(Element ele) {
		String text = "", size = "15", color = "#000000";
		if (ele.element("text") != null) {
			text = ele.element("text").getText();
		}
		if (ele.element("size") != null) {
			size = ele.element("size").getText();
		}
		if (ele.element("color") != null) {
			color = ele.element("color").getText();
		}

		SetOK t = new SetOK(context);
		content.addView(t);
		t.setData(text, size, color);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		Check(ele, t);
	}

	/**
	 * 
	 * 按钮<br>
	 * <xmp>
	 * <button>
	 * <text>文字</text>
	 * <pkg>包名</pkg>
	 * <cls>类名</cls>
	 * <pkg2>包名2</pkg2>
	 * <cls2>类名2</cls2>
	 * </button>
	 *</xmp>
	 */
	public void addButton(Element ele) {
		// The text child is required here, so a button without it throws and ends getSet2's loop.
		// The other four children default to "".
		String text = ele.element("text").getText(), pkg = "", cls = "", pkg2 = "", cls2 = "";
		if (ele.element("pkg") != null) {
			pkg = ele.element("pkg").getText();
		}
		if (ele.element("cls") != null) {
			cls = ele.element("cls").getText();
		}
		if (ele.element("pkg2") != null) {
			pkg2 = ele.element("pkg2").getText();
		}
		if (ele.element("cls2") != null) {
			cls2 = ele.element("cls2").getText();
		}

		SetButton t = new SetButton(context);
		content.addView(t);
		t.setData(text, pkg, cls, pkg2, cls2);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		// These margins are raw pixels, unlike addTitle, which converts 20dp.
		p.setMargins(10, 10, 10, 10);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		Check(ele, t);
	}

	/**
	 * 
	 * 大数字<br>
	 * <xmp>
	 * <num>
	 * <num>数字</num>
	 * <text>文字</text>
	 * </num>
	 *</xmp>
	 */
	public void addNum(Element ele) {
		String text = "", num = "";
		if (ele.element("num") != null) {
			num = ele.element("num").getText();
		}
		if (ele.element("text") != null) {
			text = ele.element("text").getText();
		}

		SetNum t = new SetNum(context);
		content.addView(t);
		t.setData(num, text);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		p.setMargins(10, 10, 10, 10);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		Check(ele, t);
	}

	/**
	 * Rounds to the nearest pixel. For example, 20dp at density 2.625 gives 52.5 + 0.5 = 53.0,
	 * which is 53px.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 
	 * 文本标题<br>
	 * <xmp>
	 * <title>
	 * 标题
	 * </title>
	 *</xmp>
	 */
	public void addTitle(Element ele) {
		int m = dip2px(20);
		TextView t = (TextView) LayoutInflater.from(context).inflate(
				R.layout.set_title, null);
		content.addView(t);
		// The title is the element's own text, not a child element.
		t.setText(ele.getText());
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		p.setMargins(m, m, m, m);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		Check(ele, t);
	}

	/**
	 * 
	 * 图片<br>
	 * <xmp>
	 *<pic><br>
	 *<url>图片地址</url><br>
	 *<data>JSON数组</data> 可选<br>
	 *</pic><br>
	 *</xmp>
	 */
	public void addPic(Element ele) {
		// url is required. data is an optional JSON array, and if it does not parse a toast is
		// shown but the picture still loads.
		String url = ele.element("url").getText(), json = null;
		if (ele.element("data") != null) {
			json = ele.element("data").getText();
		}

		SetPic t = new SetPic(context);
		content.addView(t);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) t
				.getLayoutParams();
		p.setMargins(10, 10, 10, 10);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		if (json != null) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				t.setJsons(jsonArray);
			} catch (JSONException e) {
				MyToast.show(context, e.toString());
			}
		}
		t.LoadPic(url);
		Check(ele, t);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Calls AppOpsManager.checkOp(int, int, String) by reflection for this app's uid and package
	 * and returns the mode as a string. The result is "-1" below KitKat or when the call fails,
	 * including when op is not an Integer that can unbox to the int parameter.
	 */
	public String checkOp(Object op) {

		String check = "-1";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager appOpsManager = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			Integer mode = 0;
			try {
				Method method = appOpsManager.getClass().getMethod("checkOp",
						int.class, int.class, String.class);
				mode = (Integer) method.invoke(appOpsManager, op,
						android.os.Process.myUid(), context.getPackageName());
				check = mode + "";
			} catch (Exception e) {
			}
		}
		return check;
	}

	/**
	 * Reads every public field of AppOpsManager statically, then logs and concatenates its name,
	 * value and checkOp result. A field that is not an Integer gives "-1". If field.get(null)
	 * throws, the loop stops, and the MD5 of the partial text is still logged.
	 */
	public void getFields() {
		String code = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				AppOpsManager appOpsManager = (AppOpsManager) context
						.getSystemService(Context.APP_OPS_SERVICE);
				Class cls = appOpsManager.getClass();
				Field[] fields = cls.getFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					Log.e("--check--", field.getName() + "--" + field.get(null)
							+ "--" + checkOp(field.get(null)));

					code += field.getName() + "--" + field.get(null) + "--"
							+ checkOp(field.get(null));
					Integer.valueOf(checkOp(field.get(null)));
				}
			} catch (Exception e) {

			}

			String mdmd5 = MD5.Encode(code);
			Log.e("--check--", "MD5:" + mdmd5);
		}
	}

	/**
	 * Queries a set of op and vendor permission checks through setURL, and always returns false.
	 */
	public boolean ff() {
		String op = "--xiaomi锁屏显示：" + setURL.checkOp(10020) + "\r\n";
		op += "--xiaomi后台弹屏：" + setURL.checkOp(10021) + "\r\n";
		op += "--xiaomi自动启动：" + setURL.checkOp(10008) + "\r\n";
		op += "--悬浮窗checkOp(24)：" + setURL.checkOp(24) + "\r\n";
		op += "--getOverlay：" + setURL.getOverlay() + "\r\n";
		op += "--vivo后台弹出：" + setURL.vivo_bg(context) + "\r\n";
		op += "--vivo锁屏显示：" + setURL.vivo_lock(context) + "\r\n";
		op += "--vivo后台自启动：" + setURL.vivo_auto(context) + "\r\n";
		op += "--vivo后台自启动2：" + setURL.vivo_auto2(context) + "\r\n";
		op += "--vivoFloat：" + setURL.vivo_float(context) + "\r\n";
		op += "--vivoFloat2：" + setURL.vivo_float2(context) + "\r\n";
		String[] paths = { "bootcompletedisabled", "speeduptipshowed",
				"forgroundappselected", "installedthirdappsinfo",
				"allowfloatwindowapp", "allbgstartappslist",
				"scan_result_list", "software_lock_app_list", "protection" };
		return false;
	}

	/**
	 * Alerts "yes" if the provider query returns a cursor, "no" if it returns null, and the
	 * exception text otherwise.
	 */
	public void data() {
		String packageName = context.getPackageName();

		Uri uri = Uri
				.parse("content://com.vivo.permissionmanager.provider.permission/");
		try {
			Cursor cursor = context.getContentResolver().query(uri, null, null,
					null, null);
			if (cursor != null) {
				Alert.show(context, "yes");

			} else {
				Alert.show(context, "no");
			}
		} catch (Exception e) {
			Alert.show(context, e.toString());
		}

	}

	/**
	 * Adds the setURL.checkOp results for ops 1 to 13000. Integer.parseInt throws out of the
	 * method if any result is not a number.
	 */
	public String sum() {
		int i = 0;
		for (int m = 1; m <= 13000; m++) {
			i += Integer.parseInt(setURL.checkOp(m));
		}
		return i + "";
	}

	/**
	 * 获取是否鸿蒙
	 */
	public String getHarmony() {
		// Returns the version property only on a positive isHarmony check, otherwise "0".
		String harmony = "0";
		if (isHarmony().equals("yes")) {
			harmony = getHarmonyVersion();
		}
		return harmony;
	}

	/**
	 * 检查系统品牌是否为鸿蒙，是返回yes，否则返回no
	 */
	public String isHarmony() {
		String b = "no";
		try {
			// Invokes the static getOsBrand by reflection. A missing class, a missing method or a
			// null brand all end in the catch and return "no".
			Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
			Object osBrand = buildExClass.getMethod("getOsBrand").invoke(
					buildExClass);
			if (osBrand.toString().toLowerCase().equals("harmony")) {
				b = "yes";
			} else {
				b = "no";
			}
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * 获取miui版本
	 */
	public static String getMiuiVersion() {
		return getProp("ro.miui.ui.version.name", "0");
	}

	/**
	 * 获取鸿蒙版本
	 */
	public static String getHarmonyVersion() {
		return getProp("hw_sc.build.platform.version", "0");
	}

	/**
	 * 读取属性，读取失败或为空时返回默认值
	 */
	private static String getProp(String property, String v) {
		// Starts from the default, so if reflection or invoke fails before assigning, v is
		// returned. A null or empty property also returns v.
		String value = v;

		try {
			@SuppressLint("PrivateApi")

			Class<?> clzz = Class.forName("android.os.SystemProperties");
			Method method = clzz.getDeclaredMethod("get", String.class);
			value = (String) method.invoke(clzz, property);
			if (android.text.TextUtils.isEmpty(value)) {
				return v;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return value;

	}

	@SuppressLint("DefaultLocale")
	public String adb() {
		String text = "";
		// Lists the top and base activity of each task from getRunningTasks(10), one
		// "\r\n"-terminated line each.
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
				.getRunningTasks(10);

		for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
			text += "topActivity: " + info.topActivity + "\r\n";
			text += "baseActivity: " + info.baseActivity.toString() + "\r\n";
		}
		return text;
	}

	/**
	 * True only when an activity with exactly this package and class resolves on the device.
	 */
	public boolean exist(String packageName, String className) {
		final Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, className));
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	public String honor_tools() {
		return exist("com.hihonor.appmarket",
				"com.hihonor.appmarket.module.common.recommend.AssRecommendActivity") ? "yes"
				: "no";
	}

	/**
	 * Starts the service on every click before dispatching. The title button reloads the current
	 * rules.
	 */
	public void onClick(View v) {
		ServiceUtils.getInstance(context).StartAngelService();
		switch (v.getId()) {
		case R.id.c_info:
			startActivity(new Intent(context, MqttActivity.class));
			overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			break;
		case R.id.power:
			power();
			break;
		case R.id.next:
			Next();
			break;
		case R.id.pre:
			Pre();
			break;
		case R.id.title_button:
			getSet();
			break;
		}

	}

	public void f1() {

		String packageName = context.getPackageName();
		Uri CONTENT_URI = Uri.parse("content://com.color.provider.SafeProvider");
		try {
			// For each row the cursor visits, joins every column as name=value| and logs it. A
			// null cursor or any exception leaves only local text.
			Cursor cursor = context.getContentResolver().query(
					CONTENT_URI, null, null, null, null);
			String text="";
		    if(cursor == null){
		    	text+="nocursor is null";
		    }
		    if(cursor != null){
		    	 text+="no";
		    	 text+="cursor is not null";
		    	 cursor.moveToFirst();
		    	 while(cursor.moveToNext()) {
		    	       int nums = cursor.getColumnCount();
		    	       String text2="";
		    	       for(int i = 0;i<nums;i++) {
		    	           String columnName = cursor.getColumnName(i);
		    	           String columnName2 = cursor.getString(cursor.getColumnIndex(columnName));
		    	          text2 += columnName + "=" + columnName2 + "|";
		    	       }
		    	       text+=text2;
		    	       Log.e("check", text2 + "\r\n--check--one-app--");
		    	 }
		    	 cursor.close();
		    }
		} catch (Exception e) {
		}
	}

	public void test() {

		String packageName = context.getPackageName();
		Uri CONTENT_URI = Uri
				.parse("content://com.huawei.permissionmanager.provider.PermissionDataProvider/control_locked_screen_action");
		String pkg = "package";
		String[] selectionArgs = { packageName };
		int currentstate = -1;
		try {
			// Selects this package's row, and reads currentstate from the first match when one
			// exists. The value stays local, and exceptions are shown in a toast.
			Cursor cursor = context.getContentResolver().query(
					CONTENT_URI, null, pkg + " = ?", selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Log.e("--check--", "123check");
					currentstate = cursor.getInt(cursor
							.getColumnIndex("currentstate"));
					cursor.close();
				} else {
					cursor.close();
				}
			}
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

}
