// Stand-in for the Alipay demo's H5 pay page (com.alipay.H5PayDemoActivity, outside code that no
// registry serves): shows the page given in the "url" extra in a WebView.
package com.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class H5PayDemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getExtras().getString("url"));
    }
}
