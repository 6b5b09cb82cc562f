/*
 * Shows the ranking tab: a MyListView fed by TopAdapter from a URL built out of the current
 * ranking type. A radio group in the host activity changes that type and reloads the list. A note
 * JSON is fetched on a worker thread, parsed on the UI thread through the handler, and shown for
 * the current type when the note view is tapped. Title buttons switch the host MainTabs to another
 * tab, open calls or open a search menu. onCreateView must find the views before onActivityCreated
 * attaches listeners to them.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.dialog.MenuDialog;
import com.list.MyListView;
import com.my.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.MyLog;
import tools.Title;
import tools.User;
import tools.myURL;

public class TopFragment extends Fragment {
	//控件
RadioButton hall_btn;
RadioButton top_btn;
RadioButton fresh_btn;
ImageView title_time;
ImageView title_search;
View note;

	/**
	 * Used as the type query parameter of top.jsp and as the key looked up in the note JSON. It is
	 * replaced by the checked radio button's content description.
	 */
	String type = "score_month";
	String url = "";
	int pageSize = 20;

	MainTabs parent;
	MyListView listview;
	Context context;
	User user;
	TopAdapter adapter;
	Title title;
	public LayoutInflater inflater;
	/**
	 * Written by the note thread and read on the UI thread only after the handler gets NOTE.
	 */
	String response = "";
	JSONObject json = null;
	
	final static int NOTE = 1;
	
	public View onCreateView(LayoutInflater i, ViewGroup parent, Bundle savedInstanceState) {
		View v = i.inflate(R.layout.top, parent, false);
		
		this.parent = (MainTabs)getActivity();
		context = this.parent;
		user = new User(this.parent);
		
		//设置列表
		listview = (MyListView)v.findViewById(R.id.listview);
		listview.setMulyi(false);
		adapter = new TopAdapter(context);
		adapter.setListView(listview);
		
		// Runs after listview and adapter are set, because initURL hands both to setData.
		initURL();
		
		//标题栏控件初始化
		hall_btn = (RadioButton)v.findViewById(R.id.hall);
		top_btn = (RadioButton)v.findViewById(R.id.top);
		fresh_btn = (RadioButton)v.findViewById(R.id.fresh);
		title_time = (ImageView)v.findViewById(R.id.title_time);
		title_search = (ImageView)v.findViewById(R.id.title_search);
		note = (View)v.findViewById(R.id.note);
		
		getNote();
		
		return v;
	}
	
	public void getNote(){
		
		// The current millisecond timestamp makes each note request URL different.
		String url = App.getServer()+ "hall/top.note.jsp?t="+System.currentTimeMillis();
		MyLog.show(url);
		final String finalUrl = url;
		new Thread() {
        	public void run() {        		
        		response = myURL.get(finalUrl);
				// A reply of "error" sends -1, on which the handler reports a network error
				// through user.NetError.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(NOTE);
				}
        	}
        }.start();
	}
	
	public void getNote2(){
		// A bad reply leaves json as it was, so showNote falls back to the previous note or to "".
		try{
			json = new JSONObject(response);
		}catch(JSONException e){}
	}
	
	/**
	 * Marks the top tab as selected. The null checks allow calls before onCreateView has found the
	 * buttons.
	 */
	public void InitSegment(){
		if (hall_btn != null){hall_btn.setChecked(false);}
		if (top_btn != null){top_btn.setChecked(true);}
		if (fresh_btn != null){fresh_btn.setChecked(false);}
	}
	
	@Override 
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		hall_btn.setOnClickListener(click);
		top_btn.setOnClickListener(click);
		fresh_btn.setOnClickListener(click);
		title_time.setOnClickListener(click);
		title_search.setOnClickListener(click);
		note.setOnClickListener(click);
		initRadio();
	}
	
	Handler handler = new Handler(){
		public void handleMessage (Message msg) {//此方法在ui线程运行
		switch(msg.what) {
		case -1:
			user.NetError();
			break;
		case NOTE:
			getNote2();
			break;
		}
		}
	};
	
	/**
	 * Decodes the note for the current type as URL-encoded UTF-8. A missing key leaves note as ""
	 * and skips the decoding.
	 */
	public void showNote(){
		String note="";
		try{
			// Until the note has been parsed json is null and note stays "".
			if (json != null){note = json.getString(type);}
			note = URLDecoder.decode(note,"UTF-8");
		}catch(JSONException | UnsupportedEncodingException e){}
		Alert.show(context, note);
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(final View v) {
				switch(v.getId()){
				//title
				case R.id.hall:
					parent.setHall("top","hall");
					break;
				case R.id.fresh:
					parent.setHall("top","fresh");
					break;
				case R.id.note:
					showNote();
					break;
				case R.id.title_time:
					// Only a logged-in user opens CallsActivity. Otherwise this case does nothing
					// here.
					if (user.IFLogin()){
						Intent intent = new Intent(context, CallsActivity.class);
						startActivity(intent);
						((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
					}
					break;
				case R.id.title_search:
					showWindow(v);
					break;
				}
			}
        };
	
	public void initRadio(){
		 
		 // The radio group belongs to the host activity's layout, not to this fragment's view.
		 final RadioGroup radioGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroup);
         RadioGroup.OnCheckedChangeListener btnLis = new RadioGroup.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(RadioGroup arg0, int arg1) {
                 final String content = (String) ((RadioButton) getActivity().findViewById(
                		 radioGroup.getCheckedRadioButtonId())).getContentDescription();
                 
                 // The new type both reloads the list and changes which note entry showNote reads.
                 type = content;
                 initURL();
             }
         };
         radioGroup.setOnCheckedChangeListener(btnLis);
	}
	
	public void initURL(){
		// Rebuilds the ranking URL from type and resets the list to load it with pages of pageSize
		// rows.
		url = App.getServer()+ "hall/top.jsp?type="+type;
		listview.setData(adapter,url, pageSize);
		MyLog.show(url);
	}
	
	public void showWindow(View v){
		// The listener is attached after show and before SetArray. The menu offers only "search".
		final MenuDialog dialog = new MenuDialog(parent);
		dialog.show();
	    dialog.listener = new MenuDialog.MenuDialogListener(){
	    public void Select(String id, String val) {
	    		dialog.dismiss();
	    		if (id.equals("search")){
					Intent intent = new Intent(context, SearchActivity.class);
					startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		        }else{
		        	// Any other id is stored as the "hall" cookie and the list is reloaded with
		        	// the same URL.
		        	user.setCookie("hall", id);
		        	initURL();
		        }
	    	}
	    };
	    
	 ArrayList<MenuItem> list = new ArrayList<MenuItem>();
	 list.add(new MenuItem(0,"search","搜索"));
	 dialog.SetArray(list);
	}
	
}
