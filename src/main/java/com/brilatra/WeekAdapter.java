/*
 * Adapts the shared list of daily "HH:MM-HH:MM" windows to rows that show a weekday label, a today
 * marker, start and end times, and three radio buttons. Each clickable view carries its row
 * position in its content description, and the shared listeners read it back to know which entry
 * to change. The radios set the whole day, no time, or a custom window. Tapping a time opens a
 * ListDialog of hours, and getTime() first loads the row's current start, end and start hour into
 * fields that the dialog callbacks read. Every change writes into array and calls
 * notifyDataSetChanged() so getView() redraws from the new strings.
 */
package com.brilatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dialog.ListDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import tools.User;

public class WeekAdapter extends BaseAdapter {
	/**
	 * The same list object that WeekActivity built; edits here are what it compares with and
	 * saves.
	 */
	public ArrayList array;
	int startHour;
	public User user;
	public Context context;
	public LayoutInflater inflater;
	ListView listview;
	public int today;

	public WeekAdapter(Context context, ListView lv) {
		this.inflater = LayoutInflater.from(context);
		this.listview = lv;
		this.context = context;
		user = new User(context);

		Calendar c = Calendar.getInstance();
		Date now = new Date();
		c.setTime(now);
		// DAY_OF_WEEK is 1 for Sunday, so today is 0 to 6 and matches the positions that BigDay()
		// labels.
		today = c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Example: "08:00-22:00" sets time1 "08:00", time2 "22:00" and startHour 8 (":00" removed,
	 * "08" parsed).
	 */
	public void getTime(int i) {
		String s = (String) array.get(i);
		String[] a = s.split("-");
		time1 = a[0];
		time2 = a[1];
		startHour = Integer.valueOf(time1.replace(":00", ""));
	}

	View.OnClickListener time_click1 = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getContentDescription();
			int n = Integer.valueOf(s);
			showList1(n);
		}
	};

	View.OnClickListener time_click2 = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getContentDescription();
			int n = Integer.valueOf(s);
			showList2(n);
		}
	};

	/**
	 * The radios store fixed strings: whole day "00:00-24:00" (here) and no time "00:00-00:00"
	 * (next listener); getView() checks the matching radio from the string.
	 */
	View.OnClickListener radio_click1 = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getContentDescription();
			int n = Integer.valueOf(s);
			String m = "00:00-24:00";
			array.set(n, m);
			notifyDataSetChanged();
		}
	};
	View.OnClickListener radio_click2 = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getContentDescription();
			int n = Integer.valueOf(s);
			String m = "00:00-00:00";
			array.set(n, m);
			notifyDataSetChanged();
		}
	};
	/**
	 * Custom keeps an existing window; only the no-time value is widened to the whole day. A
	 * whole-day value stays unchanged, so the redraw checks the first radio again.
	 */
	View.OnClickListener radio_click3 = new View.OnClickListener() {
		public void onClick(View v) {
			String s = (String) v.getContentDescription();
			int n = Integer.valueOf(s);
			String now = array.get(n).toString();
			if (now.equals("00:00-00:00")) {
				String m = "00:00-24:00";
				array.set(n, m);
			}
			notifyDataSetChanged();
		}
	};

	public void setArray(ArrayList array00) {
		array = array00;
	}

	/**
	 * Picks a new start hour and keeps the current end, so getTime() must run first to set time2.
	 */
	public void showList1(final int position) {
		getTime(position);
		final ListDialog dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择时间");
		ListDialog.ListDialogListener l = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String s1, String s2) {
				startHour = Integer.valueOf(s1);
				dlg.dismiss();
				// s2 is the picked "HH:00" label, e.g. picking "09:00" with time2 "22:00" stores
				// "09:00-22:00".
				String m1 = s2 + "-" + time2;
				array.set(position, m1);
				notifyDataSetChanged();
			}
		};
		dlg.listener = l;

		JSONArray ja1 = new JSONArray();
		try {
			// Parsing an empty string throws JSONException, so ja1 stays the empty array created
			// above.
			ja1 = new JSONArray("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dlg.SetJSON(ja1);

		/* 设定选择框的值 12:00,13:00, */
		ArrayList ar = new ArrayList();
		// 25 options, "00:00" through "24:00".
		for (int i = 0; i <= 24; i++) {
			if (i < 10)
				ar.add("0" + i + ":00");
			else
				ar.add("" + i + ":00");
		}
		dlg.SetArray(ar);

	}

	String time1 = "", time2 = "";

	/**
	 * Picks a new end hour, keeping time1, and offers only hours from the current start hour
	 * onward.
	 */
	public void showList2(final int position) {
		getTime(position);
		final ListDialog dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择时间");
		ListDialog.ListDialogListener l = new ListDialog.ListDialogListener() {
			@Override
			public void Select(String s1, String s2) {
				// The separator row contains 日, so picking it neither stores a value nor closes
				// the dialog.
				if (s2.indexOf("日") == -1 && s2.indexOf("天") == -1) {
					String m = time1 + "-" + s2;
					array.set(position, m);
					notifyDataSetChanged();
					dlg.dismiss();
				}
			}
		};
		
		dlg.listener = l;

		JSONArray ja1 = new JSONArray();
		try {
			ja1 = new JSONArray("");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dlg.SetJSON(ja1);

		/* 设定选择框的值 12:00,13:00, */
		ArrayList ar = new ArrayList();
		for (int i = startHour; i <= 24; i++) {
			if (i < 10)
				ar.add("0" + i + ":00");
			else
				ar.add("" + i + ":00");
		}

		// Example: startHour 20 gives "20:00".."24:00" (5 rows), the separator, then
		// "01:00".."06:00", for 12 rows in all; with startHour 6 or less no next-day rows are
		// added.
		if (startHour > 6) {
			ar.add("------次日------");
			for (int i = 1; i <= 6; i++) {
				ar.add("0" + i + ":00");
			}
		}

		dlg.SetArray(ar);
	}

	@Override
	public int getCount() {
		if (array == null)
			return 0;
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null instead of throwing.
		if (position >= getCount())
			return null;
		return array.get(position);
	}

	public String BigDay(int day) {
		String big_day = "";

		switch (day) {
		case 0:
			big_day = "周日";
			break;
		case 1:
			big_day = "周一";
			break;
		case 2:
			big_day = "周二";
			break;
		case 3:
			big_day = "周三";
			break;
		case 4:
			big_day = "周四";
			break;
		case 5:
			big_day = "周五";
			break;
		case 6:
			big_day = "周六";
			break;
		}
		return big_day;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cache c = null;
		String s = (String) array.get(position);
		// Inflates and caches child views only for a new row; recycled rows reuse the Cache stored
		// in the tag.
		if (convertView == null) {
			c = new Cache();
			convertView = inflater.inflate(R.layout.week_item, parent, false);
			c.radio1 = (RadioButton) convertView.findViewById(R.id.radio1);
			c.radio2 = (RadioButton) convertView.findViewById(R.id.radio2);
			c.radio3 = (RadioButton) convertView.findViewById(R.id.radio3);
			c.day = (TextView) convertView.findViewById(R.id.day);
			c.today = (TextView) convertView.findViewById(R.id.today);
			c.time1 = (TextView) convertView.findViewById(R.id.time1);
			c.time2 = (TextView) convertView.findViewById(R.id.time2);
			convertView.setTag(c);
		} else {
			c = (Cache) convertView.getTag();
		}
		c.day.setText(BigDay(position));
		if (position == today)
			c.today.setVisibility(View.VISIBLE);
		else
			c.today.setVisibility(View.GONE);

		// A recycled row can show a different position, so the content descriptions and listeners
		// are reset on every call.
		c.time1.setContentDescription("" + position);
		c.time1.setOnClickListener(time_click1);
		c.time2.setContentDescription("" + position);
		c.time2.setOnClickListener(time_click2);

		c.radio1.setContentDescription("" + position);
		c.radio2.setContentDescription("" + position);
		c.radio3.setContentDescription("" + position);
		c.radio1.setOnClickListener(radio_click1);
		c.radio2.setOnClickListener(radio_click2);
		c.radio3.setOnClickListener(radio_click3);

		String ss = (String) array.get(position);
		String[] a = ss.split("-");
		c.time1.setText(a[0]);
		c.time2.setText(a[1]);

		// Only these two exact strings select the first two radios; any other window counts as
		// custom.
		if (ss.equals("00:00-24:00")) {
			c.radio1.setChecked(true);
		} else if (ss.equals("00:00-00:00")) {
			c.radio2.setChecked(true);
		} else {
			c.radio3.setChecked(true);
		}

		return convertView;
	}

	private final class Cache {
		RadioButton radio1, radio2, radio3;
		TextView day, content, time1, time2, today;
	}
}
