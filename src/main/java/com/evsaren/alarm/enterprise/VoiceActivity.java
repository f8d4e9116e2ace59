/*
 * Shows voice choices in two swipeable tabs. The first tab is AlarmVoiceFragment or
 * VoiceListFragment, depending on the "VMODE" extra, and the second is the product voice list.
 * onCreate reads the mode, builds all three fragments and the pager adapter, and takes the toolbar
 * title from the "title" extra. It then binds the tabs to the pager and calls
 * PurchaseManager.restorePurchases and AlarmHelper.refreshEnabledVoices. refresh() reloads the
 * product list for callers outside the activity, and alarms are rescheduled every time the screen
 * pauses.
 */
package com.evsaren.alarm.enterprise;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;
import com.evsaren.alarm.enterprise.fragment.AlarmVoiceFragment;
import com.evsaren.alarm.enterprise.fragment.ProductVoiceFragment;
import com.evsaren.alarm.enterprise.fragment.VoiceListFragment;

public class VoiceActivity extends AppCompatActivity {

    private AlarmVoiceFragment normalVoiceFragment;
    private VoiceListFragment customVoiceFragment;
    private ProductVoiceFragment productVoiceFragment;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private VoiceActivity.VoicePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * 1 puts AlarmVoiceFragment in the first tab; any other value puts VoiceListFragment there.
     */
    private int mode = 1;

    private class VoicePagerAdapter extends FragmentPagerAdapter {
        public VoicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 depends on mode and position 1 is always the product list. This adapter's getCount()
         * returns 2, matching these two cases, so the null return is reached only for other
         * positions.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return mode == 1 ? normalVoiceFragment : customVoiceFragment;
                case 1:
                    return productVoiceFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled tab_normal_voice in both modes, including when it shows the
            // custom voice list.
            switch (position) {
                case 1:
                    return getResources().getString(R.string.tab_product_voice);
                default:
                    return getResources().getString(R.string.tab_normal_voice);
            }
        }
    }

    public void refresh() {
        // Null until onCreate has run.
        if (productVoiceFragment != null)
            productVoiceFragment.refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);

        AlarmHelper.loadAlarmsIfEmpty(this);

        // mode must be read before the adapter exists, because its getItem() reads mode.
        mode = getIntent().getIntExtra("VMODE", 1);
        normalVoiceFragment = AlarmVoiceFragment.newInstance();
        customVoiceFragment = VoiceListFragment.newInstance();
        productVoiceFragment = ProductVoiceFragment.newInstance(1);
        pagerAdapter = new VoiceActivity.VoicePagerAdapter(getSupportFragmentManager());

        toolbar = (Toolbar) findViewById(R.id.voice_toolbar);
        toolbar.setTitle(getIntent().getIntExtra("title", 0));
        setSupportActionBar(toolbar);

        // Not null here, because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.voicepager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.voicetabs);
        // Builds one tab per pager page, labelled by the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        PurchaseManager.restorePurchases();
        AlarmHelper.refreshEnabledVoices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when the user navigates up or back, so alarms are
        // rescheduled after any voice changes made on this screen.
        AlarmHelper.scheduleAlarms(getApplicationContext());
    }
}
