/*
 * Sets the url extra before Web's onCreate reads it; for example, page "contact" gives
 * doc/help.contact.jsp, and no page gives doc/help.jsp.
 */
package com.brilatra;

import android.os.Bundle;

import tools.App;

/**
 * 帮助页：网页 doc/help.jsp，带 page 时打开对应的 doc/help.<page>.jsp（如 contact 联系客服）。
 */
public class HelpActivity extends Web {

	@Override
	public void onCreate(Bundle b) {
		String page = getIntent().getStringExtra("page");
		getIntent().putExtra("url", App.getServer() + (page == null ? "doc/help.jsp" : "doc/help." + page + ".jsp"));
		super.onCreate(b);
	}
}
