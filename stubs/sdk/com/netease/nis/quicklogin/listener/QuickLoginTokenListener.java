// Stand-in for the one-click phone sign-in SDK's token callback (com.netease.nis.quicklogin).
package com.netease.nis.quicklogin.listener;

public abstract class QuickLoginTokenListener {
    public abstract void onGetTokenSuccess(String token, String code);

    public abstract void onGetTokenError(String token, String code);
}
