/*
 * Lists the accounts on the user's hidden list, fetched from the server by session id.
 * SecretAdaptper draws the rows in 'info' mode, so each row offers only removal. The title button
 * opens SecretAddActivity for searching and adding.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.User;

public class SecretActivity extends MyActivity {
	SecretAdaptper adapter;
	MyListView listview;
	User user;
	public LayoutInflater inflater;
	String url = "";
	int pageSize = 20;
	String sid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret);
		listview = (MyListView) findViewById(R.id.listview);
		adapter = new SecretAdaptper(context);
		adapter.setListView(listview);

		user = new User(context);		
		sid = user.getSID();
		url = App.getServer() + "home/secret.info.jsp?sid=" + sid;
		// In info mode each row shows only its remove button, and Del2 drops the row locally after
		// a removal.
		adapter.setPage("info");
	}
	
	public void onResume(){		
		// Loading here instead of in onCreate fetches again whenever the screen returns, so
		// entries added in SecretAddActivity appear.
		listview.setData(adapter, url, pageSize);
		super.onResume();		
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_button){
			String phone = "13000000000";
			String uid = "1000";
			// Passes phone, uid and a view id to the add screen as extras.
			Intent intent = new Intent(context, SecretAddActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("phone",phone);
			bundle.putString("uid",uid);
			bundle.putInt("id",R.id.main_letter);
			intent.putExtras(bundle);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
		}		
	}

}// end class
