/*
 * Puts the toolbar in place as the action bar with an up arrow and loads one fixed local page into
 * the WebView. The intent supplies only the title, so every caller sees the same page.
 */
package com.vellenia.ledcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vellenia.ledcontrol.R;

/**
 * Shows the privacy policy shipped in the app's assets, under the title given in the "title" extra.
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Package-visible so other classes in this package can use the same address.
     */
    static final String PRIVACY_URL = "file:///android_asset/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // getStringExtra returns null when the caller sent no "title" extra.
            supportActionBar.setTitle(getIntent().getStringExtra("title"));
        }
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(PRIVACY_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // As in the help page, the up arrow finishes the activity so the user returns to the
        // calling screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
