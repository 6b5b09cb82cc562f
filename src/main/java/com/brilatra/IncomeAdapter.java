/*
 * Shows each row of an income list: getView takes the JSONObject at the given position in the
 * inherited array, reads five string fields from it, and binds them into an income_item row. Rows
 * are recycled through a Cache holder that is stored as the view's tag. The num field is parsed as
 * a double only to pick its colour and a plus sign; the shown text stays the server string.
 */
package com.brilatra;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class IncomeAdapter extends Adapter {

	public Context context;
	public LayoutInflater inflater;
	User user;

	public IncomeAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		user = new User(context);
	}

	/**
	 * A null convertView inflates a new row and looks up its five TextViews once into a Cache. A
	 * reused row gets its Cache back from the tag, so findViewById runs only for new rows.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json;
		Cache cache = null;

		String name="";
		String sum = "";
		String num = "";
		String remark = "";
		String time = "";

		// The keys are read in order, and getString throws on a missing key. The first failure
		// skips the reads after it, so those fields stay as empty strings.
		try {
			json = (JSONObject)array.get(position);
			name = json.getString("name");
			remark = json.getString("remark");
			sum = json.getString("sum");
			num = json.getString("num");
			time = json.getString("time");
		} catch (JSONException e) {
		}

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.income_item, parent, false);
			cache = new Cache();
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.remark = (TextView) convertView.findViewById(R.id.remark);
			cache.sum = (TextView) convertView.findViewById(R.id.sum);
			cache.num = (TextView) convertView.findViewById(R.id.num);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(cache);
		}else {
			cache = (Cache) convertView.getTag();
		}

		cache.name.setText(user.readHTML(name));
		cache.name.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod makes the TextView focusable, so focus is switched back off right
		// after it.
		cache.name.setFocusable(false);
		cache.remark.setText(remark);
		cache.sum.setText("余额:"+sum);
		double d_num = 0.00;
		// An empty or non-numeric num leaves d_num at zero.
		if(num != null) {
			try {
				d_num = Double.parseDouble(num);
			} catch (NumberFormatException e) {
			}
		}

		// For example, "12.5" is shown as "+12.5" in green, while "-3", "0" or unparsable text is
		// shown unchanged in orange.
		if(d_num > 0){
			num = "+"+num;
			cache.num.setTextColor(Color.parseColor("#53A000"));
		}else{
			cache.num.setTextColor(Color.parseColor("#F37800"));
		}

		cache.num.setText(num);
		cache.time.setText(time);

		return convertView;
	}

	private final class Cache {
		public TextView name;
		public TextView remark;
		public TextView sum;
		public TextView num;
		public TextView time;
	}

}
