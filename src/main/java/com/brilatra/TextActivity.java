/*
 * Edits one text value passed in by the caller and returns it. onCreate fills the field and the
 * title from the request parameters id, content and title. The title's submit action sends the
 * edited text and id back as the result, then closes.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.my.MyActivity;

import tools.Title;
import tools.User;

public class TextActivity extends MyActivity{
       
    Title title;
    User user;
    public String id;
	Context context;

    public void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
        setContentView(R.layout.text);
        context=this;
        title=(Title)findViewById(R.id.title);

		title.setMore("提交", more_click);
		user = new User(context);
        // Without an id the field stays empty and id stays null, and that null is what the submit
        // action returns.
        if(user.Request("id")!=null){
        	id=user.Request("id");
        	EditText editText=(EditText)findViewById(R.id.text_content);
        	// For id "qq" the field is centred and takes numbers only.
        	if(user.Request("id").equals("qq")){
        		editText.setGravity(Gravity.CENTER);
        		editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        	}
        	editText.setText(user.Request("content"));
        	title.setText(user.Request("title"));

            // Puts the cursor after the existing text, so typing adds to the end.
            Selection.setSelection(editText.getText(), editText.getText().length());
        }
    }
    private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View viod) {
			EditText editText = (EditText)findViewById(R.id.text_content);
  			String content = editText.getText().toString();		
	        // Reuses the launching intent, so the extras it arrived with go back along with
	        // content and id.
	        Intent Intent = getIntent();  
	  		Intent.putExtra("content", content);        	
	        Intent.putExtra("id", id);
            // Result code 0 is the same value as Activity.RESULT_CANCELED, so a check for
            // RESULT_OK will not match it.
            TextActivity.this.setResult(0, Intent);
            TextActivity.this.finish();
		}
	};	
}
