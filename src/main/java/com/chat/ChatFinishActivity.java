/*
 * Shows the screen after a call ends: the duration, the other party's name and avatar, this call's
 * local log, and a form to rate or report that party. Call details come from user.Request in
 * onCreate. Tags are fetched on a worker thread, parsed by the handler into good and bad lists,
 * and shown according to the selected radio button. submit posts the chosen tags, remark and block
 * flag. Both network requests write the shared response field. When voice_check_act is "hangup",
 * the form is hidden and the title button sends a review request instead.
 */
package com.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flow.FlowLayout;
import com.brilatra.R;
import com.brilatra.UserActivity;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.ReportTextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.User;
import tools.myURL;

public class ChatFinishActivity extends MyActivity
{
	MyTitle title;
	TextView title_button;
	User user;
	ChatUtils chatUtils;
	ChatRecord chatRecord;

	String nick2,head2,callid,role;
	String duration;
	String uid2,uid;
	String reason = "";
	String remark = "";
	String response = "";
	String type = "good";
	String good = "";
	String bad = "";
	ScrollView scrollview;
	TextView c_msg,c_res, c_nick,c_remark,c_log;
	ImageView c_head;
	CheckBox c_black;
	LinearLayout report_div;
	String black;
	View select_div;

	public static ChatFinishActivity chatFinishActivity;

	String voice_check_act;
	String voice_check_msg;
	String voice_check_id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Lets the screen appear over the lock screen, wake the display and stay on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.chat_finish);
		// A static reference lets other classes reach the current instance.
		chatFinishActivity = this;
		user = new User(context);
		chatRecord = new ChatRecord(context);
		uid = user.getUID2();
		chatUtils = new ChatUtils(context, null);

		scrollview = (ScrollView) findViewById(R.id.scrollview);
		title_button = (TextView) findViewById(R.id.title_button);
		c_msg = (TextView) findViewById(R.id.c_msg);
		c_res = (TextView) findViewById(R.id.c_res);
		c_nick = (TextView) findViewById(R.id.c_nick);
		c_head = (ImageView) findViewById(R.id.c_head);
		c_remark = (TextView) findViewById(R.id.c_remark);
		c_black = (CheckBox) findViewById(R.id.c_black);
		select_div =findViewById(R.id.select_div);
		report_div = (LinearLayout) findViewById(R.id.report_div);
		c_log = (TextView) findViewById(R.id.c_log);
		title = (MyTitle) findViewById(R.id.title);

		// On touch release, toggles the soft keyboard. After 300 ms it focuses the field and
		// scrolls 50 px so the field is pushed up with the keyboard. Returning true consumes the
		// touch.
		c_remark.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							c_remark.requestFocus();
							scrollview.smoothScrollBy(0, 50);
						}

					}, 300);

				}
				return true;
			}
		});

		duration = user.Request("duration");
		if (duration == null)
		{
			duration = "01:00";
		}

		uid2 = user.Request("uid2");
		nick2 = user.Request("nick2");
		head2 = user.Request("head2");

		c_res.setText("通话结束 时长 "+duration);

		Glide.with(context.getApplicationContext()).load(head2).placeholder(R.drawable.empty).into(c_head);
		c_nick.setText(nick2);
		callid = user.Request("callid");
		role  = user.Request("role");

		// This is the same path ChatBill.log writes (cache/bill/<callid>.txt). It is read here
		// before the ChatBill upload below starts, because that upload may delete the file.
		String path = context.getCacheDir().getAbsolutePath() + "/bill/" + callid + ".txt";
		c_log.setText(ReadLog(path));

		// The tag list arrives later through the handler's TAG case.
		getTag();
		chatRecord.Last();
		ChatBill.getInstance(context).upload();

		report_div.setVisibility(View.VISIBLE);
		initRadio();

		voice_check_act = user.Request("voice_check_act");
		// Null becomes empty so that the equals checks here and in onClick cannot throw.
		if(voice_check_act==null) voice_check_act="";

		voice_check_msg = user.Request("voice_check_msg");
		voice_check_id = user.Request("voice_check_id");

		// "hangup" swaps the rating form for the server message and turns the title button into an
		// appeal.
		if(voice_check_act.equals("hangup"))
		{
			c_msg.setVisibility(View.VISIBLE);
			c_msg.setText(voice_check_msg);
			select_div.setVisibility(View.GONE);
			report_div.setVisibility(View.GONE);
			title_button.setText("申诉");
		}
		else
		{
			c_msg.setVisibility(View.GONE);
		}

	}

	public void getTag()
	{
		new Thread()
		{
			public void run()
			{
				String url = App.getServer() + "/report/tags.jsp?role="+role;
				response = myURL.get(url);

				// The literal "error" is treated as a network failure and routed to case -1, which
				// closes the loader and calls NetError.
				if (response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(TAG);
				}
			}
		}.start();
	}

	public void getTag2()
	{
		try
		{

			// Expects a JSON object with comma-separated "good" and "bad" strings. If parsing
			// fails, the previous values stay. Good tags are shown first because type starts as
			// "good".
			JSONObject object = new JSONObject(response);
			good = object.getString("good");
			bad = object.getString("bad");
		}
		catch (JSONException e)
		{
		}
		setTag(good);
	}

	public void setTag(String tag)
	{
		// An empty list leaves the current tag views unchanged.
		if (tag.equals("")) return;
		FlowLayout layout = (FlowLayout) findViewById(R.id.layout);
		layout.removeAllViews();
		// For example, "polite,clear" creates two ReportTextView children labelled polite and
		// clear, each wired to clickListener.
		String[] ss = tag.split(",");

		LayoutInflater inflate = getLayoutInflater();

		int i;
		for (i = 0; i < ss.length; i++)
		{
			ReportTextView f = (ReportTextView) inflate.inflate(R.layout.report_text_one, null);
			f.setText(ss[i]);

			layout.addView(f);
			f.setOnClickListener(clickListener);

		}

	}

	static final int REPORT = 1;
	static final int TAG = 2;
	static final int REVIEW = 3;
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case -1:
					Load.close();
					user.NetError();
					break;

				case TAG:
					getTag2();
					break;

				case REPORT:
					Load.close();
					if(type.equals("good")) Alert("提交成功，感谢您的评价");
					if(type.equals("bad")) Alert("举报成功，工作人员将会尽快处理");
					break;

			}
		}
	};

	public void initRadio()
	{
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup radioGroup, int i)
			{

				RadioButton rb = findViewById(radioGroup.getCheckedRadioButtonId());
				// The radio's contentDescription holds the type. Anything other than "good" shows
				// the bad tags and the block checkbox.
				type = (String) rb.getContentDescription();

				if (type.equals("good"))
				{
					setTag(good);
					c_black.setVisibility(View.GONE);
				}
				else
				{
					setTag(bad);
					c_black.setVisibility(View.VISIBLE);
				}

			}
		});

	}



	public ReportTextView cur = null;
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// The previous tag is unchecked before the tapped one becomes cur.
			if (cur != null)
			{
				cur.setChecked(false);
			}

			cur = (ReportTextView) view;
			cur.setChecked(true);
		}
	};



	public void submit()
	{

			FlowLayout layout = (FlowLayout) findViewById(R.id.layout);
			String ss = "";
			ReportTextView temp = null;
			// Joins the text of every checked tag with a trailing comma, for example "rude,". An
			// empty result means nothing was picked.
			for (int i = 0; i < layout.getChildCount(); i++)
			{
				temp = (ReportTextView) layout.getChildAt(i);
				if (temp.isChecked())
				{
					ss += temp.getText() + ",";
				}
			}
			reason = ss;

			if (reason.equals(""))
			{
				if(type.equals("good")) Alert("请选择评价标签");
				if(type.equals("bad")) Alert("请选择举报理由");
				return;
			}

			// The loading indicator is closed by the handler on REPORT or -1.
			Load.show(context);

			remark = c_remark.getText().toString();
			// The block flag is sent as the text "true" or "false".
			black = ""+c_black.isChecked();

			new Thread()
			{
				public void run()
				{
					Map<String, String> params = new HashMap<String, String>();
					// uid carries the other party and uid2 the local user, the reverse of the
					// field names.
					params.put("uid", uid2);
					params.put("uid2", uid);
					params.put("reason", reason);
					params.put("remark", remark);
					params.put("black", black);
					params.put("type", type);

					String url = App.getServer() + "/report/chat.add.jsp";
					response = myURL.post(url, params);

					if (response.equals("error"))
					{
						handler.sendEmptyMessage(-1);
					}
					else
					{
						handler.sendEmptyMessage(REPORT);
					}

				}
			}.start();

	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.c_res:
				chatUtils.show();
				break;

			case R.id.title_button:
				// In "hangup" mode the title button asks for a review of voice_check_id; otherwise
				// it submits the form like the submit button.
				if(voice_check_act.equals("hangup"))
				{
					chatUtils.Review(voice_check_id);
				}
				else
				{
					submit();
				}
				break;

			case R.id.c_head:
				SeeUser();
				break;

			case R.id.submit:
				submit();
				break;

			case R.id.back:
				finish();
				break;
		}
	}

	public void SeeUser()
	{
		Intent intent = new Intent(context, UserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid2);
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	/**
	 * Reads the log the same way as ChatBill.Read. A missing file gives an empty log view.
	 */
	public String ReadLog(String fileName)
	{
		String res = "";
		try
		{

			File file = new File(fileName);
			int length = (int) file.length();

			byte[] buffer = new byte[length];
			FileInputStream fin = new FileInputStream(file);
			fin.read(buffer);
			fin.close();

			res = new String(buffer, "UTF-8");

		}
		catch (Exception e)
		{
		}

		return res;
	}


}
