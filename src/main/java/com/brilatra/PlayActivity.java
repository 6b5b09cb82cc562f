/*
 * Plays a voice clip by passing the "url" request value and 100 to the MyVoice view's init once
 * the layout is set.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;

import com.list.MyScrollView;
import com.my.MyActivity;
import com.almefen.MyVoice;

import tools.User;

public class PlayActivity extends MyActivity {
	Context context;
	MyVoice c_voice;
	User user;
	MyScrollView scrollview;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		context = this;
		user = new User(this);
		
		
		// The view comes from the play layout, so setContentView must run first; the url is passed
		// on as received.
		c_voice = (MyVoice) findViewById(R.id.c_voice);
		String url = user.Request("url");
		c_voice.init(url,100);
		
	}
	
	
}
