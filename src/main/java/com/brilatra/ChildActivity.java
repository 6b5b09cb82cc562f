/*
 * Lets the user turn a youth mode on with a four-digit code and turn it off again by re-entering
 * that code. onCreate reads the "child" cookie through User and shows either the open panel or the
 * close panel. Both buttons go through onClick and reveal the code panel. Focus moves forward
 * through four code boxes via MyTextWatcher and back on delete via MyKeyListener. Filling the
 * fourth box calls code(), which uses the header text as its step state: set, confirm, or
 * enter-to-close.
 */
package com.brilatra;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.my.MyActivity;

import tools.Alert;
import tools.MyToast;
import tools.User;

public class ChildActivity extends MyActivity {

	
	int version_code = 0;
	String version_name = "";

	String code = "";
	String child = "";
	/**
	 * First entry of a new code, kept from the set step until the confirm step so code() can
	 * compare the second entry against it.
	 */
	String code1 = "";
	String code2 = "";
	
	Button button;	
	
	View c_code;
	View c_open;
	View c_close;
	View title;

	TextView c_code_text;
	TextView c_code_text2;

	EditText c_code_1;
	EditText c_code_2;
	EditText c_code_3;
	EditText c_code_4;

	InputMethodManager mInputManager;	
	User user;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.child);
		
		user = new User(context);
		
		mInputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
		
		c_code = findViewById(R.id.c_code);
		c_open = findViewById(R.id.c_open);
		c_close = findViewById(R.id.c_close);
		button = (Button) findViewById(R.id.button);
		title = findViewById(R.id.title);

		c_code_text = (TextView) findViewById(R.id.c_code_text);
		c_code_text2 = (TextView) findViewById(R.id.c_code_text2);

		c_code_1 = (EditText) findViewById(R.id.c_code_1);
		c_code_2 = (EditText) findViewById(R.id.c_code_2);
		c_code_3 = (EditText) findViewById(R.id.c_code_3);
		c_code_4 = (EditText) findViewById(R.id.c_code_4);

		// Each box gets a watcher bound to itself, so afterTextChanged can tell which box changed
		// and which box takes focus next.
		c_code_1.addTextChangedListener(new MyTextWatcher(c_code_1));
		c_code_2.addTextChangedListener(new MyTextWatcher(c_code_2));
		c_code_3.addTextChangedListener(new MyTextWatcher(c_code_3));
		c_code_4.addTextChangedListener(new MyTextWatcher(c_code_4));

		c_code_1.setOnKeyListener(new MyKeyListener());
		c_code_2.setOnKeyListener(new MyKeyListener());
		c_code_3.setOnKeyListener(new MyKeyListener());
		c_code_4.setOnKeyListener(new MyKeyListener());

		// A missing, "null" or empty cookie all mean the mode is off; any other stored value, such
		// as "yes", shows the close panel.
		child = user.getCookie("child");
		if (child == null)
			child = "no";
		if (child.equals("null"))
			child = "no";
		if (child.equals(""))
			child = "no";

		if (child.equals("no"))
			initOpen();
		else
			initClose();

	}

	public void initOpen() {
		c_open.setVisibility(View.VISIBLE);
		c_code.setVisibility(View.GONE);
		c_close.setVisibility(View.GONE);
	}

	/**
	 * Leaves the header text as it is, so the step code() runs next depends on what the header
	 * already shows.
	 */
	public void initCode() {
		c_open.setVisibility(View.GONE);
		c_code.setVisibility(View.VISIBLE);
		c_close.setVisibility(View.GONE);
		
		Focus(c_code_1);
		showSoftInput();
	}

	public void initClose() {
		title.setVisibility(View.INVISIBLE);
		c_open.setVisibility(View.GONE);
		c_code.setVisibility(View.GONE);
		c_close.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the enter-password wording into the header; code() looks for that wording to send the
	 * next full entry to Close2 instead of the set and confirm steps.
	 */
	public void Close() {

		Focus(c_code_1);

		c_open.setVisibility(View.GONE);
		c_code.setVisibility(View.VISIBLE);
		c_close.setVisibility(View.GONE);

		c_code_text.setText("请输入密码");
		c_code_text2.setText("关闭青少年模式，需要输入密码");

		Focus(c_code_1);
		showSoftInput();
	}

	/**
	 * Joins the boxes in order (1, 2, 3, 4 gives "1234") and compares the result with the stored
	 * child_code. On a match it clears the child cookie, ends this screen and opens MainActivity.
	 */
	public void Close2() {
		String key = "";
		key = c_code_1.getText().toString() + c_code_2.getText().toString()
				+ c_code_3.getText().toString() + c_code_4.getText().toString();

		String key2 = user.getCookie2("child_code");

		// an empty stored code lets the mode be closed without checking
		if (key2.equals("") == false) {
			if (!key2.equals(key)) {
				Alert.show(context, "密码不正确");
				return;
			}
		}

		user.setCookie("child", null);
		MyToast.show2(context, "青少年模式已关闭");

		finish();


		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);

		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);




		hideSoftInput();

	}
	
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btn_open:
			initCode();
			break;

		case R.id.btn_close:
			Close();
			break;
		}	
	}

	// the header text decides the step: entering to close, setting, or confirming
	public void code() {

		// This local hides the title view field and holds only the header's text.
		String title = c_code_text.getText().toString();
		String key = "";
		key = c_code_1.getText().toString() + c_code_2.getText().toString()
				+ c_code_3.getText().toString() + c_code_4.getText().toString();

		// Checked first so the close flow never reaches the set and confirm logic below.
		if (title.indexOf("输入") != -1) {
			Close2();
			return;
		}

		// Set step: keeps the entry in code1, switches the header to the confirm wording and
		// empties the boxes for the second entry.
		if (title.indexOf("确认") == -1) {
			c_code_text.setText("确认密码");
			code1 = key;
			c_code_1.setText("");
			c_code_2.setText("");
			c_code_3.setText("");
			c_code_4.setText("");
			Focus(c_code_1);

		} else {
			code2 = key;

			// Entering 1234 and then 1234 turns the mode on. Entering 1234 and then 1243 shows an
			// alert and puts the set wording back in the header, so the next full entry starts
			// over at the set step.
			if (code1.equals(key)) {
				MyToast.show2(context, "青少年模式已开启");
				user.setCookie("child", "yes");
				user.setCookie("child_code", key);

				c_code_1.setText("");
				c_code_2.setText("");
				c_code_3.setText("");
				c_code_4.setText("");
				initClose();

				hideSoftInput();

				CloseAll();
			} else {
				Alert.show(context, "两次密码输入不一致，请重新设置密码");
				c_code_text.setText("设置密码");

				c_code_1.setText("");
				c_code_2.setText("");
				c_code_3.setText("");
				c_code_4.setText("");
				Focus(c_code_1);
			}
		}
	}

	/**
	 * Finishes the main tabs, main and settings screens through their static references; a null
	 * reference means that screen is not open and is skipped.
	 */
	public void CloseAll() {

		if (com.brilatra.MainTabs.MainTabs_2 != null)
			com.brilatra.MainTabs.MainTabs_2.finish();

		if (com.brilatra.MainActivity.MainActivity != null)
			com.brilatra.MainActivity.MainActivity.finish();
		
		if (com.brilatra.SettingsActivity.SettingsActivity_2 != null)
			com.brilatra.SettingsActivity.SettingsActivity_2.finish();

	}

	/**
	 * Makes only obj focusable, so a tap cannot land in another box. It then gives obj focus,
	 * keeps the keyboard visible and empties obj. Emptying fires obj's watcher with empty text,
	 * which does nothing, so focus does not cascade further.
	 */
	public void Focus(EditText obj) {
		c_code_1.setFocusable(false);
		c_code_2.setFocusable(false);
		c_code_3.setFocusable(false);
		c_code_4.setFocusable(false);

		obj.setFocusable(true);
		obj.setFocusableInTouchMode(true);
		obj.requestFocus();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		obj.setText("");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
		
	public void hideSoftInput() {
		mInputManager.hideSoftInputFromWindow(c_code_1.getWindowToken(), 0);
	}

	public void showSoftInput() {

		// The input method only shows for a focused view, so focus is requested before the
		// keyboard is asked for.
		c_code_1.requestFocus();
		
		mInputManager.showSoftInput(c_code_1, 0);
	}

	private class MyTextWatcher implements TextWatcher {
		private TextView view;

		/**
		 * Rejects any view that is not a TextView, because afterTextChanged needs the view's id.
		 */
		public MyTextWatcher(View view) {
			if (!(view instanceof TextView))
				throw new ClassCastException("view must be an instance Of TextView");
			else
				this.view = (TextView) view;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A non-empty box passes focus to the next one; Focus also empties that next box, so
			// its old digit is dropped.
			switch (view.getId()) {

			case R.id.c_code_1:
				if (c_code_1.getText().toString().equals("") == false)
					Focus(c_code_2);
				break;

			case R.id.c_code_2:
				if (c_code_2.getText().toString().equals("") == false)
					Focus(c_code_3);
				break;

			case R.id.c_code_3:
				if (c_code_3.getText().toString().equals("") == false)
					Focus(c_code_4);
				break;

			case R.id.c_code_4:
				// The last box starts code(). When code() empties the boxes, the watchers fire
				// with empty text and take no step.
				if (c_code_4.getText().toString().equals("") == false)
					code();
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	public class MyKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key-down of delete is handled, and it is consumed by returning true; other
			// keys fall through to normal handling.
			if (keyCode == KeyEvent.KEYCODE_DEL
					&& event.getAction() == KeyEvent.ACTION_DOWN) {

				switch (v.getId()) {
				case R.id.c_code_2:
					Focus(c_code_1);

					break;
				case R.id.c_code_3:
					Focus(c_code_2);
					break;

				// On the last box, delete empties it in place if it has a digit, or steps back to
				// the third box if it is already empty.
				case R.id.c_code_4:
					if (c_code_4.getText().toString().equals("")) {
						Focus(c_code_3);
					} else {
						Focus(c_code_4);
					}
					break;
				}

				return true;
			} else {
				return false;
			}
		}
	}



}
