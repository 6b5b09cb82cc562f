/*
 * Offers up to three linked wheel pickers whose behavior depends on the item mode. In "job" and
 * "address" mode the data is grouped, and the first wheel's choice fills the second. In "date"
 * mode the second wheel gets months and the third gets the right number of days. setNum hides
 * unused wheels, setData fills the first wheel, and the change listeners on c1 and c2 cascade into
 * showData2 and showData3. Ok closes the dialog and reports the text of all three wheels.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.wheelview.OnWheelChangedListener;
import com.wheelview.WheelView;

import java.util.Calendar;
import java.util.List;

import tools.User;

public class WheelDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;

	public boolean backable = true;
	boolean touch = true;
	String data="";
	public String s2="";
	public String item = "";
	
	RelativeLayout root;
	LinearLayout content;
	
	User user;
	TextView title,ok,cancel;
	WheelView c1,c2,c3;
	View center;
	
	List<CharSequence> d1,d2,d3;
	/**
	 * Defaults to 0, which keeps showData3 from building days until setNum(3) is called.
	 */
	int num;

	
	public interface WheelDialogListener {
		public void Select(String value1,String value2,String value3);
	}	
	public WheelDialogListener listener;		
	
    public void setS2(String s2){
    	this.s2 = s2;
    }
    
    public void SetListener(WheelDialogListener listener){
        this.listener = listener;
    }
    
    public void setTouch(boolean touch){
    	this.touch = touch;
    }		
	
	public WheelDialog(Context context,String item,String titlevalue, String cancelvalue,String okvalue){
    	super(context,R.style.BgDialog); // dialog style
    	this.context = context;
    	user = new User(context);
    	
		setContentView(R.layout.dialog_wheel);
		title = (TextView)findViewById(R.id.title);
		this.item = item;
		c1 = (WheelView)findViewById(R.id.c1);
		c2 = (WheelView)findViewById(R.id.c2);
		c3 = (WheelView)findViewById(R.id.c3);
		ok = (TextView)findViewById(R.id.ok);
		cancel = (TextView)findViewById(R.id.cancel);
		center = (View)findViewById(R.id.center);
		title.setText(user.readHTML(titlevalue));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		
		if(titlevalue.equals(""))title.setVisibility(View.GONE);
		root = (RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		content = (LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(this);
		cancel.setText(cancelvalue);
		ok.setText(okvalue);
		if(cancelvalue.equals("")){
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);	
		ok.setOnClickListener(this);	
		
 	    // Changing c1 refills c2 but not c3, so c3 keeps its old entries until c2 itself changes.
 	    c1.setOnWheelChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView view, int oldValue, int newValue) {
				showData2(newValue);
			}	
		});
		
	    c2.setOnWheelChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView view, int oldValue, int newValue) {
				showData3(newValue);
			}	
		});		
		
		// Outside taps are ignored unless setTouch(true) is called after construction.
		setTouch(false);
	}
	
	public void setNum(int num){
		this.num = num;
		// Hidden wheels are still read on ok, so their current items reach the listener too.
		if(num==1){c2.setVisibility(View.GONE);c3.setVisibility(View.GONE);}
		if(num==2){c3.setVisibility(View.GONE);}
	}
	
	public void setData(String data){
		this.data = data;
		if(item.equals("job") || item.equals("address")){
			String dd = "0";
			// Groups are separated by "|", and the first comma field of each group is its label.
			// For "A,x,y|B,z" the loop builds "0,A,B", and removing "0," leaves "A,B".
			String[] v1 = data.split("\\|");
			for(int i=0;i<v1.length;i++){
				String s1 = v1[i].split(",")[0];
				dd = dd + "," + s1;
			}
			dd = dd.replaceAll("0,", "");
			c1.setEntries(dd.split(","));
		}
		else{
			c1.setEntries(data.split(","));
		}
	}
	
	public void showData2(int index){
		if(item.equals("job") || item.equals("address")){
			String s1 = c1.getItem(index).toString();
			// Strips the label and its comma from the chosen group, so index 0 of "A,x,y|B,z"
			// yields the entries x and y.
			String s2 = data.split("\\|")[index].replaceAll(s1+",",""); //{大陆|美国,澳大利亚}
			c2.setEntries(s2.split(","));
		}
		if(item.equals("date")){
			// Date mode ignores the index and always offers the same twelve month labels.
			c2.setEntries("1月,2月,3月,4月,5月,6月,7月,8月,9月,10月,11月,12月".split(","));
		}
	}
	
	public void showData3(int index){
		if(num<3) return;
		if(item.equals("date")){
			// Year and month labels carry a suffix character after the number, which is removed
			// before parsing; any other extra text makes valueOf throw.
			String year = c1.getItem(c1.getCurrentIndex()).toString().replaceAll("年", ""); //2012年
			String month = c2.getItem(c2.getCurrentIndex()).toString().replaceAll("月", "");
			int a = Integer.valueOf(year);
			int b = Integer.valueOf(month);

			Calendar rightNow = Calendar.getInstance();
			// Day 1 exists in every month, so changing the year and month cannot roll the date
			// into a following month.
			rightNow.set(Calendar.DAY_OF_MONTH, 1);
			rightNow.set(Calendar.YEAR, a);
			rightNow.set(Calendar.MONTH, b-1);
			// Example: year 2012 and month 2 set MONTH to 1, giving 29 days and labels 1 through
			// 29, each with the day suffix.
			int maxDays = rightNow.getActualMaximum(Calendar.DAY_OF_MONTH);

			String days="1日";
			for(int i=2;i<=maxDays;i++){
				days+=","+i+"日";
			}
			c3.setEntries(days.split(","));
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	};
	
	public void setBackAble(boolean bool){
		backable = bool;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(backable){
				dismiss();
			}
			// Back is always consumed, even when backable is false.
			return true;
		}
		return super.onKeyDown(keyCode, event);	
	}		
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel:
				dismiss();
				break;
			case R.id.ok:
				dismiss();
				// All three wheels are read even when setNum hid some, so c2 and c3 must hold
				// entries before ok is pressed.
				int index1 = c1.getCurrentIndex();
				int index2 = c2.getCurrentIndex();
				int index3 = c3.getCurrentIndex();
				String s1 = c1.getItem(index1).toString();
				String s2 = c2.getItem(index2).toString();
				String s3 = c3.getItem(index3).toString();
				if(listener != null){
					listener.Select(s1,s2,s3);
				}
				break;
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;	
		}			
	}	
}
