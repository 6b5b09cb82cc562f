/*
 * Fills the invite list layout with visits to the current user's invite link, loaded by MyListView
 * from share/click.jsp and keyed by UID2.
 */
package com.brilatra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.list.MyListView;

import tools.App;
import tools.User;

/**
 * 邀请页第三页：访问记录，谁点开了我的邀请链接（share/click.jsp）。
 */
public class InviteVisitFragment extends Fragment {
	MyListView listview;
	ClickAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_list, container, false);
		User user = new User(getActivity());
		listview = (MyListView) view.findViewById(R.id.listview);
		adapter = new ClickAdapter(getActivity());
		// The adapter is linked to the list view before setData starts loading.
		adapter.setListView(listview);
		listview.setData(adapter, App.getServer() + "share/click.jsp?uid=" + user.getUID2());
		return view;
	}
}
