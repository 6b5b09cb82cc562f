/*
 * Lets the user pick one value from a comma-separated list on a single wheel, with the starting
 * position taken from the saved "volume" cookie. Each wheel move reports the current item through
 * Select, so the caller can react live. Ok closes the dialog and reports the final item through
 * Save, while cancel closes it silently. The back key and taps outside the panel close it only
 * when backable or touch allow it.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.wheelview.OnWheelChangedListener;
import com.wheelview.WheelView;

import java.util.List;

import tools.User;

public class VolumeDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;

	/**
	 * touch starts true, but the constructor sets it to false, so outside taps are ignored unless
	 * setTouch(true) is called afterwards.
	 */
	public boolean backable = true;
	boolean touch = true;
	String data="";
	public String s2="";
	public String item = "";
	
	RelativeLayout root;
	LinearLayout content;
	
	User user;
	TextView title,ok,cancel;
	WheelView c1;
	View center;
	
	List<CharSequence> d1;
	int num;

	
	public interface VolumeDialogListener {
		public void Select(String text);
		public void Save(String text);
	}	
	public VolumeDialogListener listener;		
	
    public void setS2(String s2){
    	this.s2 = s2;
    }
    
    public void SetListener(VolumeDialogListener listener){
        this.listener = listener;
    }
    
    public void setTouch(boolean touch){
    	this.touch = touch;
    }		

    public void Vibrate(){
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        long [] pattern = {0,30};
        vibrator.vibrate(pattern,-1);
    }
    
	public VolumeDialog(Context context,String item,String titlevalue, String cancelvalue,String okvalue){
    	super(context,R.style.BgDialog); // dialog style
    	this.context = context;
    	user = new User(context);
    	
		setContentView(R.layout.dialog_volume);
		title = (TextView)findViewById(R.id.title);
		this.item = item;
		c1 = (WheelView)findViewById(R.id.c1);
		ok = (TextView)findViewById(R.id.ok);
		cancel = (TextView)findViewById(R.id.cancel);
		center = (View)findViewById(R.id.center);
		title.setText(user.readHTML(titlevalue));
		// LinkMovementMethod makes links in the title text respond to taps.
		title.setMovementMethod(LinkMovementMethod.getInstance());
		
		if(titlevalue.equals(""))title.setVisibility(View.GONE);
		root = (RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		content = (LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(this);
		cancel.setText(cancelvalue);
		ok.setText(okvalue);
		// An empty cancel label hides both the cancel button and the center view, leaving only ok.
		if(cancelvalue.equals("")){
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);	
		ok.setOnClickListener(this);	
		
 	    c1.setOnWheelChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView view, int oldValue, int newValue) {
				String s1 = c1.getItem(c1.getCurrentIndex()).toString();

				if(listener != null){
					// Fires on every wheel change before ok is pressed, so the listener sees each
					// value as the user scrolls.
					listener.Select(s1);
				}
			}	
		});		
		
		setTouch(false);
	}
	
	public void setData(String data){
		this.data = data;
		c1.setEntries(data.split(","));
		
		String arr = user.getCookie2("volume");
		if(arr==null) arr="";
		// The cookie holds a 1-based position that defaults to 4; subtracting 1 gives the wheel
		// index, so "4" selects index 3. A non-numeric cookie makes parseInt throw.
		if(arr.equals("")) arr="4";
		int a = Integer.parseInt(arr) - 1;
		c1.setCurrentIndex(a);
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
			// Back is always consumed, so it never reaches the default handling, even when
			// backable is false.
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
				// The wheel is read after dismiss(); its view object still holds the selected
				// index.
				int index = c1.getCurrentIndex();
				String s1 = c1.getItem(index).toString();
				if(listener != null){
					listener.Save(s1);
				}
				break;
			// content also uses this listener but matches no case, so taps inside the panel do
			// nothing.
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;	
		}			
	}	
}
