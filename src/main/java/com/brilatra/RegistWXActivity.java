/*
 * Completes a registration that starts from the JSON in the data extra. It offers a list of nick
 * choices, lets the user pick one or type a custom nick, and posts the updated JSON to
 * regist/wx.jsp. onCreate reads nick and gender from that JSON, then getNick fetches
 * comma-separated suggestions on a worker thread, and the handler calls getNick2 to build one
 * ReportTextView per choice. Regist2 stores the returned uid and sid, then opens MainActivity and
 * finishes this screen and the earlier ones.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.Pop;
import com.flow.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.ReportTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Cookie;
import tools.CrashHandler;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class RegistWXActivity extends MyActivity {
	Context context;
	User user;
	FlowLayout mLayout;
	ScrollView scrollview;
	TextView remark,c_privacy;
	MyEditText c_nick;
	CheckBox c_agree;
	String uid;
	String response="";
	/**
	 * wx_nick starts with a fixed fallback and is replaced by the nick from data when present;
	 * rand_nick follows the text of the last tapped choice.
	 */
	String invitor="0",url="",rom="",data="",nick="",gender="",wx_nick="康熙",rand_nick="";


	/**
	 * The currently checked choice; the listener unchecks it before checking the new one, so only
	 * one choice is selected at a time.
	 */
	public ReportTextView cur=null;
	ListDialog dialog;
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (cur != null) {
				cur.setChecked(false);
			}		
			ReportTextView tv = (ReportTextView) v;
			cur = tv;
			tv.setChecked(true);
			rand_nick=tv.getText();
			// The tag is the choice's index in nick_array; with five choices (tags 0 to 4), only
			// tag 4 reaches the branch below.
			int a = Integer.parseInt(tv.getTag().toString());
			// the last entry lets the user type a custom nick
			if(a >= mLayout.getChildCount()-1){
				c_nick.setVisibility(View.VISIBLE);
				c_nick.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}else{
				c_nick.setVisibility(View.GONE);
			}
		}
	};	
	static final int IP=1;	
	static final int NICK=2;
	static final int REGIST=3;
	
	
	/**
	 * -1 closes both the loader from getNick and the Pop from submit, because either request may
	 * have been the one that failed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Load.close();
					Pop.getInstance(context).dismiss();
					user.NetError();
					break;
				case NICK:
					getNick2();
					break;
				case REGIST:
					Regist2();
					break;
			}
		}
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_wx);
		context = this;
		user = new User(this);
		data=user.Request("data");		
		// When data is null or fails to parse, gender stays empty and the defaults stay; a
		// JSONException is swallowed.
		if(data!=null){
			try {
				JSONObject jo=new JSONObject(data);
				if(jo.has("nick")){
					wx_nick=jo.getString("nick");
				}
				rand_nick=wx_nick;
				if(jo.has("gender")){
					gender=jo.getString("gender");
				}
			} catch (JSONException e) {

			}
		}
		mLayout = (FlowLayout) this.findViewById(R.id.layout);
		c_nick=(MyEditText) this.findViewById(R.id.c_nick);
		remark=(TextView) this.findViewById(R.id.remark);
		scrollview=(ScrollView) this.findViewById(R.id.scrollview);
		c_privacy=(TextView) this.findViewById(R.id.privacy);
		c_agree=(CheckBox) this.findViewById(R.id.c_agree);
		
		String html="同意立刻聊的<a href='brilatra://com.brilatra.Web?url="+App.getServer()+"/doc/service.jsp'>《用户服务协议》</a>和<a href='brilatra://com.brilatra.Web?url="+App.getServer()+"doc/privacy.jsp'>《隐私政策》</a>";	
		c_privacy.setText(user.readHTML(html));
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance());
		// Suggestions are requested at once, so the loader shows as soon as the screen opens.
		getNick();
	}
	public void getNick() {
		Load.show(context);
		new Thread() {
			public void run() {
				// gender is sent as a query parameter; it is empty when data had none.
				String url = App.getServer() + "/regist/nick.rand.jsp?gender="+ gender;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(NICK);
				}
			}
		}.start();
	}	
	/**
	 * The nick from data is placed first, so a reply of "a,b,c" gives four choices. Index 0 is
	 * pre-selected and becomes cur, and the last one gets the distinct colour. The layout is
	 * cleared first so that the rand button replaces the list instead of adding to it.
	 */
	public void getNick2(){
		Load.close();			
		mLayout.removeAllViews();
		String nicks=wx_nick+","+response;
		String[] nick_array = nicks.split(",");
		LayoutInflater inflater = getLayoutInflater();
		for (int x = 0; x < nick_array.length; x++) {
			ReportTextView textview = (ReportTextView) inflater.inflate(R.layout.report_text_one,	null);
			textview.setText(nick_array[x]);
			mLayout.addView(textview);
			textview.setTag(x);
			textview.setOnClickListener(clickListener);
			if(x==0){
				textview.setChecked(true);
				cur=textview;
			}
			if(x==nick_array.length-1) textview.setColor(Color.parseColor("#ff0879E6"));					
		}
	}
	/**
	 * Checks run in this order: the agreement box, then the selected choice's text, which c_nick
	 * overrides when it is visible and non-empty. An empty result stops with a toast.
	 */
	public void submit(){
		if(!c_agree.isChecked()){
			Alert.show(context, "请先同意用户服务协议和隐私政策");
			return;
		}
		if (cur != null){
			nick=cur.getText();
		}
		if(c_nick.getVisibility()==View.VISIBLE){
			if(c_nick.getText().equals("")){
				MyToast.show(context, "请输入昵称");
				return;
			}
			nick=c_nick.getText();
		}
		if(nick.equals("")){
			MyToast.show(context, "请先选择一个昵称");
			return;
		}		
		
		
		// The inviter cookie, or "0" when it is absent, is merged into data with the chosen nick.
		// If data does not parse, the exception is swallowed and data is posted unchanged.
		String temp=user.getCookie("inviter");
		if(temp==null){
			temp="0";
		}
		
		try {
			JSONObject jo=new JSONObject(data);
			jo.put("nick", nick);
			jo.put("inviter", temp);			
			data=jo.toString();
		} catch (JSONException e1) {

		}
		// The loading Pop stays until Regist2 or the -1 case dismisses it.
		Pop.getInstance(context).show("loading", "正在注册");		
		final String url = App.getServer() + "/regist/wx.jsp";
		new Thread() {
			public void run() {
				Map<String, String> postParam = new HashMap<String, String>();
				postParam.put("data", data);
				response = myURL.post(url,postParam);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(REGIST);
				}
			}
		}.start();		
	}	
	/**
	 * Expects JSON with uid and sid; a missing key or malformed reply is shown with Alert and
	 * recorded with CrashHandler. Navigation waits for the completion callback of the uid cookie.
	 * Then any open MainTabs_2 and LoginActivity instances are finished, and this screen last.
	 */
	public void Regist2(){
		Pop.getInstance(context).dismiss();	
		try {
			JSONObject jo=new JSONObject(response);
			String uid=jo.getString("uid");
			String sid=jo.getString("sid");
			App.setUID(uid);
			App.setSID(sid);
			user.setCookie("sid", sid);
			user.setCookie("uid", uid,new Cookie.CookieListener() {
				@Override
				public void complete() {
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
					if (MainTabs.MainTabs_2 != null)
						MainTabs.MainTabs_2.finish();			
					if (LoginActivity.LoginActivity != null)
						LoginActivity.LoginActivity.finish();
					finish();
				}
			});			
		} catch (JSONException e) {
			Alert.show(context, e.toString());
			CrashHandler.getInstance().add(e, "");
		}
	}		
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_button:
				submit();
				break;
			// Fetches a fresh list that replaces the current choices.
			case R.id.rand:
				getNick();
				break;
			default:
				break;
		}
	}
}
