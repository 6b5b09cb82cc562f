/*
 * Lists the user's withdrawal records. It builds the withdraws.jsp URL from the session id and
 * hands both a WithdrawsAdapter and that URL to MyListView, which fills the list. The title bar's
 * extra button opens WithdrawActivity. Tapping radio_income switches to IncomeActivity and closes
 * this screen.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.list.MyListView;
import com.my.MyActivity;

import tools.App;
import tools.Title;
import tools.User;

//提现详情
public class WithdrawsActivity extends MyActivity {

	MyListView listview;
	WithdrawsAdapter adapter;
	Title title;
	String url="";
	Context context;
	User user;
    public LayoutInflater inflater; 
	int pageSize=20;
	 
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraws);
		
		context=this;
		
		user=new User(this);
		String sid=user.getSID();
		
		url=App.getServer()+"home/withdraws.jsp?sid="+sid;
		listview=(MyListView)findViewById(R.id.listview);

		//绑定数据
        adapter=new WithdrawsAdapter(context);  
        // The adapter is linked to the list before setData receives the adapter together with the
        // URL.
        adapter.setListView(listview);
		listview.setData(adapter, url);
		
        title=(Title)findViewById(R.id.title);
        title.setText("收入明细");
        title.setMore("提现", more_click);

	}

	 public void onClick(View v) {
		 if(v.getId()==R.id.radio_income){
		    //明细
		 	context.startActivity(new Intent(context, IncomeActivity.class));
		 	overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			// Finishing here means Back from IncomeActivity does not return to this list.
			finish();
		 }

		 switch(v.getId()){

		 }
	 }
	 
	 /**
	  * Opens the withdrawal form without finishing, so Back returns to this list.
	  */
	 private View.OnClickListener more_click=new View.OnClickListener(){
		 public void onClick(View v) {	 
			 	context.startActivity(new Intent(context, WithdrawActivity.class));
			 	overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}	 
	 };

	 
}
