/*
 * Shows a popup menu of MenuItem rows, each with an optional icon and text, and reports the tapped
 * row's id and value to a listener. The adapter and the row clicks read the same list, which
 * SetArray replaces. setLeft and setType move the box panel inside the root layout. Tapping root
 * dismisses the menu; tapping a row does not.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.my.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class MenuDialog extends SafeDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	Context context=null;
	ListView listview;
	public BaseAdapter adapter;
	ArrayList<MenuItem> array;
	JSONArray jsons;
	LayoutInflater inflater;
	public MenuDialogListener listener;
	RelativeLayout root;

	public MenuDialog(Context context) {
		super(context, R.style.Dialog);
		this.context=context;
		array=new ArrayList<MenuItem>();
		this.inflater=LayoutInflater.from(this.context);
	}

	/**
	 * Only root is registered here, so every call comes from a tap outside the menu.
	 */
	public void onClick(View v) {
        dismiss();
	}

	LinearLayout box;

	/**
	 * Pins box to the parent's top-left corner, 45 dp down, 5 dp in and 110 dp wide. box is bound
	 * in onCreate, so call this afterwards.
	 */
	public void setLeft(){

		int width=box.getWidth();
		int hight=box.getHeight();
		int h=45;
		int w=110;

		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width=dip2px(w);
		params.topMargin=dip2px(h);
		params.leftMargin=dip2px(5);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		box.setLayoutParams(params);

	}

	/**
	 * The adapter is created in onCreate, so the list can only be replaced after the dialog has
	 * been created.
	 */
	public void SetArray(ArrayList<MenuItem> j){
		array=j;
		adapter.notifyDataSetChanged();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_menu);
		listview = (ListView)findViewById(R.id.listview);
        root=(RelativeLayout)findViewById(R.id.root);
        box=(LinearLayout)findViewById(R.id.box);
        root.setOnClickListener(this);

		adapter=new BaseAdapter(){
			public Object getItem(int arg0) {
				return null;
			}
			public long getItemId(int arg0) {
				return arg0;
			}
			public int getCount() {
				return array.size();
			}
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				View view=arg1;
				if(view==null){
					view=inflater.inflate(R.layout.dialog_menu_item, arg2,false);
				}
				TextView text=(TextView)view.findViewById(R.id.text);
				ImageView icon=(ImageView)view.findViewById(R.id.icon);
				MenuItem item= array.get(arg0);
				int img=item.img;
				// An img of 0 means there is no icon resource, so the icon view is hidden and the
				// row shows only text.
				if(img==0){
					icon.setVisibility(View.GONE);
                }else{
					icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(img);
				}
				text.setText(item.value);
				return view;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	/**
	 * Only "left" has an effect: box becomes 20 by 20 pixels with a 25-pixel right margin and is
	 * aligned to the parent's left edge.
	 */
	public void setType(String t){
		if(t.equals("left")){
			int w=20,h=20;
			ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(w,h);
			margin.setMargins(0, 0, 25, 0);
			RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			box.setLayoutParams(layoutParams);
        }
	}

	/**
	 * Converts dp to pixels with rounding. At density 2.0, 45 dp gives 45*2+0.5 = 90.5, which is
	 * cast to 90.
	 */
	public  int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		// The item's id and value are passed as stored, and the dialog stays open after the
		// choice.
		MenuItem item=array.get(arg2);
		String id=item.id;
		String value=item.value;
		listener.Select(id, value);
	}

	public interface MenuDialogListener{
		public abstract void Select(String id,String value);
	}



}
