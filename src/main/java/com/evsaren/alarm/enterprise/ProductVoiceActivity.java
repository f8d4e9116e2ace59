/*
 * Shows the voice product list fragment under an action bar with an up arrow that finishes the
 * screen and a title resource id taken from the intent. On opening, it restores purchases and
 * refreshes enabled voices, and on pause it saves alarms.
 */
package com.evsaren.alarm.enterprise;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;
import com.evsaren.alarm.enterprise.fragment.ProductVoiceFragment;

public class ProductVoiceActivity extends AppCompatActivity {

    private ProductVoiceFragment voiceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productvoice);

        AlarmHelper.loadAlarmsIfEmpty(this);

        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            // The extra holds a string resource id passed to setTitle.
            int title = getIntent().getIntExtra("title", 0);
            bar.setTitle(title);
        }

        voiceFragment =ProductVoiceFragment.newInstance(1);
        FrameLayout layout = (FrameLayout)findViewById(R.id.fragmentplace);
        // The fragment is added only when the layout has the fragmentplace container, and not
        // when a recreated screen gets its earlier fragment back.
        if (layout != null && savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentplace, voiceFragment);
            transaction.commit();
        }

        // Purchases are restored before the enabled voices are recomputed.
        PurchaseManager.restorePurchases();
        AlarmHelper.refreshEnabledVoices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Alarms are saved each time the screen pauses.
        AlarmHelper.saveAlarms(getApplicationContext());
    }

}
