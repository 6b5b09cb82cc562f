// Stand-in for the one-click phone sign-in SDK (com.netease.nis.quicklogin), which no registry serves.
// A sign-in service is not rebuilt: here no carrier grants a token, so onePass always reports an
// error and the app takes its own sign-in path.
package com.netease.nis.quicklogin;

import com.netease.nis.quicklogin.helper.UnifyUiConfig;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

public class QuickLogin {
    private static QuickLogin instance;
    private UnifyUiConfig config;

    public static synchronized QuickLogin getInstance() {
        if (instance == null) {
            instance = new QuickLogin();
        }
        return instance;
    }

    public void setUnifyUiConfig(UnifyUiConfig config) {
        this.config = config;
    }

    public void onePass(QuickLoginTokenListener listener) {
        listener.onGetTokenError(null, "{\"code\":-1,\"msg\":\"no carrier sign-in on this device\"}");
    }

    public void quitActivity() {
        config = null;
    }
}
