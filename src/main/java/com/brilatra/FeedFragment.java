/*
 * Shows a pull-to-refresh feed list inside the MainTabs activity and makes posting depend on login
 * and a bound phone. onCreateView inflates the layout, wires the ListView to its adapter and
 * refresh control, then initURL builds the list request from the user's stored cookies and hands
 * it to the list with a page size. The left button runs FeedAdd, which checks login, then the
 * stored phone value, before opening the add dialog; the other button opens UserFeed.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.AddDialog;
import com.dialog.MsgDialog;
import com.list.ListView;

import tools.App;
import tools.User;

public class FeedFragment extends Fragment {

	Context context;
	public LayoutInflater inflater;
	SwipeRefreshLayout refresh;
	ListView listview;
	FeedAdapter adapter;
	ImageView btn_left;
	TextView btn_my;
	MainTabs parent;

	User user;
	
	String url="";
	int pageSize=10;
	String feed="";

	@Override
	public View onCreateView(LayoutInflater _inflater,ViewGroup container,Bundle saveInstance){	
		View layout=_inflater.inflate(R.layout.feed,container,false);
		// The cast requires the host activity to be MainTabs; any other host throws
		// ClassCastException here.
		parent=(MainTabs)getActivity();
		context=parent;
		user=new User(parent);

		listview=(ListView)layout.findViewById(R.id.listview);
		adapter=new FeedAdapter(context,listview);
		refresh=(SwipeRefreshLayout)layout.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe asks the list to reload from the URL it was given in initURL.
				listview.ReLoad();
			}
		});
		btn_my=(TextView)layout.findViewById(R.id.btn_my);
		btn_left=(ImageView)layout.findViewById(R.id.btn_left);
		btn_left.setOnClickListener(click);
		// Must run after listview and adapter are assigned, because initURL passes both to
		// setData.
		initURL();
		return layout;
	}
	public void initURL() {

		// A missing feed cookie falls back to "all" and a missing vip cookie to "no", so with no
		// cookies and a uid of 5 the request ends in "feed/list.jsp?item=all&vip=no&uid=5".
		feed=user.getCookie("feed");
		if(feed==null){
			feed="all";
		}
		String s_vip=user.getCookie("vip");
		if (s_vip==null) {s_vip = "no";}
		String s_uid=user.getUID2();


        url=App.getServer()+"feed/list.jsp?item="+feed+"&vip="+s_vip+"&uid="+s_uid;
		listview.setData(adapter,url,pageSize);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// btn_my was assigned in onCreateView, which runs before this callback, so it is non-null
		// here.
		btn_my.setOnClickListener(click);
	}
	@Override
	public void onPause() {

		super.onPause();
	}
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			int id=v.getId();
			if(id==R.id.btn_left){
				FeedAdd();
			}
			else if(id==R.id.btn_my){
				Intent intent = new Intent(context, UserFeed.class);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			}
		}
	};
	public void FeedAdd(){

		String role=user.getCookie("role");
		// Login is checked before the phone, so a logged-out user goes to LoginActivity and never
		// sees the phone prompt.
		if(!IFLogin()) return;

		String phone=user.getCookie("phone");
		if(phone == null){ phone="no"; }
		// A null phone cookie is handled the same as the value "no".
		if(phone.equals("no")){
			AskPhone();
			return;
		}
		new AddDialog(context).show();
	}
	public void AskPhone(){
		MsgDialog msgdialog=new MsgDialog(context,"温馨提示","绑定手机号后才能发动态","取消","绑定手机号");
		// Only the "ok" selection opens RegistPhoneActivity with act set to phone; any other
		// choice just closes the dialog.
		msgdialog.listener=new MsgDialog.MsgDialogListener(){
			public void Select(String where){
				if(where.equals("ok")){
					Intent intent=new Intent(context,RegistPhoneActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("act","phone");
					intent.putExtras(bundle);
					context.startActivity(intent);
					parent.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}
			}
		};
		msgdialog.show();
	}
	public boolean IFLogin(){
		// Before onCreateView has set context, this reports the user as logged in and skips the
		// check.
		if(context==null) return true;
		String uid=user.getUID2();
		// A uid of "0" counts as logged out, so LoginActivity opens and the caller is told to
		// stop.
		if(uid.equals("0")){
			Intent intent=new Intent(context, LoginActivity.class);
			parent.startActivity(intent);
			parent.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			return false;
		}
		return true;
	}
}
