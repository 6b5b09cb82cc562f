/*
 * Collects search criteria and opens SearchResult with them as extras: a typed key for a direct
 * lookup through search(), or the radio type, province and city ids and an age range through
 * submit(). The age and address pickers all reuse the single dlg field. Each installs a listener
 * whose Select callback stores the choice and calls showInfo() to refresh the three labels.
 * Address picking has two stages on the same dialog: choosing a province swaps in a city list and
 * a new listener instead of closing. onClick routes the layout's clickable views by id.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.list.Head;
import com.my.MyActivity;
import com.my.MyEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tools.Title;
import tools.User;

public class SearchActivity extends MyActivity {
	Context context;
	User user;
	
	ListDialog dlg;
	/**
	 * Search type sent by submit(); the checked radio button's content description replaces it.
	 */
	String type = "angel";
	String gender = "";
	/**
	 * pid and cid "0" mean no province or city was chosen, which matches the id of the entry the
	 * address pickers prepend.
	 */
	String province = "不限";
	String pid = "0";
	String city = "";
	String cid = "0";
	/**
	 * Age bounds are kept as strings, but showInfo() and PickAge2() parse them, so they must stay
	 * numeric.
	 */
	String age1= "18";
	String age2= "60";
	
	Head head;

	TextView s_address;
	TextView s_age1;
	TextView s_age2;
	
	Title title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		context = this;
		user = new User(this);

		s_address = (TextView) findViewById(R.id.s_address);
		s_age1= (TextView) findViewById(R.id.s_age1);
		s_age2= (TextView) findViewById(R.id.s_age2);

		title = (Title) findViewById(R.id.title);
		
		initRadio();
	}
	
	public void initRadio(){
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
				// The value comes from the button's content description, so each radio in the
				// group needs one that is a string.
				type = (String) radio.getContentDescription();
			}
		});
	}

	public void showInfo(){
		s_address.setText(province + " " + city );
		s_age1.setText(age1);
		// Keeps the range ordered: with age1 "30" and age2 "25", age2 falls back to "60" before it
		// is displayed.
		if (Integer.valueOf(age2) < Integer.valueOf(age1) ) age2 = "60";
		s_age2.setText(age2);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			search();
			break;
		case R.id.submit:
			submit();
			break;
		case R.id.s_address:
			PickAddress();
			break;
		case R.id.s_age1:
			PickAge1();
			break;
		case R.id.s_age2:
			PickAge2();
			break;
		default:
		}
	}

	public void search(){
		MyEditText key = (MyEditText) findViewById(R.id.s_key);
		String s_key = key.getText().toString();
		// isNum is computed first but is only used after the empty check.
		boolean isNum = s_key.matches("[0-9]+");
		if (s_key.equals("")){
			user.Toast("请输入ID或者昵称");
			return;
		}
		final Intent intent = new Intent(context, SearchResult.class);
		Bundle bundle = new Bundle();
		// An all-digit key such as "1024" is sent as uid, and anything else, e.g. "ab1", as nick.
		// SearchResult picks its endpoint by which extra is present.
		if (isNum) bundle.putString("uid", s_key);
		else bundle.putString("nick", s_key);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}	
	
	public void submit(){
		final Intent intent = new Intent(context, SearchResult.class);
		Bundle bundle = new Bundle();
		// Only ids are sent; the province and city names are kept for display only.
		bundle.putString("type", type);
		bundle.putString("pid", pid);
		bundle.putString("cid", cid);
		bundle.putString("age1", age1);
		bundle.putString("age2", age2);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	public void PickAge1(){
		dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择年龄");

		ListDialog.ListDialogListener o = new ListDialog.ListDialogListener(){
			public void Select(String id,String value){
				age1 = value;
				dlg.dismiss();
				showInfo();
			}		
		};
		dlg.listener = o;

		JSONArray json = new JSONArray();
		try {json = new JSONArray("");} catch (JSONException e) {e.printStackTrace();}
		dlg.SetJSON(json);

		ArrayList<String> data = new ArrayList<String>();
		// Offers 43 entries, "18" through "60".
		for ( int i =18 ; i <=60 ; i++){
			data.add( i + "" );
		}
		dlg.SetArray(data);
	}
	
	public void PickAge2(){
		dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择年龄");

		ListDialog.ListDialogListener o = new ListDialog.ListDialogListener(){
			public void Select(String id,String value){
				age2 = value;
				dlg.dismiss();
				showInfo();
			}		
		};
		dlg.listener = o;

		JSONArray json = new JSONArray();
		try {json = new JSONArray("");} catch (JSONException e) {e.printStackTrace();}
		dlg.SetJSON(json);

		ArrayList<String> data = new ArrayList<String>();
		// Starts at the current lower bound so the pick can't precede age1: with age1 "40" the
		// list holds 21 entries, 40 to 60.
		for ( int i =Integer.valueOf(age1) ; i <=60 ; i++){
			data.add( i + "" );
		}
		dlg.SetArray(data);
	}	
	
	// 地址选择
	public void PickAddress() {
		dlg = new ListDialog(context);
		dlg.show();
		dlg.setTitle("选择省份");
		final ListDialog.ListDialogListener o = new ListDialog.ListDialogListener() {
			public void Select(String id, String name) {
				province = name;
				
				// A new province clears any earlier city, so cid never belongs to a different
				// province.
				pid = id;
				city = "";
				cid = "0";
				showInfo();
				
				// Id "0" is the prepended entry; closing here leaves the search unrestricted by
				// region.
				if (id.equals("0")) {
					dlg.dismiss();
					city = "";
					showInfo();
				} else {
					// The dialog stays open, and PickAAddress2 replaces its title, listener and
					// list.
					PickAAddress2();
				}
			}
		};
		dlg.listener = o;
		String p = getString(R.string.provinces);
		// Inserts an id '0' entry after each '[' so that the first choice means no province limit.
		p = p.replace("[", "[{'id':'0','value':'不限'},");
		JSONArray json = new JSONArray();
		try {
			json = new JSONArray(p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dlg.SetJSON(json);
	}

	public void PickAAddress2() {
		dlg.setTitle(province + "-请选择");
		final ListDialog.ListDialogListener o = new ListDialog.ListDialogListener() {
			public void Select(String id, String name) {
				city = name;
				cid = id;
				dlg.dismiss();
				showInfo();
			}
		};
		dlg.listener = o;
		// City lists are string resources named after the province id: pid "5" reads city_5. Every
		// non-zero province id therefore needs such a resource.
		String id = "city_" + pid;		
		int a_id = context.getResources().getIdentifier(id, "string", getPackageName());		
		String p = getString(a_id);
		// Adds the same prepended entry; picking it keeps cid at "0".
		p = p.replace("[", "[{'id':'0','value':'不限'},");
		JSONArray json = new JSONArray();
		try {
			json = new JSONArray(p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dlg.SetJSON(json);
	}
}// end class
