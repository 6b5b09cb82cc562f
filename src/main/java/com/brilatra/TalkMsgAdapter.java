/*
 * Binds a list of talk messages, each held as a JSONObject in the inherited array, to rows that
 * show author, content, praise and reward counts and a nested reply list. Each row's "state" field
 * drives its reply area (ok, loading, open, more, close, reopen), and click listeners change that
 * state through talkMsg.ChangeJSON and then call notifyDataSetChanged. Network calls run on plain
 * threads that store their reply in the shared response field and post a message code to handler,
 * which then updates rows on the thread that built the adapter. Other methods scroll the outer
 * list or briefly highlight a row after new messages or replies are added.
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.DataDialog;
import com.dialog.RewardDialog;
import com.list.MyAdapter;
import com.list.SimpleListView;
import com.my.Load;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

/**
 * Row views pass their row position, a user id or a relative URL through setContentDescription, so
 * that shared listeners can tell which row or item was clicked.
 */
public class TalkMsgAdapter extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	public String myuid, sid;
	public User user;
	TalkUtils talkUtils;
	TalkMsg talkMsg;
	public String talk_id;
	public JSONArray jsons;
	public TalkMsgActivity talkMsgActivity;
	public String praise;
	static final int REPLY_GET = 1;
	static final int REWARD = 1;
	/**
	 * First visible position and its top offset, saved when an open reply list is expanded and
	 * restored when it is folded from "close" to "reopen".
	 */
	int prevSelection, prevFromTop;
	/**
	 * Opens a list dialog for the relative URL set on the praise or reward count; if the URL
	 * contains both words, the later check wins and the reward title is used.
	 */
	private OnClickListener data_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = v.getContentDescription().toString();
			String title = "";
			if (url.indexOf("praise") != -1) {
				title = "赞列表";
			}
			if (url.indexOf("reward") != -1) {
				title = "打赏列表";
			}
			DataDialog dialog = new DataDialog(context, title, url);
			dialog.show();
		}
	};

	/**
	 * sid, praise and talkMsgActivity are not set here; getView dereferences praise, and the
	 * reward and scroll paths use sid and talkMsgActivity, so they must be assigned first.
	 */
	public TalkMsgAdapter(Context c) {
		inflater = LayoutInflater.from(c);
		context = c;
		user = new User(c);
		myuid = user.getUID2();
		talkMsg = new TalkMsg(c, this);
		talkUtils = new TalkUtils(c);
	}

	/**
	 * new Handler() binds to the looper of the constructing thread, so the worker threads below
	 * hand their results back to it through message codes.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1 is a finished reward request; the row position p is read from the field set
			// by Reward.
			if (msg.what == REWARD) {
				Reward2();
			} else if (msg.what == -1) {
				// -1 means a fetch returned "error": hide the progress dialog and put any spinning
				// row back to "ok".
				Load.close();
				clearLoading();
			} else if (msg.what >= 100) {
				// Codes of 100 and above carry a row position offset by 100, e.g. 103 is the reply
				// page for row 3.
				reply_get2(msg.what);
			} else {
				// Any other code, such as the 99 sent by ReplyId, handles a reply-by-id response
				// for row 0.
				ReplyId2();
			}
		}

	};

	/**
	 * Reads every field of the row's JSON first, then binds it into a recycled or newly inflated
	 * view whose children are held in a Cache tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Cache cache;
		String uid, nick, gender, head, age, address, time, content, anon, state;
		String data = "";
		int praise_num = 0, reply_num = 0, reward_num = 0;
		String msg_id = "";
		state = "";
		uid = nick = gender = head = age = address = content = anon = "";
		time = "123";
		try {
			JSONObject json = (JSONObject) array.get(position);
			msg_id = json.getString("msg_id");
			uid = json.getString("uid");
			nick = json.getString("nick");
			gender = json.getString("gender");
			head = json.getString("head");
			address = json.getString("address");
			age = json.getString("age");
			time = json.getString("time");
			content = json.getString("content");
			// Content is stored URL-encoded and decoded as UTF-8 before display.
			content = URLDecoder.decode(content, "UTF-8");
			anon = json.getString("anon");
			praise_num = json.getInt("praise_num");
			if (praise_num < 0) {
				praise_num = 0;
			}
			reply_num = json.getInt("reply_num");
			if (praise_num < 0) {
				praise_num = 0;
			}
			reward_num = json.getInt("reward_num");
			state = json.getString("state");
			if (json.has("data")) {
				data = json.getString("data");
			}
		} catch (JSONException e) {
			// If any field is missing, the exception text is shown as the nick and the remaining
			// fields keep their defaults.
			nick = e.toString();
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e) {
			MyToast.show(context, e.toString());
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.talk_msg_item, parent, false);
			cache = new Cache();
			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.address = (TextView) convertView.findViewById(R.id.address);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.praise_div = (RelativeLayout) convertView.findViewById(R.id.praise_div);
			cache.praise_icon = (ImageView) convertView.findViewById(R.id.praise_icon);
			cache.praise_text = (TextView) convertView.findViewById(R.id.praise_text);
			cache.reward_div = (RelativeLayout) convertView.findViewById(R.id.reward_div);
			cache.reward_icon = (TextView) convertView.findViewById(R.id.reward_icon);
			cache.reward_text = (TextView) convertView.findViewById(R.id.reward_text);

			cache.reply_div = (LinearLayout) convertView.findViewById(R.id.reply_div);
			cache.reply_text = (TextView) convertView.findViewById(R.id.reply_text);
			cache.reply_arrow = (ImageView) convertView.findViewById(R.id.reply_arrow);
			cache.listView = (SimpleListView) convertView.findViewById(R.id.listview);
			cache.loading = (ImageView) convertView.findViewById(R.id.loading);
			cache.reply = (TextView) convertView.findViewById(R.id.reply);
			cache.del = (TextView) convertView.findViewById(R.id.del);
			convertView.setTag(cache);
		} else {
			cache = (Cache) convertView.getTag();
		}
		// The position is stored on each clickable part because the same listener instances are
		// shared by all rows.
		cache.praise_div.setContentDescription("" + position);
		cache.praise_div.setOnClickListener(talkMsg.praise_click);

		cache.reward_div.setContentDescription("" + position);
		cache.reward_div.setOnClickListener(reward_click);

		// These relative URLs are read back by data_click to open the praise or reward list for
		// this message.
		cache.praise_text.setContentDescription("talk/praise.info.jsp?msg_id="
				+ msg_id);
		cache.praise_text.setOnClickListener(data_click);

		cache.reward_text.setContentDescription("talk/reward.info.jsp?msg_id="
				+ msg_id);
		cache.reward_text.setOnClickListener(data_click);

		cache.nick.setContentDescription(uid);
		cache.head.setContentDescription(uid);
		// Anonymous messages expose uid "0" to user_click instead of the real author id.
		if (anon.equals("yes")) {
			cache.nick.setContentDescription("0");
			cache.head.setContentDescription("0");
		}
		cache.head.setOnClickListener(talkUtils.user_click);
		cache.nick.setOnClickListener(talkUtils.user_click);
		talkMsg.showHead(cache.head, head);

		cache.nick.setText(nick);
		cache.time.setText(time);
		cache.address.setText(address);

		cache.content.setText(content);
		convertView.setContentDescription("" + position);
		// The author sees a delete action in place of reply on their own messages.
		if (uid.equals(myuid)) {
			cache.reply.setVisibility(View.GONE);
			cache.del.setVisibility(View.VISIBLE);
			cache.del.setContentDescription("" + position);
			cache.del.setOnClickListener(talkMsg.del_click);
		} else {
			cache.reply.setVisibility(View.VISIBLE);
			cache.del.setVisibility(View.GONE);
			cache.reply.setContentDescription("" + position);
			cache.reply.setOnClickListener(want_reply);
		}
		convertView.setOnLongClickListener(talkMsg.long_click);
		if (gender.equals("boy")) {
			cache.age.setBackgroundResource(R.drawable.gender_boy_small);
		} else {
			cache.age.setBackgroundResource(R.drawable.gender_girl_small);
		}
		cache.age.setText(age);

		// The row shows as praised when its msg_id occurs anywhere within the praise string.
		if (praise.indexOf(msg_id) != -1) {
			cache.praise_icon.setImageResource(R.drawable.talk_praise_true);
		} else {
			cache.praise_icon.setImageResource(R.drawable.talk_praise_false);
		}

		if (praise_num == 0) {
			cache.praise_text.setText(" ");
			cache.praise_text.setVisibility(View.INVISIBLE);
		} else {
			cache.praise_text.setText("" + praise_num);
			cache.praise_text.setVisibility(View.VISIBLE);
		}
		// 打赏
		if (reward_num == 0) {
			cache.reward_text.setText(" ");
			cache.reward_icon.setBackgroundResource(R.drawable.talk_reward_off);
			cache.reward_text.setVisibility(View.INVISIBLE);
		} else {
			cache.reward_text.setText("" + reward_num);
			cache.reward_icon
					.setBackgroundResource(R.drawable.talk_reward);
			cache.reward_text.setVisibility(View.VISIBLE);
		}

		// A recycled view may still hold another row's reply list or spinner, so each state sets
		// every part of the reply area it uses.
		if (state.equals("ok")) {// 常规状态
			cache.reply_div.setVisibility(View.GONE);
			cache.listView.setVisibility(View.GONE);
			cache.loading.setVisibility(View.GONE);
			cache.loading.clearAnimation();
		}
		if (state.equals("open")) {
			cache.reply_div.setVisibility(View.VISIBLE);
			cache.reply_text.setText("展开" + reply_num + "条回复");
			cache.listView.setVisibility(View.VISIBLE);
			// A new TalkReplyAdapter is bound to this row's position, and the nested list is
			// cleared and refilled from the row's "data" JSON text.
			TalkReplyAdapter adapter = new TalkReplyAdapter(context, this,
					position);
			adapter.setListView(cache.listView);
			cache.listView.clear(adapter);
			cache.listView.setData(adapter, data);
			cache.reply_arrow.setImageResource(R.drawable.reply_down);
			cache.loading.setVisibility(View.GONE);
			cache.loading.clearAnimation();
		}

		// Same as "open", except that the header offers to load the next page.
		if (state.equals("more")) {
			cache.reply_div.setVisibility(View.VISIBLE);
			cache.reply_text.setText("加载更多");
			cache.listView.setVisibility(View.VISIBLE);
			TalkReplyAdapter adapter = new TalkReplyAdapter(context, this,
					position);
			adapter.setListView(cache.listView);
			cache.listView.clear(adapter);
			cache.listView.setData(adapter, data);
			cache.reply_arrow.setImageResource(R.drawable.reply_down);
			cache.loading.setVisibility(View.GONE);
			cache.loading.clearAnimation();
		}

		// All pages have been loaded; the header text now folds the list and the arrow points up.
		if (state.equals("close")) {
			cache.reply_div.setVisibility(View.VISIBLE);
			cache.reply_text.setText("收起");
			cache.listView.setVisibility(View.VISIBLE);
			TalkReplyAdapter adapter = new TalkReplyAdapter(context, this,
					position);
			adapter.setListView(cache.listView);
			cache.listView.clear(adapter);
			cache.listView.setData(adapter, data);
			cache.reply_arrow.setImageResource(R.drawable.reply_up);
			cache.loading.setVisibility(View.GONE);
			cache.loading.clearAnimation();
		}

		// Folded after loading: the replies stay in "data" but the nested list is hidden, so
		// unfolding needs no new fetch.
		if (state.equals("reopen")) {
			cache.reply_div.setVisibility(View.VISIBLE);
			cache.reply_text.setText("展开" + reply_num + "条回复");
			cache.listView.setVisibility(View.GONE);
			cache.loading.setVisibility(View.GONE);
			cache.loading.clearAnimation();
		}

		// Only shows and animates the spinner; the rest of the reply area keeps whatever the
		// recycled view last showed.
		if (state.equals("loading")) {
			cache.loading.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(context,
					R.anim.round_loading);
			// 匀速
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			cache.loading.startAnimation(animation);
			animation.startNow();

		}

		cache.reply_div.setContentDescription("" + position);
		cache.reply_div.setOnClickListener(reply_click);

		// Runs after the state branches, so a row with no replies never shows the reply header,
		// even in an open state.
		if (reply_num > 0) {
			cache.reply_div.setVisibility(View.VISIBLE);
		} else {
			cache.reply_div.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * View holder kept as the row view's tag so findViewById runs once per inflated view.
	 */
	class Cache {
		public TextView nick, del, reply, age, address, time, content,
				praise_text, reward_text;
		public RoundImageView head;
		RelativeLayout praise_div, reward_div;
		LinearLayout reply_div;
		TextView reply_text;
		ImageView reply_arrow, praise_icon;;
		SimpleListView listView;
		ImageView loading;
		TextView reward_icon;

	}

	/**
	 * Shared between click handlers, worker threads and handler callbacks: response holds the last
	 * fetch result, msg_id and page are the request parameters.
	 */
	String msg_id = "", response = "";
	int page;

	/**
	 * Error path: any row left spinning is set back to "ok" so the user can tap it again.
	 */
	private void clearLoading() {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = (JSONObject) array.get(i);
			if (json.optString("state").equals("loading")) {
				talkMsg.ChangeJSON(i, "state", "ok");
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Fetches replies by reply_id using the page of row 0; the result is handled by ReplyId2
	 * through message 99.
	 */
	public void ReplyId(final String reply_id) {
		try {
			JSONObject json = (JSONObject) array.get(0);
			msg_id = json.getString("msg_id");
			page = json.getInt("page");
			String state = json.getString("state");
		} catch (JSONException e) {
		}
		new Thread() {
			public void run() {
				String server = context.getString(R.string.server);
				String url = server + "talk/reply.id.jsp";
				long time = System.currentTimeMillis();
				// The t timestamp makes each request URL unique.
				url += "?reply_id=" + reply_id + "&t=" + time;
				url += "&page=" + page;
				Log.e("url=", "url=" + url);
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(99);
				}
			}

		}.start();
	};

	/**
	 * Highlights a row of the outer list after a 200 ms delay so the list can lay out first.
	 */
	public void showSelect() {

		int select = 1;
		int selection = listview.getLastVisiblePosition();
		// getChildAt works on visible children, not adapter positions: if only child 0 is visible
		// the list is moved to position 1 and child 0 is used, otherwise child 1.
		if (selection == 0) {
			listview.setSelection(1); // 将ListView滑到指定item
			select = 0;
		}

		final int s = select;
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				// *更新页面信息
				try {
					View view = listview.getChildAt(s);
					Select(view);

				} catch (Exception e) {
				}

			}
		};
		handler.postDelayed(r, 200);// 打开定时器，执行操作

	};

	/**
	 * Puts the reply-by-id response into row 0's data, then highlights the first reply inside that
	 * row's nested list.
	 */
	public void ReplyId2() {
		try {
			JSONObject json;
			json = (JSONObject) array.get(0);
			page = json.getInt("page");
			String data = json.getString("data");
		} catch (JSONException e) {
		}
		JSONArray arr;
		try {
			arr = new JSONArray(response);
		} catch (JSONException e) {
		}

		String my = "";
		String data1 = my + response;

		// Concatenated JSON arrays are merged by turning each "][" boundary into a comma, e.g.
		// "[a][b]" becomes "[a,b]".
		data1 = data1.replaceAll("\\]\\[", ",");
		talkMsg.ChangeJSON(0, "data", data1);
		notifyDataSetChanged();

		// 把第一项选中

		int select = 1;
		int selection = listview.getLastVisiblePosition();
		if (selection == 0) {
			listview.setSelection(1); // 将ListView滑到指定item
			select = 0;
		}

		final int s = select;
		Handler handler = new Handler();
		// Runs after 200 ms so the refreshed row and its nested list exist before their children
		// are looked up; any failure is swallowed.
		Runnable r = new Runnable() {
			public void run() {
				// *更新页面信息
				try {
					View v = listview.getChildAt(s);
					SimpleListView listView1 = (SimpleListView) v
							.findViewById(R.id.listview);
					View view = listView1.getChildAt(0);
					Select(view);

				} catch (Exception e) {
				}

			}
		};
		handler.postDelayed(r, 200);// 打开定时器，执行操作

	}

	/**
	 * Highlights the view after 200 ms and restores the normal background after 2000 ms; both
	 * steps skip a null view.
	 */
	public void Select(View view) {
		if (view == null) {
			MyToast.show(context, "null");
		}

		// ****选中执行函数****
		final View v = view;
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				// *更新页面信息
				if (v != null) {
					v.setBackgroundResource(R.drawable.list_bg_select);
				}

			}
		};
		handler.postDelayed(r, 200);// 打开时执行操作

		// ****未选中执行函数****
		Handler handler2 = new Handler();
		Runnable r2 = new Runnable() {
			public void run() {
				// *更新页面信息
				if (v != null) {
					v.setBackgroundResource(R.drawable.list_bg);
				}

			}
		};
		handler2.postDelayed(r2, 2000);// 打开时执行操作

		// Then scrolls so that row 0 sits above the input area.
		ScrollTo(0);

	}

	/**
	 * Appends one fetched reply page to the row and sets its next state; msg_position is the
	 * handler code, 100 plus the row position.
	 */
	public void reply_get2(int msg_position) {
		int position = msg_position - 100;
		int page = 1;
		String data = "";
		try {
			JSONObject json = (JSONObject) array.get(position);
			page = json.getInt("page");
			data = json.getString("data");
		} catch (JSONException e) {
		}
		JSONArray arr = null;
		// A response that is not a JSON array ends loading and returns the row to "ok" without
		// touching its data.
		try {
			arr = new JSONArray(response);
		} catch (JSONException e) {
			talkMsg.ChangeJSON(position, "state", "ok");
			notifyDataSetChanged();
			return;
		}
		// Page 1 replaces any cached replies instead of appending to them.
		if (page == 1) {
			data = "";
		}
		String my = data;
		String data1 = my + response;

		// E.g. old data "[r1,r2]" plus page "[r3]" gives "[r1,r2][r3]", which becomes
		// "[r1,r2,r3]".
		data1 = data1.replaceAll("\\]\\[", ",");
		talkMsg.ChangeJSON(position, "data", data1);
		// fewer than 10 replies means this was the last page
		if (arr.length() < 10) {
			talkMsg.ChangeJSON(position, "state", "close");
		} else {
			talkMsg.ChangeJSON(position, "state", "more");
			// page is stored as a string, e.g. page 2 with 10 replies stores "3" and state "more";
			// getInt converts the numeric string when it is read back.
			talkMsg.ChangeJSON(position, "page", "" + (page + 1));
		}
		notifyDataSetChanged();
	}

	/**
	 * Inserts a newly posted message at the top of the list, creating the list if it does not
	 * exist yet.
	 */
	public void MsgOK(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			if (array == null) {
				array = new ArrayList<JSONObject>();
			}
			array.add(0, json);
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		notifyDataSetChanged();
		// Position 1 is used here as the list position of the first message, the same one-slot
		// offset the child lookups apply.
		listview.setSelection(1);
	}

	/**
	 * msg is a JSON array text placed before the cached replies, so the new reply shows first.
	 */
	public void ReplyOK(String msg) { // 添加回复成功
		int position = talkMsgActivity.msg_position;
		String old_data = "", state = "";
		try {
			JSONObject json = (JSONObject) array.get(position);
			old_data = json.getString("data");
			state = json.getString("state");
		} catch (JSONException e) {

		}
		String my = msg;
		String data1 = my + old_data;

		// E.g. "[new]" plus "[r1]" becomes "[new,r1]"; with no cached data the result is just msg.
		data1 = data1.replaceAll("\\]\\[", ",");
		talkMsg.ChangeJSON(position, "data", data1);
		// If data or state could not be read, state stays empty and the row keeps its state.
		if (state.equals("ok") || state.equals("reopen")) {// 回复后，状态改为打开
			talkMsg.ChangeJSON(position, "state", "open");
		}
		notifyDataSetChanged();
		// Scrolls the replied message back above the input area.
		ScrollTo(talkMsgActivity.msg_position);

	}

	/**
	 * Returns early when the row has no visible child, since getItemTop needs the row on screen.
	 */
	public void ScrollTo(final int position) {
		String uid = "", name = "", msg_id = "";
		try {
			JSONObject json = (JSONObject) array.get(position);
			uid = json.getString("uid");
			name = json.getString("nick");
			msg_id = json.getString("msg_id");
		} catch (JSONException e) {

		}

		DisplayMetrics dm = talkMsgActivity.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;

		final int screenHeight2 = screenHeight;
		// Adapter position p is looked up as child p - firstVisible + 1, matching the one-slot
		// offset used by MsgOK.
		if (listview.getChildAt(position - listview.getFirstVisiblePosition() + 1) == null) {
			return;
		}
		// Measured now, before the 200 ms delay, so the distance is based on the row's current
		// place on screen.
		final int top = getItemTop(position);
		Handler handler2 = new Handler();
		Runnable r2 = new Runnable() {
			public void run() {
				// *更新页面信息
				final int b = screenHeight2 - get_input_height()
						- talkUtils.dip2px(130) - top;
				// Scrolling by -b moves the content bottom to screenHeight - inputHeight - 130dp;
				// e.g. 1920 - 600 - 390 - 1200 = -270, so the list scrolls by 270 px.
				listview.smoothScrollBy(-b, 100);

			}
		};

		handler2.postDelayed(r2, 200);// 打开时执行操作
	}

	/**
	 * Reads the input area height saved in the "input_height" cookie; if it is absent, 600 is
	 * used.
	 */
	public int get_input_height() {
		String input_height = user.getCookie("input_height");
		if (input_height == null) {
			input_height = "600";

		}
		// A stored value that is not a number makes parseInt throw NumberFormatException.
		return Integer.parseInt(input_height);

	}

	private OnClickListener want_reply = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WantReply(v);
		}
	};
	/**
	 * Requires a login: sid "0" only shows a prompt; otherwise a RewardDialog opens with the
	 * message ids and the activity's master and max_price.
	 */
	private OnClickListener reward_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = Integer.parseInt(v.getContentDescription()
					.toString());
			if (sid.equals("0")) {
				MyToast.show(context, "请您先登录");
			} else {
				String msg_id = "", talk_id = "";
				try {
					JSONObject json = (JSONObject) array.get(position);
					talk_id = json.getString("talk_id");
					msg_id = json.getString("msg_id");
				} catch (JSONException e) {

				}
				RewardDialog dialog = new RewardDialog(context, position,
						talkMsgActivity.master, talk_id, msg_id,
						talkMsgActivity.max_price);
				dialog.SetListener(listener);
				dialog.show();
			}

		}
	};

	/**
	 * top is measured before the activity opens its reply input, so the later scroll is based on
	 * the row's place before the input appeared.
	 */
	public void WantReply(View v) {
		final int position = Integer.parseInt(v.getContentDescription()
				.toString());
		String uid = "", name = "", msg_id = "";
		try {
			JSONObject json = (JSONObject) array.get(position);
			uid = json.getString("uid");
			name = json.getString("nick");
			msg_id = json.getString("msg_id");
		} catch (JSONException e) {

		}

		DisplayMetrics dm = talkMsgActivity.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;

		final int screenHeight2 = screenHeight;
		final int top = getItemTop(position);
		talkMsgActivity.WantReply(position, uid, name, msg_id);
		Handler handler2 = new Handler();
		Runnable r2 = new Runnable() {
			public void run() {
				// *更新页面信息
				final int b = screenHeight2 - get_input_height()
						- talkUtils.dip2px(130) - top;
				// Same alignment as ScrollTo, but animated over 1000 ms.
				listview.smoothScrollBy(-b, 1000);

			}
		};

		handler2.postDelayed(r2, 200);// 打开时执行操作
	}

	/**
	 * Same alignment as ScrollTo with a caller-supplied top and a 140dp margin; position is not
	 * used.
	 */
	public void ScrollReply(final int position, final int top) {
		DisplayMetrics dm = talkMsgActivity.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;

		final int screenHeight2 = screenHeight;
		Handler handler2 = new Handler();
		Runnable r2 = new Runnable() {
			public void run() {
				// *更新页面信息
				final int b = screenHeight2 - get_input_height()
						- talkUtils.dip2px(140) - top;
				listview.smoothScrollBy(-b, 1000);

			}
		};

		handler2.postDelayed(r2, 200);// 打开时执行操作
	};

	/**
	 * Reply header click: "close" folds the list to "reopen", "reopen" unfolds it to "close"; any
	 * other state switches to "loading" and fetches the next page.
	 */
	public OnClickListener reply_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final int position = Integer.parseInt(v.getContentDescription()
					.toString());
			String state = "";
			try {
				JSONObject json = (JSONObject) array.get(position);
				msg_id = json.getString("msg_id");
				page = json.getInt("page");
				state = json.getString("state");
			} catch (JSONException e) {
			}
			// Folding restores the scroll position saved when the list was expanded.
			if (state.equals("close")) {
				talkMsg.ChangeJSON(position, "state", "reopen");
				notifyDataSetChanged();
				listview.setSelectionFromTop(prevSelection, prevFromTop);
				return;
			}
			// Expanding from "open" first saves the scroll position, then continues on to the
			// fetch.
			if (state.equals("open")) {
				prevSelection = listview.getFirstVisiblePosition();
				View v1 = listview.getChildAt(0);
				if (v1 != null) {
					prevFromTop = v1.getTop();
				}
			}
			if (state.equals("reopen")) {
				talkMsg.ChangeJSON(position, "state", "close");
				notifyDataSetChanged();
				return;
			}
			// E.g. state "more" with page 3 requests page 3; reply_get2 appends it to the row's
			// data.
			talkMsg.ChangeJSON(position, "state", "loading");
			notifyDataSetChanged();
			new Thread() {
				public void run() {
					String server = context.getString(R.string.server);
					String url = server + "talk/reply.jsp";
					long time = System.currentTimeMillis();
					url += "?msg_id=" + msg_id + "&t=" + time;
					url += "&page=" + page;
					Log.e("url=", "url=" + url);
					response = myURL.get(url);
					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					} else {

						// The row position is encoded into the message code so reply_get2 knows
						// which row to update.
						handler.sendEmptyMessage(100 + position);
					}
				}

			}.start();
		}
	};

	/**
	 * Returns the row's on-screen top plus the height of its content text, e.g. a row at y 800
	 * with 250 px of content gives 1050; the row must be on screen, because its child view is used
	 * without a null check.
	 */
	public int getItemTop(int position) {
		View view = getView(position, null, listview);
		int position2 = position - listview.getFirstVisiblePosition() + 1;
		View view2 = listview.getChildAt(position2);
		int[] position1 = new int[2];
		view2.getLocationOnScreen(position1);
		TextView content = (TextView) view2.findViewById(R.id.content);
		int top = content.getHeight() + position1[1];
		return top;

	}

	/**
	 * Reward dialog callbacks: a chosen amount and method start the request, while a plain message
	 * is only shown as a toast.
	 */
	RewardDialog.RewardDialogListener listener = new RewardDialog.RewardDialogListener() {

		@Override
		public void Select(int position, String talk_id, String msg_id,
				String price, String way) {
			Reward(position, talk_id, msg_id, price, way);

		}

		@Override
		public void Select(String msg) {
			MyToast.show(context, msg);
		}

	};
	/**
	 * Row position of the pending reward, read back by Reward2.
	 */
	int p;

	/**
	 * Shows the progress dialog and sends the reward request on a worker thread; the handler
	 * closes the dialog on either outcome.
	 */
	public void Reward(final int position, final String talk_id,
			final String msg_id, final String price, final String way) {
		Load.show(context);
		p = position;
		new Thread() {
			public void run() {
				String server = context.getString(R.string.server);
				String url = server
						+ "talk/reward.jsp?uid="+myuid+"&talk_id="
						+ talk_id + "&msg_id=" + msg_id;
				url += "&price=" + price;
				url += "&way=" + way;
				url += "&t=" + System.currentTimeMillis();
				response = myURL.get(url);
				Log.e("-", "myurl:" + url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(REWARD);
				}
			}

		}.start();
	};

	/**
	 * Handles the reward reply: a code containing "ok" carries the new count, e.g. "ok5" sets
	 * reward_num of row p to "5".
	 */
	public void Reward2() {
		Load.close();
		String code = "", text = "";
		try {
			JSONObject json = new JSONObject(response);
			code = json.getString("code");
			text = json.getString("text");
		} catch (JSONException e) {
		}
		if (code.indexOf("ok") != -1) {
			code = code.replaceAll("ok", "");
			talkMsg.ChangeJSON(p, "reward_num", code);
			notifyDataSetChanged();
		}
		// The activity's info is reloaded even when the reward failed; text is empty if the reply
		// could not be parsed.
		talkMsgActivity.DATA = false;
		talkMsgActivity.getInfo();
		Alert.show(context, text);
	}

	
}
