/*
 * Renders the replies of one message, the one at msg_position in a TalkMsgAdapter, as rows and
 * wires each row's actions. Each adapter owns a TalkReply for menus and deletion and a TalkUtils
 * for opening profiles. getView stores the row index or uid in content descriptions so those
 * shared listeners know which row or user was touched. Rows by the current user show a delete
 * button and other rows a reply button. WantReply passes the target to TalkMsgActivity and asks
 * the message adapter to scroll using the row's screen position from getItemTop.
 */
package com.brilatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;
import com.my.RoundImageView;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;

public class TalkReplyAdapter extends MyAdapter {
	
	public TalkMsgActivity talkMsgActivity;
	
	public Context context;
	public LayoutInflater inflater;
	public String talk_id, praise, sid;
	
	public User user;
	public String myuid;
	TalkReply talkReply;
	TalkUtils talkUtils;
	
	/**
	 * Index of the parent message in the message list, used by TalkReply.Del and WantReply to
	 * update or scroll to it.
	 */
	public int msg_position;
	public JSONArray jsons;
	
	// 所属的消息列表适配器
	TalkMsgAdapter talkMsgAdapter;
	
	public TalkReplyAdapter(Context c, TalkMsgAdapter ma, int p) {
		inflater = LayoutInflater.from(c);
		context = c;
		
		user = new User(context);
		myuid = user.getUID2();
		
		// TalkReply gets this adapter so it can read and change this adapter's array.
		talkReply = new TalkReply(c, ma, this);
		msg_position = p;
		talkMsgAdapter = ma;
		
		talkUtils = new TalkUtils(c);
	}
	
	private final class Cache {
		public RoundImageView head;
		public TextView nick;
		public TextView age;
		
		public TextView address;
		public TextView time;
		public TextView content;
		
		TextView reply, del;
		
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jo;
		String nick = "", uid = "", char_age = "", gender = "", head = "", address = "";
		String time = "123", content = "", anon = "";
		// A missing key stops parsing at that key, so later fields keep their defaults; a time of
		// "123" shows when time was not reached. A JSONException also puts its text into nick, and
		// each failure shows a toast.
		try { jo = (JSONObject) array.get(position);
			String msg_id = jo.getString("msg_id");
			
			uid = jo.getString("uid");
			nick = jo.getString("nick");
			gender = jo.getString("gender");
			head = jo.getString("head");
			address = jo.getString("address");
			
			char_age = jo.getString("age");
			time = jo.getString("time");
			content = jo.getString("content");
			content = URLDecoder.decode(content, "UTF-8");
			anon = jo.getString("anon");
		} catch (JSONException e1) {nick = e1.toString(); MyToast.show(context, e1.toString());}
		catch (Exception e1) {MyToast.show(context, e1.toString());}
		//点评一条Item
		View view = convertView;
		Cache cache = null;
		if (convertView == null) {
			cache = new Cache();
			view = inflater.inflate(R.layout.talk_reply_item, parent,false);
			cache.nick = (TextView) view.findViewById(R.id.nick);
			cache.age = (TextView) view.findViewById(R.id.age);
			cache.head = (RoundImageView) view.findViewById(R.id.head);
			cache.address = (TextView) view.findViewById(R.id.address);
			
			cache.time = (TextView) view.findViewById(R.id.time);
			cache.content = (TextView) view.findViewById(R.id.content);
			
			cache.reply = (TextView) view.findViewById(R.id.reply);
			cache.del = (TextView) view.findViewById(R.id.del);
			
			view.setTag(cache);
		} else {
			cache = (Cache) view.getTag();
		}
		
		//头像和昵称是要点击的，跳转到用户
		cache.nick.setContentDescription(uid);
		cache.head.setContentDescription(uid);
		
		// "0" is what TalkUtils.user_click treats as anonymous, so the real uid is hidden from the
		// click.
		if (anon.equals("yes")) {
			cache.nick.setContentDescription("0");
			cache.head.setContentDescription("0");
		}
		
		cache.nick.setOnClickListener(talkUtils.user_click);
		cache.head.setOnClickListener(talkUtils.user_click);
		
		talkReply.showHead(cache.head, head);
		
		cache.nick.setText(nick);
		
		cache.time.setText(time);
		cache.address.setText(address);
		cache.content.setText(content);
		
		//长按弹出菜单
		view.setContentDescription("" + position);
		// The row index goes into the content description so TalkReply.long_click can find the
		// record.
		view.setOnLongClickListener(talkReply.long_click);
		
		//如果是我的回复则显示可以删掉，可以回复
		if (uid.equals(myuid) || uid.equals("-" + myuid)) {
			// Own replies, matched by uid or its "-" prefixed form, show only delete; others show
			// only reply.
			cache.reply.setVisibility(View.GONE);
			cache.del.setVisibility(View.VISIBLE);
			cache.del.setContentDescription("" + position);
			cache.del.setOnClickListener(talkReply.del_click);
		} else {
			cache.reply.setVisibility(View.VISIBLE);
			cache.del.setVisibility(View.GONE);
			cache.reply.setContentDescription("" + position);
			cache.reply.setOnClickListener(want_reply);
		}
		
		return view;
	}
	
	private View.OnClickListener want_reply = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			WantReply(v);
		}
	};
	
	//点击：回复这个人
	public void WantReply (View view) {
		// The view is either the reply button or the long-pressed row, and both carry the row
		// index as their content description.
		int position = Integer.parseInt(view.getContentDescription().toString());
		JSONObject jo;
		
		String nick = "", uid = "", msg_id = "";
		try { jo = (JSONObject) array.get(position);
			uid = jo.getString("uid");
			nick = jo.getString("nick");
			msg_id = jo.getString("msg_id");
		} catch (JSONException e1) {MyToast.show(context, e1.toString());}
		
		talkMsgAdapter.talkMsgActivity.WantReply(msg_position, uid, nick, msg_id);
		
		int y = getItemTop(position);
		talkMsgAdapter.ScrollReply(msg_position, y);
	}

	//得到指定Item视图的top
	public int getItemTop (int position) {
		getView(position, null, listview);
		
		// The child index is the position minus the first visible row: position 7 with row 5 first
		// visible gives child 2, so the row must be on screen.
		int firstItem = listview.getFirstVisiblePosition();
		int viewPosition = position - firstItem;
		View view = listview.getChildAt(viewPosition);
		
		int[] location = new int[2];
		view.getLocationOnScreen(location); // 获取控件在屏幕上的坐标
		
		TextView content = (TextView) view.findViewById(R.id.content);
		int content_h = content.getHeight();
		
		// The result is the row's top on screen plus its content height: a top of 600 and a
		// content height of 80 give 680.
		int y = location[1] + content_h;
		
		return y;
	}
	
	
	
}
