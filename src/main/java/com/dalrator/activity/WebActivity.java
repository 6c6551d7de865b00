/*
 * Hosts a single WebView that loads a URL passed in the intent, under a title bar whose left part
 * closes the screen.
 */
package com.dalrator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrator.R;
import com.dalrator.activity.views.TitleBar;

/**
 * Shows the page at INTENT_KEY_URL, titled INTENT_KEY_TITLE. Links open in the same view.
 */
public class WebActivity extends Activity implements View.OnClickListener {
    public static final String INTENT_KEY_URL = "INTENT_KEY_URL";
    public static final String INTENT_KEY_TITLE = "INTENT_KEY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getIntent().getStringExtra(INTENT_KEY_TITLE));
        titleBar.setOnClickListener(this);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With a plain WebViewClient set, the WebView loads clicked links itself instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(INTENT_KEY_URL));
    }

    @Override
    public void onClick(View view) {
        // Only the title bar's left part acts, and it closes the screen.
        if (view.getId() == R.id.title_left_layout) {
            finish();
        }
    }
}
