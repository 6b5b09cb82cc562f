/*
 * Shows a user's cover images in a paged grid and lets the user set one as their cover or delete
 * one. PageLoad fetches a page on a worker thread into the shared response field and posts GET.
 * The handler then runs PageLoaded on the main thread, which appends the JSON items to array, the
 * list CoversAdapter draws. Scroll and touch events call NextCheck, which uses the lock and next
 * flags to request the next page once the last cell is visible. Choosing a cover posts it to the
 * server and, on SET, returns it to the caller under result code 9.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Title;
import tools.User;
import tools.myURL;

public class CoversActivity extends MyActivity
{
	/**
	 * Holds the JSONObject items of every page loaded so far, in order; CoversAdapter is given
	 * this same list through setArray.
	 */
	public ArrayList array = new ArrayList();

	JSONArray jsons2 = null;
	/**
	 * Last server reply, written by whichever worker thread ran last and read by the handler.
	 */
	String response;

	String sid;
	String uid = "";
	String myuid = "";

	/**
	 * A page shorter than pageSize means there is nothing more to load.
	 */
	int page = 1;
	int pageSize = 30;

	int last = 0;

	CoversAdapter adapter = null;

	LinearLayout loading;

	Title title;
	View footer;

	Context context;

	GridView gridview;
	TextView gift_to;

	LinearLayout gift_footer;

	/**
	 * next means the last page was full, so another may exist; while lock is true a load is under
	 * way or none has finished yet, and NextCheck does nothing.
	 */
	boolean next;
	boolean lock;

	SharedPreferences preferences;

	User user;

	String type = "all";

	String msg = "";
	
	/**
	 * cover keeps the URL being set so Set2 can return it; cur is the last clicked position.
	 */
	String cover="";
	int cur=-1;

	final static int GET = 1;
	final static int SET = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.covers);

		context = this;
		user = new User(this);
		title = (Title) findViewById(R.id.title);
		loading = (LinearLayout) findViewById(R.id.loading);
		gift_to = (TextView) findViewById(R.id.gift_to);

		sid = user.getSID();
		myuid = user.getUID();
		uid = user.Request("uid");

		gridview = (GridView) findViewById(R.id.gridview);

		footer = LayoutInflater.from(context).inflate(R.layout.list_foot, null);

		adapter = new CoversAdapter(context, gridview);
		gridview.setAdapter(adapter);

		gift_footer = (LinearLayout) findViewById(R.id.gift_footer);

		// lock starts true, so scroll callbacks during the first layout can't request page 2
		// before page 1 arrives.
		next = false;
		lock = true;

		PageLoad();
		gridview.setOnScrollListener(new ScrollListener());
		gridview.setOnTouchListener(new TouchListener());
		gridview.setOnItemClickListener(click);
		gridview.setOnItemLongClickListener(long_click);
	}

	AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (context == null)
				return;
			
			cur=position;

			String url = "";
			try
			{
				// Turns a thumbnail URL into the large one, e.g. .../small/a.jpg or .../mid/a.jpg
				// becomes .../large/a.jpg; a missing url key leaves an empty string.
				url = ((JSONObject) array.get(position)).getString("url");
				url = url.replace("mid", "large");
				url = url.replace("small", "large");
			}
			catch (JSONException e)
			{

			}

			final MsgDialog dlg = new MsgDialog(context, "封面", "确定要设置这个封面吗？", "取消", "确定");
			final String url2 = url;

			dlg.listener = new MsgDialog.MsgDialogListener()
			{
				@Override
				public void Select(String value)
				{
					// Only the "ok" answer sends the cover to the server.
					if (value.equals("ok"))
					{
						Set(url2);
					}
				}
			};
			dlg.show();
		}
	};
	
	AdapterView.OnItemLongClickListener long_click = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int itemPosition, long id)
		{
			final ListDialog dialog = new ListDialog(context);
			dialog.show();
			dialog.setTitle("none");

			final int position=itemPosition;
			
			dialog.listener = new ListDialog.ListDialogListener()
			{
				@Override
				public void Select(String Id, String Value)
				{
					dialog.dismiss();

					if (Id.equals("del"))
					{
						Del(position);
					}
				}
			};

			JSONArray json = new JSONArray();

			try
			{
				// The dialog's single option has id "del", which Select above matches.
				json = new JSONArray("[{'id':'del','value':'删除'}]");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			dialog.SetJSON(json);
			return true;
		}
	};
	
	public void Del(int pos)
	{
		String id="";
		try
		{
			// A missing id is sent to the server as an empty string.
			id = ((JSONObject) array.get(pos)).getString("id");
		}
		catch (JSONException e)
		{
		}

		// With an int argument the raw list removes by index, so the item leaves the grid before
		// the server is asked; resetting the adapter redraws it.
		array.remove(pos);
		adapter.setArray(array);
		gridview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		final String id2=id;
		
		new Thread()
		{
			public void run()
			{
				String url = App.getServer() + "user/home.cover.del.jsp?uid=" + myuid + "&id=" + id2;
				response = myURL.get(url);
				
				if (response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else{
					// Success posts GET, so PageLoaded runs on the delete reply; a reply under ten
					// characters leaves the grid as it is.
					handler.sendEmptyMessage(GET);
				}			
			}
		}.start();		
	}
	
	/**
	 * Posts sid, the column name home_cover and the chosen URL to the update service; the handler
	 * then calls Set2 on success or reports a network error.
	 */
	public void Set(String url)
	{
		cover=url;
		
		Load.show(context);

		final String value=url;

		new Thread()
		{
			public void run()
			{
				String url = App.getServer() + "file/update.one.jsp";

				// 参数集合
				Map<String, String> map = new HashMap<String, String>();

				map.put("sid", sid);
				map.put("colum", "home_cover");
				map.put("content", value);

				response = myURL.post(url, map);
				
				if (response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(SET);
				}			
			}
		}.start();
	}

	/**
	 * Passes the chosen URL back in the "cover" extra with result code 9, the same code
	 * CoverActivity uses.
	 */
	public void Set2()
	{
		Load.close();
	
		Intent intent = getIntent();
		Bundle bd = new Bundle();
		bd.putString("cover", cover );
		intent.putExtras(bd);
		setResult(9, intent);
		
		finish();	
	}
	
	public void showLoading()
	{
		loading.setVisibility(View.VISIBLE);

		Animation hyperspaceJump = AnimationUtils.loadAnimation(context, R.anim.round_loading);
		LinearInterpolator lin = new LinearInterpolator();
		hyperspaceJump.setInterpolator(lin);
		ImageView loading_icon = (ImageView) loading.findViewById(R.id.loading_icon);
		loading_icon.startAnimation(hyperspaceJump);
	}

	public void hideLoading()
	{
		loading.setVisibility(View.GONE);
	}

	public void PageLoad()
	{
		showLoading();

		new Thread()
		{
			public void run()
			{
				String url = App.getServer() + "user/home.cover.jsp?uid=" + uid + "&page=" + page;
				response = myURL.get(url);

				if (response.equals("error"))
				{
					handler.sendEmptyMessage(-1);
				}
				else
				{
					handler.sendEmptyMessage(GET);
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread. -1 closes both loading indicators and reports a network error
	 * without clearing lock.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case -1:
				Load.close();
				user.NetError();
				hideLoading();
				break;
			case GET:
				PageLoaded();
				hideLoading();
				break;
			case SET:
				Set2();
				break;
			}
		}
	};
	
	public void PageLoaded()
	{
		// A reply under ten characters is taken as no items, and lock is left as it is.
		if (response.length() < 10)
		{
			hideLoading();

			return;

		}
		try
		{
			jsons2 = null;
			jsons2 = new JSONArray(response);

			// Example: a page of 30 items sets next to true; a page of 12 sets it to false, and no
			// more pages are requested.
			if (jsons2.length() < pageSize)
			{
				next = false;
			}
			else
				next = true;

			for (int i = 0; i < jsons2.length(); i++)
			{
				JSONObject json = jsons2.getJSONObject(i);
				array.add(json);
			}

			if (jsons2.length() < pageSize)
			{
				hideLoading();
			}

		}
		catch (JSONException e)
		{

		}

		adapter.setArray(array);
		adapter.notifyDataSetChanged();

		// Unlocks NextCheck so the next page can be requested.
		lock = false;
	}

	public void NextCheck()
	{
		if (lock)
		{
			return;
		}

		if (!next)
			return;

		// Example: with 30 items and last visible position 29, 30 >= 30, so page 2 is requested.
		// Setting lock first stops the many onScroll calls from repeating the request.
		int total = array.size();
		last = gridview.getLastVisiblePosition();

		if ((last + 1) >= total)
		{
			showLoading();

			lock = true;
			page = page + 1;
			PageLoad();
		}
	}

	public void onClick(View v)
	{
		Bundle bd = new Bundle();

		switch (v.getId())
		{

		}
	}

	private final class TouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int y = gridview.getScrollY();
			Log.i("event.getAction()", event.getAction() + "-" + event.getY());

			// Checks on finger lift; returning false lets the grid still scroll and handle clicks.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				NextCheck();
			}

			return false;
		}
	}

	private final class ScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			NextCheck();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				NextCheck();
			}
		}
	}

	/**
	 * Offers to open PayActivity; the cancel answer does nothing here.
	 */
	public void Less()
	{
		if (context == null)
			return;

		final MsgDialog dlg = new MsgDialog(context, "提示", "对不起，您的聊币不足，请充值", "取消", "充值");

		dlg.listener = new MsgDialog.MsgDialogListener()
		{
			@Override
			public void Select(String value)
			{
				if (value.equals("ok"))
				{
					dlg.dismiss();

					Intent intent = new Intent(CoversActivity.this, PayActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

				}
				if (value.equals("cancel"))
				{
				}
			}
		};
		dlg.show();
	}
}
