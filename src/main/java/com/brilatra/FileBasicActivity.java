/*
 * Shows the signed-in user's basic profile and lets them edit it. onCreate builds a GET address
 * from the user id, and getInfo fetches the profile on a worker thread. The handler then runs
 * showInfo on the main thread, which parses the JSON into the string fields and fills each row.
 * Tapping a row opens a picker; its callback updates the field and the row, and most callbacks
 * mark change and call save, which posts every field together with the session id. Chained pickers
 * (year, month, day; job, sub-job; province, city) share the dialog field, and each later step
 * replaces its listener and list.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.dialog.TextDialog;
import com.list.Head;
import com.list.MyScrollView;
import com.my.Load;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Menu;
import tools.MyLog;
import tools.MyToast;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class FileBasicActivity extends MyActivity {
	Context context;
	User user;
	Title title;
	Menu file_nick,file_gender,file_birthday,file_address,file_height,
	file_job,file_degree,file_salary,file_marriage,file_qq,file_introduce;
	/**
	 * One list dialog shared by all pickers. Chained steps keep the instance created by the first
	 * step and only swap its listener and items.
	 */
	ListDialog dialog;
	LinearLayout container;
	MyScrollView scrollview;
	Head head;
	/**
	 * Read from the profile together with role; PickNick refuses edits when role is angel and this
	 * is at least 1.
	 */
	int level_angel;
	
	/**
	 * The profile GET address, used both by getInfo and by the scroll view's reload.
	 */
	String url="";
	/**
	 * response is written on worker threads and read on the main thread after the handler message
	 * arrives, or after the scroll view's listener sets it.
	 */
	String sid,uid,response;
	String nick="",gender="";
	String year="",month="",day="";
	/**
	 * Holds the year and month while the birthday picker is still open. They are copied to year
	 * and month only when a day is chosen, so cancelling part-way keeps the old birthday.
	 */
	String year2="",month2="",day2="";
	String animal="",star="";
	String province="",city="",pid="",cid="";
	String height="";
	String job1="",job2="";
	String degree="";
	String salary="";
	String marriage="";
	String introduce="";
	String qq="";
	String read="";

	boolean change=false;			//是否改变
	String role="";		//会员类别

	/**
	 * Messages from the worker threads: -1 network failure, 1 profile received, 2 save
	 * acknowledged. Because the Handler is created as a field of the activity, handleMessage runs
	 * on the main thread, which is where the views may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==-1){user.NetError();}
			if(msg.what==1){showInfo();}
			if(msg.what==2){
				Load.close();
				MyToast.show2(context, "保存成功");
			}
			
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_basic);
		context=this;
		user = new User(this);
		title = (Title) findViewById(R.id.title);
		// The title bar's extra button saves the whole profile through save.
		title.setMore("保存", more_click);

		file_nick = (Menu) findViewById(R.id.file_nick);
		file_gender = (Menu) findViewById(R.id.file_gender);
		file_birthday = (Menu) findViewById(R.id.file_birthday);
		file_address = (Menu) findViewById(R.id.file_address);
		file_height = (Menu) findViewById(R.id.file_height);
		file_job = (Menu) findViewById(R.id.file_job);
		file_degree = (Menu) findViewById(R.id.file_degree);
		file_salary = (Menu) findViewById(R.id.file_salary);
		file_marriage = (Menu) findViewById(R.id.file_marriage);
		file_qq = (Menu) findViewById(R.id.file_qq);
		file_introduce = (Menu) findViewById(R.id.file_introduce);

		sid=user.getSID();
		uid=user.getUID();
		// Must be built before initScrollView, which passes the same address to the scroll view
		// for reloads.
		url=App.getServer()+"file/basic.get.jsp?uid="+uid;	

		initScrollView();
		getInfo();
	}

	/**
	 * Confirms leaving with unsaved edits. Only the "ok" selection finishes the activity; any
	 * other id leaves it open.
	 */
	public void ask(){
		if(context==null){return;}

		MsgDialog m=new MsgDialog(context, "温馨提示", "您的资料修改还没有保存，确定退出吗？", "", "取消","退出");
		m.listener=new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String id) {
				if(id.equals("ok")){finish();}
			}
		};
		m.show();
	}
	
	/**
	 * Prompts only when a picker has marked change; otherwise the activity finishes at once.
	 */
	@Override
	public void close(){
		if(change){ask();}
		else{finish();}
	}
	
	public void initScrollView(){
		scrollview=(MyScrollView) findViewById(R.id.scrollview);
		container=(LinearLayout) findViewById(R.id.container);
		head=(Head) findViewById(R.id.head);
		
		scrollview.setHead(head);
		scrollview.setListener(listener);
		// setPaddingTop reads container, so it has to come after container is looked up above.
		this.setPaddingTop(-50);
		scrollview.setUrl(url);

		scrollview.setFocusable(true);
	}
	
	/**
	 * Sends a single column to the server on a background thread. The reply is ignored, so there
	 * is no toast or error message, and change is not touched.
	 */
	public void updateOne(final String colum,final String content){
		new Thread(){
			public void run(){
				Map<String,String> map=new HashMap<String, String>();
				map.put("sid", sid);
				map.put("colum", colum);
				map.put("content", content);
				String url=App.getServer()+"file/update.one.jsp";
				myURL.post(url,map);
			}
		}.start();		
	}
	
	public void save(){
		// Until the profile has been read, every field is still its empty default, and sending
		// them would blank the stored profile. The loading indicator is shown only after this
		// check, so an early return leaves nothing open.
		if(!read.equals("ok")){return;}
		Load.show(context);
		// The fields are read when the thread runs, not when save is called. A later picker
		// callback can therefore change what gets posted.
		new Thread(){
			public void run(){
				Map<String,String> map=new HashMap<String, String>();
				map.put("sid", sid);
				map.put("nick", nick);
				map.put("gender", gender);
				map.put("year", year);
				map.put("month", month);
				map.put("day", day);
				map.put("animal", animal);
				map.put("star", star);
				map.put("province", province);
				map.put("city", city);
				map.put("pid", pid);
				map.put("cid", cid);
				map.put("height", height);
				map.put("job1", job1);
				map.put("job2", job2);
				map.put("degree", degree);
				map.put("salary", salary);
				map.put("marriage", marriage);
				map.put("introduce", introduce);
				map.put("qq", qq);

				String url=App.getServer()+"file/basic.set.jsp";
				response=myURL.post(url,map);
				
				// Only the literal reply "error" counts as failure; any other text, including an
				// empty one, shows the saved toast.
				if(response.equals("error")){handler.sendEmptyMessage(-1);}
				else{handler.sendEmptyMessage(2);}
			}
		}.start();		
	}
	
	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {save();}
	};

	/**
	 * Dispatches a row click by view id to its picker. Ids with no case here are ignored.
	 */
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.file_gender: 		PickGender();break;
		case R.id.file_nick: 			PickNick();break;
		case R.id.file_birthday: 	PickYear();break;
		case R.id.file_address: 	PickProvince();break;
		case R.id.file_height: 			PickHeight();break;
		case R.id.file_job: 				PickJob();break;
		case R.id.file_degree: 		PickDegree();break;
		case R.id.file_salary: 		PickSalary();break;
		case R.id.file_marriage: 	PickMarriage();break;
		case R.id.file_introduce: 	PickIntroduce();break;
		case R.id.file_qq: 	PickQQ();break;
		default:break;
		}				
	}
	
	/**
	 * Only the extras matter here; requestCode and resultCode are not checked. Both handled ids
	 * are sent with updateOne instead of save.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data==null){return;}
		Bundle b = data.getExtras(); //data为B中回传的Intent
		String id=b.getString("id");
		String content=b.getString("content");
	
		if(id.equals("introduce")){
			introduce=content;
			file_introduce.setText(content);
			updateOne("introduce", content);
		}		
		if(id.equals("qq")){
			qq=content;
			file_qq.setText(content);
			updateOne("qq", content);
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void PickNick(){
		//判断会员
		if(role.equals("angel") && level_angel>=1 ){
			Say.show(context, "info", "对不起 聊客不能修改昵称");
			return;
		}
		
		final TextDialog m=new TextDialog(context, "昵称", "请输入昵称", "取消","确定");
		m.setEdit(nick);
		m.listener=new TextDialog.TextDialogListener() {
			@Override
			public void Select(String content) {
				// change is set only when the text really differs, but save runs either way.
				if(!nick.equals(content)){change=true;}
				nick=content;
				file_nick.setText(content);
				save();
			}
		};
		m.show();
	}
	public void PickQQ(){
		final TextDialog m=new TextDialog(context, "QQ", "请输入QQ", "取消","确定");
		m.setEdit(qq);
		m.listener=new TextDialog.TextDialogListener() {
			@Override
			public void Select(String content) {
				if(!qq.equals(content)){change=true;}
				qq=content;
				file_qq.setText(content);
				save();
			}
		};
		m.show();
	}
	/**
	 * Offers years from 2006 down to 1950, 57 entries. The pick is labelled with 年, e.g. "1990年",
	 * which is stripped to "1990" before moving on to the month.
	 */
	public void PickYear(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择生日");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				year2=content.replace("年", "");
				PickMonth();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 2006; i >= 1950; i--) {
			list.add(String.valueOf(i)+"年");
		}
		dialog.SetArray(list);
	}
	
	public void PickMonth(){
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				// id is the zero-based position as text, so picking 三月 at position 2 gives month2
				// "3". A non-numeric id would make Integer.valueOf throw.
				month2 = String.valueOf(Integer.valueOf(id)+1);
				PickDay();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String s2 = "一月,二月,三月,四月,五月,六月,七月,八月,九月,十月,十一月,十二月";
		StringTokenizer st = new StringTokenizer(s2, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
		// The dialog is already showing from PickYear, so its adapter has to be told that the list
		// changed.
		dialog.adapter.notifyDataSetChanged();
	}

	public void PickDay(){
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				// "15日" becomes "15". Every month offers days 1 to 31; no check is made against
				// the chosen month.
				day=content.replace("日", "");				
				year=year2;month=month2;
				// With year 1990, month 3 and day 15 the row shows "1990-3-15".
				String birthday=year+"-"+month+"-"+day;
				file_birthday.setText(birthday);
				getAnimalStar();
				change=true;
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 1; i <= 31; i++) {list.add(String.valueOf(i)+"日");}
		dialog.SetArray(list);
		dialog.adapter.notifyDataSetChanged();
	}
		
	/**
	 * Derives the zodiac animal and the star sign from the committed year, month and day, and
	 * dismisses the shared dialog, so dialog must be set. The animal index is (year-1900)%12: 1990
	 * gives 90%12 = 6, which is 马. Picker years start at 1950, so the index is never negative.
	 */
	public void getAnimalStar(){
		String[] animals = {"鼠", "牛", "虎", "兔", "龙", "蛇",
				"马", "羊", "猴", "鸡", "狗", "猪"};
		animal=animals[(Integer.valueOf(year)-1900)%12];				
		
		// Packs the date as month*100+day. March 15 gives 315, which falls in 219..320, so the
		// sign is 双鱼座.
		int date = Integer.valueOf(Integer.valueOf(month)*100)+Integer.valueOf(day);
		
		// The ranges do not overlap and together cover 101 to 1231, so exactly one branch sets
		// star. The 魔羯座 case wraps the year end with an "or".
		if(date>=321 && date<=419){star="白羊座";}
		if(date>=420 && date<=520){star="金牛座";}
		if(date>=521 && date<=621){star="双子座";}
		if(date>=622 && date<=722){star="巨蟹座";}
		if(date>=723 && date<=822){star="狮子座";}
		if(date>=823 && date<=922){star="处女座";}
		if(date>=923 && date<=1023){star="天秤座";}
		if(date>=1024 && date<=1122){star="天蝎座";}
		if(date>=1123 && date<=1221){star="射手座";}
		if(date>=1222 || date<=119){star="魔羯座";}
		if(date>=120 && date<=218){star="水瓶座";}
		if(date>=219 && date<=320){star="双鱼座";}
		dialog.dismiss();
	}
	
	/**
	 * Edits the introduction in TextActivity. The text returns through onActivityResult with id
	 * "introduce".
	 */
	public void PickIntroduce(){
		Intent intent = new Intent(context, TextActivity.class);
		Bundle b = new Bundle();
		b.putString("title", "个人介绍");
		b.putString("content", introduce);
		b.putString("id", "introduce");
		intent.putExtras(b);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);		
	}
	
	/**
	 * Ten fixed levels; the chosen label itself is stored and saved.
	 */
	public void PickDegree(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择学历");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				change=true;
				degree=content;
				file_degree.setText(degree);
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String s2 = "小学,初中,高中,技校,中专,大专,本科,研究生,博士,博士后";
		StringTokenizer st = new StringTokenizer(s2, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
	}

	/**
	 * The chosen bracket label, such as "3000-5000" or "保密", is stored as the salary.
	 */
	public void PickSalary(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择月收入");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				change=true;
				salary=content;
				file_salary.setText(salary);
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String s2 = "2000元以下,2000-3000,3000-5000,5000-7000,7000-10000,10000-20000,20000以上,保密";
		StringTokenizer st = new StringTokenizer(s2, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
	}
	
	/**
	 * Shows the label but stores "boy" or "girl", matched by the 男 or 女 character. This picker
	 * leaves change untouched; save runs immediately anyway.
	 */
	public void PickGender(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择性别");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				file_gender.setText(content);
				if(content.indexOf("男")!=-1){gender="boy";}
				if(content.indexOf("女")!=-1){gender="girl";}
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String s2 = "男生,女生";
		StringTokenizer st = new StringTokenizer(s2, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
	}

	public void PickMarriage(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择感情状况");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				change=true;
				marriage=content;
				file_marriage.setText(marriage);
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String s2 = "单身,恋爱中,已婚,保密";
		StringTokenizer st = new StringTokenizer(s2, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
	}

	/**
	 * Top-level categories come from the jobs string resource. The chosen position is passed on as
	 * the key for the second list.
	 */
	public void PickJob(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择职业");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				PickJob2(id,content);
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		String jobs = getString(R.string.jobs);
		StringTokenizer st = new StringTokenizer(jobs, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
	}
	
	public void PickJob2(String index,final String content){
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String job) {
				change=true;
				job1=content;job2=job;
				file_job.setText(job1+"/"+job2);
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		// Each category position needs a string resource named job_<position>. If it is missing,
		// getIdentifier returns 0 and getString throws Resources.NotFoundException.
		int id = getResources().getIdentifier("job_"+index, "string", getPackageName());
		String jobs = getString(id);
		StringTokenizer st = new StringTokenizer(jobs, ",");
		while (st.hasMoreTokens()) {list.add(st.nextToken());}
		dialog.SetArray(list);
		dialog.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Options: "高于180", then 180 down to 150, then "低于150", 33 entries in all. The label is saved
	 * as text.
	 */
	public void PickHeight(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择身高");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String height) {
				change=true;
				FileBasicActivity.this.height=height;
				file_height.setText(FileBasicActivity.this.height);
				dialog.dismiss();
				save();
			}
		};
		dialog.listener=(s);
		ArrayList<String> list = new ArrayList<String>();
		list.add("高于180");
		for (int i = 180; i >= 150; i--) {list.add(String.valueOf(i));}
		list.add("低于150");
		dialog.SetArray(list);
	}
		
	/**
	 * Provinces come from a JSON string resource. If parsing fails, the dialog gets an empty
	 * array. The selected id becomes pid for the city lookup.
	 */
	public void PickProvince(){
		dialog=new ListDialog(context);
		dialog.show();
		dialog.setTitle("选择省份");
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String id, String content) {
				PickCity(id,content);
			}
		};
		dialog.listener=(s);
		String json = getString(R.string.provinces);					
		JSONArray jsonArray=new JSONArray();
		try {jsonArray=new JSONArray(json);} 
		catch (JSONException e) {e.printStackTrace();}
		dialog.SetJSON(jsonArray);
	}

	public void PickCity(final String pid,final String province){
		ListDialog.ListDialogListener s=new ListDialog.ListDialogListener() {
			@Override
			public void Select(String cid,String city) {
				dialog.dismiss();
				change=true;
				FileBasicActivity.this.pid=pid;
				FileBasicActivity.this.province=province;
				FileBasicActivity.this.city=city;
				FileBasicActivity.this.cid=cid;
				file_address.setText(FileBasicActivity.this.province+" "+FileBasicActivity.this.city);
				save();
			}
		};
		dialog.listener=(s);
		dialog.setTitle("选择城市");
		// Cities for a province live in the string resource city_<pid>. province, pid, city and
		// cid are all assigned together only once a city is chosen.
		int id2 = getResources().getIdentifier("city_"+pid, "string", getPackageName());
		String json = getString(id2);					
		JSONArray jsonArray=new JSONArray();
		try {jsonArray=new JSONArray(json);} 
		catch (JSONException e) {e.printStackTrace();}
		dialog.SetJSON(jsonArray);
		dialog.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches the profile on a background thread and stores the raw reply in response for
	 * showInfo.
	 */
	public void getInfo(){
		Load.show(context);
		new Thread(){
			public void run(){
				response=myURL.get(url);				
				if(response.equals("error")){handler.sendEmptyMessage(-1);}
				else{handler.sendEmptyMessage(1);}
			}
		}.start();
	}
	
	/**
	 * Runs after getInfo's message and after a scroll view reload, both times parsing whatever is
	 * in response.
	 */
	public void showInfo(){
		MyLog.show(response);
		Load.close();
		// read is set only once every saved field has been read, so save() stays blocked until a
		// whole profile has loaded. Fields read before a failure keep the server values, and the
		// rest keep their previous values.
		
		try {
			JSONObject rs=new JSONObject(response);
			nick=rs.getString("nick");
			gender=rs.getString("gender");
			year=rs.getString("year");
			month=rs.getString("month");
			day=rs.getString("day");
			province=rs.getString("province");
			city=rs.getString("city");
			pid=rs.getString("pid");
			cid=rs.getString("cid");
			animal=rs.getString("animal");
			star=rs.getString("star");
			height=rs.getString("height");
			job1=rs.getString("job1");
			job2=rs.getString("job2");
			degree=rs.getString("degree");
			salary=rs.getString("salary");
			marriage=rs.getString("marriage");
			qq=rs.getString("qq");
			introduce=rs.getString("introduce");
			// The server sends introduce URL-encoded, so it is decoded as UTF-8 before display. A
			// decoding failure skips read="ok" below.
			introduce= URLDecoder.decode(introduce, "UTF-8");
			read="ok";
			// These are read after read is set. If they are missing, saving still works, but role
			// stays "" and PickNick allows edits.
			role=rs.getString("role");
			level_angel=rs.getInt("level_angel");
		} catch (JSONException e) {e.toString();}
		catch (UnsupportedEncodingException e) {}

		file_nick.setText(nick);
		// "boy" maps to 男, "" to 未设置, and any other value to 女.
		String gender2="女";if(gender.equals("boy")){gender2="男";}
		if(gender.equals("")){gender2="未设置";}
		file_gender.setText(gender2);
		file_birthday.setText(year+"-"+month+"-"+day);
		file_address.setText(province+" "+city);
		file_height.setText(height);
		file_job.setText(job1+"/"+job2);
		file_degree.setText(degree);
		file_salary.setText(salary);
		file_marriage.setText(marriage);
		file_qq.setText(qq);
		file_introduce.setText(introduce);

		// Empty fields are overwritten in red with a "点击设置" prompt, replacing the plain text set
		// just above.
		int color=getResources().getColor(R.color.red);
		if(gender.equals("")){file_gender.setText("点击设置",color);}
		if(height.equals("")){file_height.setText("点击设置",color);}
		if(job1.equals("")){file_job.setText("点击设置",color);}
		if(degree.equals("")){file_degree.setText("点击设置",color);}
		if(salary.equals("")){file_salary.setText("点击设置",color);}
		if(marriage.equals("")){file_marriage.setText("点击设置",color);}
		if(province.equals("") ||city.equals("")){file_address.setText("点击设置",color);}
		if(year.equals("") ||month.equals("") ||day.equals("") ){file_birthday.setText("点击设置",color);}
		// The "不公开" text is replaced at once by the red prompt.
		if(qq.equals("")){									file_qq.setText("不公开");file_qq.setText("点击设置",color);}
	}
		
	/**
	 * Reload callback from the scroll view. It takes the fetched text as the new response and
	 * redraws the rows through showInfo.
	 */
	MyScrollView.LoadListener listener=new MyScrollView.LoadListener() {
		@Override
		public void change(String content) {
			response=content;
			showInfo();
		}
	};
	/**
	 * Keeps the container's left, right and bottom padding and replaces only the top.
	 */
	public void setPaddingTop(int top){
		int left=container.getPaddingLeft();
		int right=container.getPaddingRight();
		int down=container.getPaddingBottom();
		container.setPadding(left, top, right, down);
	}
}
