/*
 * Searches accounts by ID or nickname and lists them with SecretAdaptper in 'add' mode, where each
 * row's buttons add it to or remove it from the hidden list. Nothing loads until the search button
 * calls Search().
 */
package com.brilatra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;
import com.my.MyEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.App;
import tools.MyToast;

public class SecretAddActivity extends MyActivity {
	SecretAdaptper adapter;
	MyListView listview;
	public LayoutInflater inflater;
	String url = "";
	int pageSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret_add);
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new SecretAdaptper(context);
		adapter.setListView(listview);
	}

	public void Search(){
		MyEditText key = (MyEditText) findViewById(R.id.s_key);
		String s_key = key.getText().toString();
		boolean isNum = s_key.matches("[0-9]+");
		// Empty input shows a prompt and leaves the current list as it is.
		if (s_key.equals("")){
			MyToast.show(context, "请输入ID或者昵称");
			return;
		}

		String url = "";
		// All-digit keys query by uid and others by nick, the same split SearchActivity uses.
		if (isNum){
			url = App.getServer() + "hall/uid.jsp?uid=" + s_key;
		}else{
			try {s_key = URLEncoder.encode(s_key,"UTF-8");} catch (UnsupportedEncodingException e) {}
			// After UTF-8 encoding, percent signs become @, as in SearchResult.
			s_key = s_key.replaceAll("%", "@");
			url = App.getServer() + "hall/nick.jsp?nick=" + s_key;
		}
		// Set before setData so that rows drawn for this result already use add mode.
		adapter.setPage("add");
		listview.setData(adapter, url, pageSize);
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.search){
			Search();
		}		
	}

}// end class
