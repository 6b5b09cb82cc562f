/*
 * Hosts the letters list inside the MainTabs activity: it creates a LettersAdapter, connects it
 * and a SwipeRefreshLayout to the list view, and gives the list the server URL and a page size of
 * 20. The list reloads on every onStart, on a swipe, and when the title refresh button rebuilds
 * the URL.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.ListView;

import tools.App;
import tools.User;

public class LettersFragment extends Fragment{
	Context context;
	MainTabs parent;
	public LayoutInflater inflater;
	String sid="";
	String url="";
	int pageSize=20;
	ListView listview;
	ImageView title_refresh;
	SwipeRefreshLayout refresh;
	LettersAdapter adapter;
	User user;

private View.OnClickListener click = new View.OnClickListener() {
	     @Override
	     public void onClick(View v) { 
		 int id=v.getId();
		 if (id==R.id.title_refresh) {
         initURL();
		 }
	     }
};

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) { 
	View view = inflater.inflate(R.layout.letters, container, false);
	// The cast requires the hosting activity to be MainTabs.
	parent = (MainTabs) getActivity();
	context = parent;
	user=new User(context);
	// The session id is read once per view creation, so the URL keeps that sid until the view is
	// recreated.
	sid=user.getSID();
	title_refresh=(ImageView)view.findViewById(R.id.title_refresh);
    listview=(ListView) view.findViewById(R.id.listview);
	adapter=new LettersAdapter(context);
    adapter.setListView(listview);
    refresh=(SwipeRefreshLayout) view.findViewById(R.id.refresh);
    listview.setRefresh(refresh);
    refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
     public void onRefresh(){
      listview.ReLoad();
       }
    });
    initURL();
	return view;
   }

public void initURL(){
    url=App.getServer()+"letter/letters.jsp?sid="+sid;
    Log.e("-","myurl:"+App.getServer()+"letter/letters.jsp");
    // Hands the adapter, URL and page size to the list view, which loads the data from them.
    listview.setData(adapter,url,pageSize);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The click listener is attached here, after onCreateView has found title_refresh.
	title_refresh.setOnClickListener(click);
}

@Override
public void onStart(){ 
  // Runs on every return to the foreground, so the list reloads each time the fragment becomes
  // visible.
  Refresh(); 
	super.onStart();
}

// 刷新数据
public void Refresh(){
  listview.ReLoad();
}

} //end
