/*
 * Shows a tappable list of strings, taken either from a plain string list or from a JSON array of
 * objects, and reports the tapped row to a listener. Whichever source was set last is used,
 * because each setter empties the other. The adapter built in onCreate and onItemClick both check
 * the string list first and fall back to the JSON array when it is empty. Tapping outside the
 * content panel dismisses the dialog.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDialog extends SafeDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	Context context=null;
	ListView listview;
	TextView title;
	public BaseAdapter adapter;
	ArrayList<String> array;
	JSONArray jsons;
	LayoutInflater inflater;
	public ListDialogListener listener;
	RelativeLayout root;

	public ListDialog(Context context) {
		super(context, R.style.BgDialog);
		this.context=context;
		array=new ArrayList<String>();
		jsons=new JSONArray();
		this.inflater=LayoutInflater.from(this.context);
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.root:
				dismiss();
				break;
		}
	}

	/**
	 * The literal title "none" hides the title view. title is bound in onCreate, so this only
	 * works once the dialog has been created.
	 */
	public void setTitle(String t){
		title.setText(t);
		if(t.equals("none")){
			title.setVisibility(View.GONE);
		}
	}


	/**
	 * Both setters replace the data and refresh the adapter that onCreate builds, so they also
	 * need the dialog created first.
	 */
	public void SetJSON(JSONArray j){
		jsons=j;
		array=new ArrayList<String>();
		adapter.notifyDataSetChanged();
	}

	public void SetArray(ArrayList<String> j){
		array=j;
		jsons=new JSONArray();
		adapter.notifyDataSetChanged();
	}
	LinearLayout content;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list);
		listview = (ListView)findViewById(R.id.listview);
		title = (TextView)findViewById(R.id.title);
		root=(RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		content=(LinearLayout)findViewById(R.id.content);
		// content gets a click listener too, so taps inside the panel are taken by it and never
		// reach root; onClick has no case for its id.
		content.setOnClickListener(this);
		adapter=new BaseAdapter(){
			public Object getItem(int arg0) {
				return null;
			}
			public long getItemId(int arg0) {
				return arg0;
			}
			public int getCount() {
				// A non-empty string list wins: with 3 strings the count is 3, whatever the JSON
				// array holds.
				Integer p=array.size();
				if(p>0){
					return p;
				}
				return jsons.length();
			}
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				View view=arg1;
				if(view==null){
					view=inflater.inflate(R.layout.dialog_list_item, arg2,false);
				}
				TextView text=(TextView)view.findViewById(R.id.text);
				Integer p=array.size();
				String name="";
				if(p>0){
					name=array.get(arg0);
				}else{
					try {
						JSONObject json=jsons.getJSONObject(arg0);
						// JSON rows show their "value" field; a row that can't be read is shown as
						// an empty string.
						name=json.getString("value");
					} catch (Exception e) {
					}
				}
				text.setText(name);

				return view;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		Integer p=array.size();
		String value="",id="";
		if(p>0){
			value=array.get(arg2);
			// In list mode the id is the row position as text, e.g. "2" for the third row.
			id=String.valueOf(arg2);
		}else{
			JSONObject json;
			try {
				json = jsons.getJSONObject(arg2);
				// If the row or its "id" can't be read, the listener gets an empty id and value. A
				// missing "value" leaves value empty but keeps the id.
				id=json.getString("id");
			} catch (Exception e) {
				listener.Select(id, value);
				return;
			}
			try {
				value=json.getString("value");
			} catch (Exception e) {
			}
		}
		listener.Select(id, value);
	}

	@Override
	public void onStop() {
	}

	public interface ListDialogListener{
		public abstract void Select(String id,String value);
	}



}
