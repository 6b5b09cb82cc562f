/*
 * Fills the invite list layout with the users the current account invited, loaded by MyListView
 * from share/info.jsp and keyed by the SID2 value.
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
 * 邀请页第二页：我邀请的人。
 */
public class InviteUserFragment extends Fragment {
	MyListView listview;
	InviteUserAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_list, container, false);
		User user = new User(getActivity());
		listview = (MyListView) view.findViewById(R.id.listview);
		adapter = new InviteUserAdapter(getActivity());
		// The adapter must have the list view before setData starts loading.
		adapter.setListView(listview);
		listview.setData(adapter, App.getServer() + "share/info.jsp?sid=" + user.getSID2());
		return view;
	}
}
