/*
 * Shows a modal prompt with a title, a text field whose hint comes from the caller, and cancel and
 * ok buttons. Pressing ok passes the typed text to the registered TextDialogListener and then
 * closes the dialog; cancel only closes it.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilatra.R;

import tools.User;

public class TextDialog extends SafeDialog implements View.OnClickListener{
	Context context = null;
	
	User user;
	TextView title,ok,cancel;
	EditText edit;
	
	public interface TextDialogListener {
		public void Select(String value);
	}	
	/**
	 * Must be set through SetListener before ok is pressed, because onClick calls it without a
	 * null check.
	 */
	public TextDialogListener listener;		
	
    public void SetListener(TextDialogListener listener){
        this.listener = listener;
    }	

	public TextDialog(Context context,String titlevalue,String editvalue,String cancelvalue,String okvalue){
    	super(context,R.style.BgDialog); // dialog style
    	this.context = context;
    	setContentView(R.layout.dialog_text);
    	this.context = context;
    	
		user = new User(context);
		title = (TextView)findViewById(R.id.title);
		edit = (EditText)findViewById(R.id.edit);
		title.setText(titlevalue);
		
		ok = (TextView)findViewById(R.id.ok);
		cancel = (TextView)findViewById(R.id.cancel);
		edit.setHint(editvalue);
		cancel.setText(cancelvalue);
		ok.setText(okvalue);

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
	}
	
	public void setEdit(String content){
		edit.setText(content);
		// Moves the cursor to the end of the prefilled text; content must not be null because its
		// length is read.
		edit.setSelection(content.length());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the field and buttons
		// stay reachable.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	};	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel:
			 dismiss();
			 break;
		case R.id.ok:
			listener.Select(edit.getText().toString());
			dismiss();
			break;	
		}			
	}	
}
