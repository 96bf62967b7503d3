/*
 * Shows one local HTML page chosen by the path extra: "1" loads service1.html and "2" loads
 * privacy1.html from the app's assets.
 */
package com.veltanix.changxingjiapei.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {
    public static final String EXTRA_PATH = "path";

    private String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // The path extra must be present, since equals is called on it; any other value leaves
        // name empty.
        if(getIntent().getStringExtra(EXTRA_PATH).equals("1")) {
            name = "service1.html";
        }else if(getIntent().getStringExtra(EXTRA_PATH).equals("2")) {
            name = "privacy1.html";
        }

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:android_asset/" + name);
    }

    /**
     * The back view closes the screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
