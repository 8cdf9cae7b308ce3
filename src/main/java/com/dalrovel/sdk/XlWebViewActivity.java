/*
 * Inflates the x_webview layout and sets up its WebView with JavaScript and DOM storage. It makes
 * the x_back view behave like the system back key and loads whatever getPageUrl returns, so a
 * subclass picks its page by overriding that one method. onDestroy frees the WebView and clears
 * the field, which onBackPressed checks before using it.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one page of the account server ("weburl") in a WebView, with a back control that steps
 * back through the page's history and then closes the screen.
 */
public class XlWebViewActivity extends Activity {
    final String TAG = "XlWebViewActivity";
    View mView;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps the screen on for as long as this page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mView = getLayoutInflater().inflate(XlUtil.GetResourseIdByName(getPackageName(), "layout", "x_webview"), null);
        setContentView(mView);
        mWebView = (WebView) mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_webview"));
        InitWebView(mWebView);
        mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_back")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        XlUtil.configRequestedOrientation(this);

        String url = getPageUrl();
        Log.i(TAG, "load " + url);
        // A null or empty URL leaves the WebView blank instead of loading anything.
        if (url != null && !url.isEmpty()) {
            mWebView.loadUrl(url);
        }
    }

    /** The page this screen shows. */
    protected String getPageUrl() {
        return getIntent().getStringExtra("weburl");
    }

    @SuppressLint("SetJavaScriptEnabled")
    void InitWebView(WebView web) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app. Each followed link therefore adds to the history that onBackPressed
        // walks.
        web.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onBackPressed() {
        // For example, after following two links, two back presses return to the first page and a
        // third closes the screen.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
