/*
 * Shows the bundled help page from the app's assets in a WebView, with file access enabled for
 * file URLs. The up button closes the screen, and onPause writes AlarmHelper's alarm data back to
 * storage.
 */
package com.evsaren.alarm.enterprise;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

public class HelpActivity extends AppCompatActivity {
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Alarm data is loaded here, before anything else can read it, so the save in onPause has
        // data to write.
        AlarmHelper.loadAlarmsIfEmpty(this);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help_title);
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Loads help.html from the APK assets folder through the android_asset file URL.
        webView.loadUrl("file:///android_asset/help.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, including when the screen is closed from the up button.
        AlarmHelper.saveAlarms(getApplicationContext());
    }
}
