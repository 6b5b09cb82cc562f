/*
 * Shows one talk post as a header above a paged list of its messages, and lets the user answer the
 * post, reply to a message, like the post, and, when the user is the poster, start, stop, delete,
 * refund or raise the reward. Each server call runs on a new thread that stores the body in the
 * shared response field and posts a code to handler. Handler then runs the matching method ending
 * in 2 on the main thread, and that method reads response. The item field selects between answer
 * mode ("msg") and reply mode ("reply") for the shared input panel. A global layout listener
 * measures the soft keyboard on each layout pass to show or hide that panel.
 */
package com.brilatra;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.dialog.MsgDialog;
import com.dialog.RewardDialog;
import com.list.ListView;
import com.my.CompletedView;
import com.my.Load;
import com.my.MyActivity;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkMsgActivity extends MyActivity {
	
	String uid = "";
	String sid = "";
	String response = "";
	String talk_id = "";
	String master = "";
	
	String uid2 = "";
	String nick = "";
	/**
	 * Filled from the info response and handed to the adapter in initData before the list loads.
	 */
	String praise = ""; // 点赞清单
	/**
	 * Taken from the info response; "no" makes the next Praise call send add, and any other value
	 * makes it send del.
	 */
	String praise_talk = "no";
	
	/**
	 * Input mode: "msg" answers the post with a full-height panel, "reply" answers one message
	 * with a wrap-content panel; send and CloseCover branch on it.
	 */
	String item = "msg";
	/**
	 * "0" in answer mode; in reply mode it is the id of the message being replied to, posted by
	 * SendReply.
	 */
	String msg_id = "0";
	
	/**
	 * Set to the unpaid part of the reward each time the header loads.
	 */
	int max_price = 0;
	int refund = 0;
	int msg_position;
 
	View head_view; // HEAD VIEW
	
	User user;
	Context context;
	TalkUtils talkUtils;

	ListView listview;
	TalkMsgAdapter adapter;
	RelativeLayout root;
	EditText c_input; // 输入框
	View c_input_top; // 输入框顶部
	View cover; // 遮罩层
	View input_div; // 输入框
	View master_div; // 对楼主功能的div
	TextView c_age; // 文章作者的年龄
	CompletedView CompletedView;
	TextView c_reply;
	TextView btn_reply2;
	SwipeRefreshLayout refresh;
	View btn_div;
	View btn_div2;
	TextView btn_refund;
	
	/**
	 * When true, getInfo2 goes on to load the message list after filling the header. Refreshes
	 * that change only the header set it to false first.
	 */
	boolean DATA = true;
	
	/**
	 * Runs on every global layout of root. A non-zero keyboard height is cached in the
	 * "input_height" cookie. In reply mode the panel and cover follow the keyboard, so closing the
	 * keyboard (height 0) also hides the reply panel.
	 */
	public void InputCheck(){
		int height = getSupportSoftInputHeight();
		if(height!=0){
			user.setCookie("input_height", height+"");
		}
		// 如果是提交回复
		if(item.equals("reply")){
			if(height==0){
				input_div.setVisibility(View.GONE);
				cover.setVisibility(View.GONE);
			}else{
				input_div.setVisibility(View.VISIBLE);
				cover.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is wired before getInfo starts because getInfo2 calls initData, which hands
		// this adapter to the list. Handler messages run only after onCreate returns, so the
		// header inflated below is in place before getInfo2 looks up its views.
		setContentView(R.layout.talk_msg);
		context = this;
		talkUtils = new TalkUtils(this);
		
		user = new User(context);
		uid = user.getUID2();
		sid = user.getSID2();
		
		talk_id = user.Request("talk_id");
		root = (RelativeLayout) findViewById(R.id.root);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		
		c_input = (EditText) findViewById(R.id.c_input);
		btn_reply2 = (TextView) findViewById(R.id.btn_reply2);
		cover = findViewById(R.id.cover);
		c_input_top = findViewById(R.id.c_input_top);
		input_div = findViewById(R.id.input_div);
		c_reply = (TextView) findViewById(R.id.c_reply);
		c_input_top.getRootView().setBackgroundColor(0xffffffff);
		
		listview = (ListView) findViewById(R.id.listview);
		adapter = new TalkMsgAdapter(context);
		adapter.talkMsgActivity = this;
		adapter.talk_id = talk_id;
		adapter.sid = sid;
		adapter.setListView(listview);
		listview.setRefresh(refresh);
		listview.SetListListener(listListener);
		// Closed again in getInfo2 once the first info response arrives.
		Load.show(context);
		
		getInfo();
		initView();
		
		head_view = LayoutInflater.from(context).inflate(R.layout.talk_msg_head, null);
		
		listview.addHeaderView(head_view, null, true);
        listview.setHeaderDividersEnabled(false);
        
        c_age = (TextView) head_view.findViewById(R.id.age);
        
 		/* 通过监听跟布局的大小，来计算手机键盘的弹出和隐藏 */
 		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
 			@Override
 			public void onGlobalLayout() {
 				InputCheck();
 			}
 		});
        
	}

	/* 关闭遮罩层 */
	public void CloseCover(){
		// In answer mode the full-height panel is collapsed here. In reply mode it is left to
		// InputCheck, which hides it once the keyboard height reads 0 on a later layout.
		InputCheck();
		InputClose();
		if(item.equals("msg")){
			CloseReply();
		}
	}
	
	public void initView() {
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// A pull refresh reloads both the header and the list, so DATA is forced back to
				// true.
				DATA = true;
				getInfo();
				listview.ReLoad();
			}
		});
	}
	
	/* 点击信息调用，模拟点击回复按钮 */
	public void WantMsg() {
		item = "msg";
		c_input.setHint("回答");
		// Answers go to the poster, whose id getInfo2 stored in master; msg_id "0" marks the post
		// rather than a message.
		uid2 = master;
		msg_id = "0";
		cover.setVisibility(View.VISIBLE);
		item = "msg";
		StyleMsg();
	}

	/* 想要直接回复，PARAM:指定回复UID2,NICK,MSG_ID */
	public void WantReply(int msg_position,String uid2,String nick,String msg_id){
		this.nick = nick;
		this.msg_position = msg_position;
		cover.setVisibility(View.VISIBLE);
		input_div.setVisibility(View.VISIBLE);
		item = "reply";
		c_input.setHint("回复" + nick);
		this.uid2 = uid2;
		this.msg_id = msg_id;
		c_input.setFocusable(true);
		c_input.setFocusableInTouchMode(true);
		c_input.requestFocus();
		InputOpen();
		StyleReply();
	}
	
	public void StyleReply(){
		input_div.setVisibility(View.VISIBLE);
		
		getWindow().getDecorView().getRootView().getHeight();
		getSoftButtonsBarHeight();
		getStatusBarHeight();
		// Wrap-content height keeps the reply panel just above the keyboard. REPLY_OPEN stays
		// false, so Back in this mode closes the keyboard or leaves the screen rather than
		// collapsing a panel.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) input_div.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT; // 回复高度,方便输入立即回复
		input_div.setLayoutParams(params);
		REPLY_OPEN = false;
		
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) c_input.getLayoutParams();
		params2.height = LinearLayout.LayoutParams.WRAP_CONTENT; // 回复高度,方便输入立即回复
		c_input.setLayoutParams(params2);
		
		// 获取焦点并打开输入法，延迟执行。有的手机会不灵
		c_input.postDelayed(new Runnable() {
			public void run() {
				c_input.requestFocus();
			}
		}, 200);
	}
	
	/**
	 * True only while the full-height answer panel is open; onBackPressed uses it to collapse that
	 * panel before leaving the screen.
	 */
	public boolean REPLY_OPEN = false;
	
	/**
	 * Opens the answer panel at full height and resets the target to the poster with message id
	 * "0". It hides btn_reply2, which CloseReply shows again.
	 */
	public void StyleMsg(){
		input_div.setVisibility(View.VISIBLE);
		
		c_input.setHint("回答");
		uid2 = master;
		item = "msg";
		msg_id = "0";
		c_input.setFocusable(true);
		c_input.setFocusableInTouchMode(true);
		c_input.requestFocus();
		InputOpen();
		c_input_top.setVisibility(View.VISIBLE);
		REPLY_OPEN = true;
		btn_reply2.setVisibility(View.GONE);
		
		getWindow().getDecorView().getRootView().getHeight();
		getSoftButtonsBarHeight();
		getStatusBarHeight();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) input_div.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT; // 回复高度
		input_div.setLayoutParams(params);
		
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) c_input.getLayoutParams();
		params2.height = LinearLayout.LayoutParams.MATCH_PARENT; // 回复高度
		c_input.setLayoutParams(params2);
		
		c_input.postDelayed(new Runnable() {
			public void run() {
				c_input.requestFocus();
			}
		}, 200);
	}

	/**
	 * Hides the cover and header controls at once, then animates input_div from its current height
	 * to 0 over 100 ms through HeightEvaluator.
	 */
	public void CloseReply() {
		cover.setVisibility(View.GONE);
		REPLY_OPEN = false;
		c_input_top.setVisibility(View.GONE);
		btn_reply2.setVisibility(View.VISIBLE);
		
		int from = input_div.getHeight();
		HeightEvaluator he = new HeightEvaluator();
		ViewGroup.LayoutParams FromParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, from);
		ViewGroup.LayoutParams ToParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		ObjectAnimator oa = ObjectAnimator.ofObject(input_div, "layoutParams", he,FromParams, ToParams);
	    AnimatorSet set = new AnimatorSet();  
	    set.play(oa);
	    set.setDuration(100);  
	    set.start();
	    
	    c_input_top.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled in three steps: close the keyboard if it shows, otherwise collapse an
		// open answer panel, otherwise fall through to the default Back.
		if(isSoftInputShown()){
			InputClose();
		}else{
			if(REPLY_OPEN){
				CloseReply();
				REPLY_OPEN = false;
			}else{
				super.onBackPressed();
			}
		}
	}
	
	private boolean isSoftInputShown() {
		return getSupportSoftInputHeight() != 0;
	}
	
    /**
     * Interpolates height linearly. For example, from 800 to 0 at fraction 0.25 it gives 800 +
     * 0.25 × (0 − 800) = 600. It writes into input_div's own LayoutParams and returns that object,
     * so each animation frame changes the live params that the animator sets back on the view.
     */
    class HeightEvaluator implements TypeEvaluator<ViewGroup.LayoutParams> {
        public ViewGroup.LayoutParams evaluate(float fraction, ViewGroup.LayoutParams startValue, ViewGroup.LayoutParams endValue)
        {
        	ViewGroup.LayoutParams myView = input_div.getLayoutParams();
        	myView.height = (int) (startValue.height + fraction * (endValue.height - startValue.height));
            return myView;
        }
    }
	
	public void initData() {
		// The msg_id from the request is passed through, so the list can start at the message that
		// opened this screen.
		String url = getString(R.string.server) + "talk/msg.jsp?sid=" + sid + "&talk_id=" + talk_id + "&msg_id="+user.Request("msg_id");
		Log.e("--", "talk_id:" + talk_id);
		adapter.praise = praise;
		Log.e("-", "praise:" + praise);
		listview.setData(adapter, url);
	}

	/**
	 * Runs only SendMsg or SendReply according to item. Each path closes the loader itself on
	 * empty input or after its response.
	 */
	public void send(){
		Load.show(context);
		if(item.equals("msg")){
			SendMsg();
		}
		if(item.equals("reply")){
			SendReply();
		}
	}
	
	/* 点击sendbtn的时候提交回复 */
	String content;
	public void SendMsg() {
		// Copied into the content field so the worker thread reads the value taken at click time.
		content = c_input.getText().toString();
		if (content.equals("")) {
			MyToast.show(context,"回复内容不能空");
			Load.close();
		} else {
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("sid", sid);
					map.put("talk_id", talk_id);
					map.put("uid2", uid2);
					map.put("content", content);
					String url = context.getString(R.string.server) + "talk/msg.add.jsp";
					response = myURL.post(url, map);
					if (response.equals("error"))
						handler.sendEmptyMessage(-1);
					else
						handler.sendEmptyMessage(SEND_MSG);
				}
			}.start();
		}
	}
	public void SendMsg2() {
		Load.close();
		// A response without "time" is treated as a failure, and its whole text is shown as an
		// alert. The input stays open and keeps its text so it can be sent again.
		if(response.indexOf("time")==-1){
			Alert.show(context, response);
			return;
		}
		InputClose();
		CloseReply();
		c_input.setText("");
		adapter.MsgOK(response);
		// Only answers to the post raise the reply count in the header; SendReply2 leaves it
		// unchanged.
		ChangeReplyNum(1);
	}
	
	/* 点击sendbtn的时候提交回复 */
	public void SendReply() {
		content = c_input.getText().toString();
		if (content.equals("")) {
			MyToast.show(context,"回复内容不能空");
			Load.close();
		} else {
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("sid", sid);
					map.put("msg_id", msg_id);
					map.put("uid2", uid2);
					// The reply label and the target's nick go in front of the typed text before
					// it is sent, so the stored reply names the person answered.
					map.put("content", "回复"+nick+":"+content);
					String url = context.getString(R.string.server) + "talk/reply.add.jsp";
					response = myURL.post(url, map);
					if (response.equals("error"))
						handler.sendEmptyMessage(-1);
					else
						handler.sendEmptyMessage(SEND_REPLY);
				}
			}.start();
		}
	}
	public void SendReply2() {
		Load.close();
		if(response.indexOf("time")==-1){
			Alert.show(context, response);
			return;
		}
		InputClose();
		CloseReply();
		c_input.setText("");
		adapter.ReplyOK(response);
	}

	
	/**
	 * Toggles the like on the post: act is "add" when praise_talk is "no" and "del" otherwise. The
	 * new state comes back from the header reload in Praise2.
	 */
	public void Praise(){
		Load.show(context);
		String act;
		if(praise_talk.equals("no")){
			act = "add";
		}else{
			act = "del";
		}
		Praise(talk_id, uid, act);
	}
	
	/* 保存文章点赞 */
	public void Praise( final String id, final String uid, final String act) {
		new Thread() {
			public void run() {
				// The t parameter carries the current time in milliseconds, so the URL differs on
				// every call even for the same id, uid and act.
				String url = context.getString(R.string.server) + "talk/praise.act.jsp?id=" + id
						+ "&uid=" + uid + "&act=" + act + "&t="+System.currentTimeMillis();
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(PRAISE);
			}
		}.start();
	}
	
	/**
	 * Reloads only the header so the like icon and count pick up the new state; the message list
	 * is left as it is.
	 */
	public void Praise2(){
		Load.close();
		DATA = false;
		getInfo();
	}
	
	public void getInfo2() {
		// Parses the info JSON into the header. A JSONException shows its text in a toast and
		// stops filling the header part-way. A decoding failure is ignored. In both cases the DATA
		// check below still runs.
		Load.close();
		refresh.setRefreshing(false);
		TextView nick = (TextView) findViewById(R.id.nick);
		final RoundImageView head = (RoundImageView) findViewById(R.id.head);
		TextView c_price = (TextView) findViewById(R.id.c_price); // 悬赏
		TextView state = (TextView) findViewById(R.id.state); // 状态
		master_div = findViewById(R.id.master_div); // 楼主权限操作
		btn_div = findViewById(R.id.btn_div);
		btn_div2 = findViewById(R.id.btn_div2);
		btn_refund = (TextView) findViewById(R.id.btn_refund);
		TextView praise_num = (TextView) findViewById(R.id.praise_num);
		ImageView praise_icon = (ImageView) findViewById(R.id.praise_icon);
		
		String content = "";
		String title = "";
		String anon = "";
		JSONObject json;
		String price = "";
		try {
			json = new JSONObject(response);
			
			price = json.getInt("price")+"";
			// The unpaid reward is price minus price2. For example, 50 and 30 give 20, so the
			// refund button shows and 20 is the most that can still be added; 50 and 50 give 0 and
			// hide it.
			refund = json.getInt("price")-json.getInt("price2");
			if(refund==0){
				btn_refund.setVisibility(View.GONE);
			}else{
				btn_refund.setVisibility(View.VISIBLE);
			}
			praise_talk = json.getString("praise_talk");
			int praise = json.getInt("praise_num");
			anon = json.getString("anon");
			praise_num.setText(praise+"");
			if(praise_talk.equals("no")){
				praise_icon.setImageResource(R.drawable.talk_praise_false);
			}else{
				praise_icon.setImageResource(R.drawable.talk_praise_true);
			}
			//最多能加多少钱
			max_price = refund;
			
			String _state = json.getString("state");
			String state_text = json.getString("state_text");
			
			if(json.getString("price_text").equals("")){
				c_price.setVisibility(View.GONE);
			}else{
				c_price.setVisibility(View.VISIBLE);
				c_price.setText("悬赏"+price+"元");
			}
			
			state.setText(state_text);
			
			// Only "start" and "stop" switch the two button rows; any other state leaves both rows
			// as they were.
			if(_state.equals("start")){
				state.setTextColor(getResources().getColor(R.color.green));
				btn_div2.setVisibility(View.GONE);
				btn_div.setVisibility(View.VISIBLE);
			}
			if(_state.equals("stop")){
				state.setTextColor(getResources().getColor(R.color.grey));
				btn_div2.setVisibility(View.VISIBLE);
				btn_div.setVisibility(View.GONE);
			}
			
			this.praise = json.getString("praise");
			
			master = json.getString("uid");
			// The user counts as the poster if the server uid equals the user's id either as it is
			// or with a leading minus sign; only then are the poster controls shown.
			if (master.equals(uid) || master.equals("-" + uid)) {
				master_div.setVisibility(View.VISIBLE);
			} else {
				master_div.setVisibility(View.GONE);
			}
			uid2 = master;
			
			content = json.getString("content");
			// Title and content arrive URL-encoded and are decoded as UTF-8 before they are shown.
			content = URLDecoder.decode(content, "UTF-8");
			
			title = json.getString("title");
			title = URLDecoder.decode(title, "UTF-8");

			setText(R.id.nick, json.getString("nick"));
			setHead(json.getString("head"));
			setText(R.id.nick, json.getString("nick"));
			setText(R.id.time, json.getString("time"));
			setText(R.id.address, json.getString("address"));
			setText(R.id.c_reply, json.getString("reply"));
			setText(R.id.view_num, json.getString("view_num") + "次阅读");
			// The content description holds the poster's id for the shared click listener. For
			// anonymous posts it is replaced with "0".
			head.setContentDescription(""+master);
			nick.setContentDescription(""+master);
			if(anon.equals("yes")){
				head.setContentDescription("0");
				nick.setContentDescription("0");
			}
			nick.setOnClickListener(talkUtils.user_click);
			head.setOnClickListener(talkUtils.user_click);
			String gender = json.getString("gender");
			String age = json.getString("age");
			if(gender.equals("boy")){
				c_age.setBackgroundResource(R.drawable.gender_boy_small);
			}else{
				c_age.setBackgroundResource(R.drawable.gender_girl_small);
			}
			c_age.setText(""+age);
			setText(R.id.title, title);
			setText(R.id.content, content);
			
		} catch (JSONException e1) {
			MyToast.show(context, e1.toString());
		} catch (UnsupportedEncodingException e) {
		}
		// False after like, act or increase refreshes, so the list is not reloaded; initial load,
		// pull refresh and delete keep it true.
		if(DATA){
			initData();	
		}
	}

	/* 得到文章信息 */
	public void getInfo() {
		new Thread() {
			public void run() {
				String url = getString(R.string.server) + "/talk/info.jsp?id=" + talk_id + "&uid=" + uid;
				response = myURL.get(url);
				Log.e("-", "myurl:"+url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(INFO);
			}
		}.start();
	}

	/* 设置头像 */
	public void setHead(String head_url) {
		RoundImageView head = (RoundImageView) findViewById(R.id.head);
		String url = getString(R.string.img);
		try {
			if (Util.isOnMainThread()) {
				Glide.with(context).load(url + head_url).crossFade(10).into(head);
			}
		} catch (Exception e) {

		}
	}
	
	/* 改变回复数 */
	public void ChangeReplyNum(int direction){
		// Takes the first digits in the reply label, adds direction, clamps at 0 and writes the
		// number back. For example, "12回答" with +1 becomes "13回答". All digits in the label are
		// joined into one number, and every run of digits is replaced with the result. A label
		// with no digits makes Integer.valueOf throw NumberFormatException.
		String t = getValue(R.id.c_reply);
		
		Pattern pattern = Pattern.compile("[^0-9]");
		Matcher m = pattern.matcher(t);
		String num = m.replaceAll("").trim();
		
		int n = Integer.valueOf(num)+direction;
		if(n<=0){
			n = 0;
		}
		Pattern pattern2 = Pattern.compile("[0-9]+");
		Matcher new_pattern2 = pattern2.matcher(t);
		t = new_pattern2.replaceAll(n+"");
		setText(R.id.c_reply,t);
	}
	
	/* 普通方法设置TEXTVIEW字 */
	public void setText(int id, String str) {
		TextView textview = (TextView) findViewById(id);
		textview.setText(str);
	}

	/* 取值 */
	public String getValue(int id) {
		TextView textview = (TextView) findViewById(id);
		return textview.getText().toString();
	}

	/* 页面按钮点击 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.arrow:
			InputClose();
			CloseReply();
			break;
		case R.id.btn_clear:
			c_input.setText("");
			break;
		case R.id.btn_del:
			ActAsk("del");
			break;
		case R.id.btn_increase:
			WantIncrease();
			break;
		case R.id.btn_refund:
			ActAsk("refund");
			break;
		case R.id.btn_reply:
		case R.id.btn_reply2:
			send();
			break;
		case R.id.btn_start:
			Act("start");
			break;
		case R.id.btn_stop:
			Act("stop");
			break;
		case R.id.cover:
			CloseCover();
			break;
		case R.id.praise_div:
			Praise();
			break;
		case R.id.title_button:
			WantMsg();
			break;
		default:
			break;
		}
	}

	/**
	 * Called by the list after loading. Only item 1 on the first load uses the msg_id and reply_id
	 * of the request: a message id alone selects that message, and both ids together jump to the
	 * reply. A null id counts as "0".
	 */
	ListView.ListListener listListener = new ListView.ListListener() {
		public void finish(int item) {
			if (item == 1) {
				String msg_id = user.Request("msg_id");
				if(msg_id==null){
					msg_id = "0";
				}
				String reply_id = user.Request("reply_id");
				if(reply_id==null){
					reply_id = "0";
				}
				
				if(first){
					if(!msg_id.equals("0")&&reply_id.equals("0")){
						adapter.showSelect();
					}
					if(!msg_id.equals("0")&&!reply_id.equals("0")){
						adapter.ReplyId(reply_id);
					}
				}
				// 结束第一次打开
				first = false;
			}
		}
	};
	
	/* 第一次打开解决方案 */
	boolean first = true;

	/* 接受消息和用户点击的入口 */
	Handler handler = new Handler() {
		// Code -1 means the worker got "error" back. Each other code runs the method that reads
		// the response left by the matching request.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			case SEND_MSG:
				SendMsg2();
				break;
			case SEND_REPLY:
				SendReply2();
				break;
			case ACT:
				Act2();
				break;
			case INCREASE:
				Increase2();
				break;
			case PRAISE:
				Praise2();
				break;
			}
		};
	};
	
	String act = "";
	/**
	 * Asks for confirmation with a message matching act; the refund message includes the unpaid
	 * amount from the last header load. Act runs only when the dialog returns "ok".
	 */
	public void ActAsk(final String act){
		String title = "温馨提示";
		String s = "";
		if(act.equals("stop")){
			s = "确定要停止吗？";
		}
		if(act.equals("del")){
			s = "确定要删除吗？";
		}
		if(act.equals("refund")){
			s = "还剩余" + refund + "元奖金没有发放，确定要退款吗？";
		}
		MsgDialog diolog = new MsgDialog(context, title, s, "", "取消", "确定");
		diolog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String code) {
				if(code.equals("ok")){
					Act(act);
				}
			}
		};
		diolog.show();
	}
	
	public void Act(final String act){
		// Saved so Act2, which runs later on the main thread, knows which action the response
		// belongs to.
		this.act = act;
		Load.show(context);
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)+"talk/act.jsp";
				String para = "?uid="+uid+"&id="+talk_id+"&act="+act;
				String myurl = url + para;
				response = myURL.get(myurl);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(ACT);
				Log.e("--", "myurl:"+myurl);
			}
		}.start();
	}
	
	public void Act2(){
		// Delete keeps DATA true so the list reloads with the header; every other action refreshes
		// the header alone.
		if(act.equals("refund")){
			Alert.show(context, refund + "元已经退款到您的账户");
		}
		if(act.equals("del")){
			Alert.show(context, "删除成功");
		}
		DATA = false;
		if(act.equals("del")){
			DATA = true;
		}
		getInfo();
	}
	
	/**
	 * Message codes from the worker threads to handler; -1, used for network errors, is kept apart
	 * from these.
	 */
	static final int INFO = 1;
	static final int SEND_MSG = 2;
	static final int SEND_REPLY = 3;
	static final int ACT = 4;
	static final int INCREASE = 5;
	static final int PRAISE = 6;
	
	/* 打开输入法 */
	public void InputOpen() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(c_input, 0);
	}

	/* 关闭输入法 */
	public void InputClose() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_input.getWindowToken(), 0);
	}
	
	/* 获取软键盘的高度 */
	public int getSupportSoftInputHeight() {
		// Keyboard height is the root view height minus the bottom of the visible frame. From API
		// 20, the navigation bar is subtracted too. For example, 2000 − 1200 − 100 = 700 while the
		// keyboard shows, and 2000 − 1900 − 100 = 0 when it is hidden.
		Rect r = new Rect();
		
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		

		int screenHeight = getWindow().getDecorView().getRootView().getHeight();
		int height = screenHeight - r.bottom;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			// 减去底部虚拟导航栏的高度
			height = height - getSoftButtonsBarHeight();
		}
		
		return height;
	}

	/**
	 * The difference between the real display height and the usable height. For example, 2340 real
	 * and 2200 usable give 140; with no navigation bar the two heights are equal and the result is
	 * 0.
	 */
	private int getSoftButtonsBarHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		// 这个方法获取可能不是真实屏幕的高度
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int usableHeight = metrics.heightPixels;
		// 获取当前屏幕的真实高度
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int realHeight = metrics.heightPixels;
		if (realHeight > usableHeight) {
			return realHeight - usableHeight;
		} else {
			return 0;
		}
	}

	public int getStatusBarHeight() {
		Resources resources = getResources();
		// Looks up the platform's own status_bar_height dimension by name in the "android"
		// package.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}
	
	public int dip2px(float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 9 dp at density 1.5
		// gives 13.5 + 0.5 = 14.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public void WantIncrease(){
		RewardDialog dialog = new RewardDialog(context,"increase");
		dialog.SetListener(listener);
		dialog.show();
	}
	
	/**
	 * Only the one-argument Select acts, passing the chosen amount to Increase; the five-argument
	 * variant does nothing here.
	 */
	RewardDialog.RewardDialogListener listener = new RewardDialog.RewardDialogListener(){
		public void Select(String price){
			Increase(price);
		}
		@Override
		public void Select(int price, String code, String area, String zoo,String type) {
		}
	};
	
	
	/* 加价悬赏 */
	public void Increase(final String price)
	{
		Load.show(context);
		new Thread()
		{
			public void run()
			{
				String url = context.getString(R.string.server)+"talk/increase.jsp";
				// The chosen amount is sent as num along with the user and post ids.
				String para = "?uid="+uid+"&id="+talk_id+"&num="+price;
				String myurl = url + para;
				response = myURL.get(myurl);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(INCREASE);
				Log.e("--", "myurl:"+myurl);

			}
		}.start();
	}
	
	
	public void Increase2(){
		// Reloads the header without the list to show the new reward, then shows the text field of
		// the increase response. If that response is not JSON with a text field, no alert is
		// shown.
		DATA = false;
		getInfo();
		String text = "";
		try {
			JSONObject json = new JSONObject(response);
			text = json.getString("text");
			Alert.show(context, text);
		} catch (JSONException e) {
		}
	}
	
	
}
