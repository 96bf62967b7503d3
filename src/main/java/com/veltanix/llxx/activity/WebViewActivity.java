/*
 * Shows the page named by the "url" intent extra in a WebView, with a back button that closes the
 * screen.
 */
package com.veltanix.llxx.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltanix.llxx.R;

/**
 * 网页界面：显示传入的"url"（常见问题）
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.webView);
        //页面内的链接仍在本界面打开
        webView.setWebViewClient(new WebViewClient());
        // The caller must supply the "url" extra; getStringExtra returns null when it is absent.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
