/*
 * Shows the account sign-in page in a WebView. Once a page whose URL contains the account-site
 * prefix finishes loading, it marks the XBL connection as connected and finishes with RESULT_OK.
 * XBLWebClient's page-finished callback drives this. If the user leaves before that, the caller
 * gets RESULT_CANCELED, the platform default.
 */
package com.evrorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorio.android.R;
import com.evrorio.android.model.Console;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.util.LogUtils;

public class XboxLiveLoginActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(XboxLiveLoginActivity.class);
    public static final int REQUEST_CODE = 6655;

    private WebView mWebView;
    private WebSettings mWebSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(Console.XBOX_LIVE);
        setActionBarBackgroundAlpha(255);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.clearCache(true);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new XBLWebClient());
        mWebView.loadUrl("https://account.xbox.com/Messages");
    }

    private void returnResult() {
        // Skips the work once the activity is destroyed, because a page-finished callback can
        // still arrive late.
        if (!isDestroyed()) {
            XBLConnection xblConnection = new XBLConnection(this);
            // The connected flag is stored through XBLConnection before finishing, so screens that
            // read it later see the new state.
            xblConnection.setConnected(true);

            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private class XBLWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // contains is a substring test, so any URL with that prefix anywhere in it counts as a
            // match.
            if(url.contains("https://account.xbox.com/")) {
                returnResult();
            }
        }
    }
}
