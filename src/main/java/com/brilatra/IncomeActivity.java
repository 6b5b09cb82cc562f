/*
 * Lists the current session's income records from home/income.jsp through MyListView. A title
 * button opens WithdrawActivity on top of this screen, and a radio button replaces this screen
 * with WithdrawsActivity.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

//收入明细
public class IncomeActivity extends MyActivity {

	MyListView listview;
	IncomeAdapter adapter;
	Title title;
	String url="";
	Context context;
	User user;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income);

		// context is assigned before the adapter and the click listeners use it.
		context=this;

		user=new User(this);
		String sid=user.getSID();

		url=App.getServer()+"home/income.jsp?sid="+sid;
		listview=(MyListView)findViewById(R.id.listview);

		//绑定数据
		adapter=new IncomeAdapter(context);
		// The adapter is given the list view before setData loads the URL into it.
		adapter.setListView(listview);
		listview.setData(adapter, url);

		title=(Title)findViewById(R.id.title);
		title.setMore("提现", more_click);
	}

	public void onClick(View v) {
		if(v.getId()==R.id.radio_withdraws){
			//提现记录
			context.startActivity(new Intent(context, WithdrawsActivity.class));
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			// Finishing makes the withdrawal history replace this screen instead of stacking on
			// it.
			finish();
		}
	}

	private View.OnClickListener more_click=new View.OnClickListener(){
		public void onClick(View v) {
			// The withdraw screen opens on top, and this list stays behind it.
			context.startActivity(new Intent(context, WithdrawActivity.class));
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
}
