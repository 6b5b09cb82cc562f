package com.brilatra;

import android.content.Context;

/**
 * 我邀请的人（share/info.jsp 的 {uid, head, nick, time}），行与 InviteAdapter 相同，点击进对方主页。
 */
public class InviteUserAdapter extends InviteAdapter {

	/**
	 * Adds nothing to InviteAdapter. The fragment chooses the data.
	 */
	public InviteUserAdapter(Context c) {
		super(c);
	}
}
