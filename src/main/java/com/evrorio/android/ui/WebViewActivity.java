/*
 * Shows a web page in a WebView, taking the URL and the action-bar title from the EXTRA_URL and
 * EXTRA_TITLE extras. A missing or empty URL finishes the activity at once with
 * RESULT_INVALID_URL, so a caller that started it with REQUEST_CODE can tell that case apart. A
 * missing title becomes an empty title.
 */
package com.evrorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorio.android.R;
import com.evrorio.android.util.LogUtils;

public class WebViewActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(WebViewActivity.class);
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final int RESULT_INVALID_URL = -122;
    public static final int REQUEST_CODE = 17;

    private WebView mWebView;
    private WebSettings mWebSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().hasExtra(EXTRA_TITLE) ? getIntent().getStringExtra(EXTRA_TITLE) : "";
        String url = getIntent().hasExtra(EXTRA_URL) ? getIntent().getStringExtra(EXTRA_URL) : "";

        // Without a URL the result is set and no content view is created.
        if (url.isEmpty()) {
            setResult(RESULT_INVALID_URL, new Intent());
            finish();
        } else {
            setContentView(R.layout.activity_webview);

            setDisplayHomeAsUpEnabled(true);
            setActionBarTitle(title);
            setActionBarBackgroundAlpha(255);

            mWebView = (WebView) findViewById(R.id.webview);
            // The cache is cleared before loading, so the page is fetched again rather than served
            // from earlier cached content.
            mWebView.clearCache(true);
            mWebSettings = mWebView.getSettings();
            // JavaScript is turned on for the loaded page.
            mWebSettings.setJavaScriptEnabled(true);
            mWebView.loadUrl(url);
        }
    }
}
