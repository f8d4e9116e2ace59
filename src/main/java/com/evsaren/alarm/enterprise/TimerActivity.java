/*
 * Runs a timer screen whose single container swaps between a setting fragment and a countdown
 * fragment. onCreate creates both fragments. When the activity is recreated, the FragmentManager's
 * restored fragment takes the place of the matching field and nothing new is added; otherwise the
 * "timer" extra decides which fragment goes in first. showTimer and showSetting swap fragments,
 * and showTimer also loads AlarmHelper's timer duration and starts the countdown. A "timer" extra
 * that arrives through onNewIntent, or is present when the screen resumes, makes the attached
 * countdown fragment handle the timer finishing.
 */
package com.evsaren.alarm.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.fragment.TimerCountdownFragment;
import com.evsaren.alarm.enterprise.fragment.TimerSettingFragment;

public class TimerActivity extends AppCompatActivity {
    TimerSettingFragment settingFragment;
    TimerCountdownFragment timerFragment;

    public void showTimer() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.timer_container, timerFragment);
        transaction.commit();
        timerFragment.setRemaining(AlarmHelper.getTimerDuration());
        timerFragment.startCountdown(getApplicationContext());
    }

    public void refreshTimer() {
        // When the setting page is in the container, the countdown fragment is not added and
        // nothing happens.
        if (timerFragment.isAdded()) {
            timerFragment.onTimerFinished();
        }
    }

    public void showSetting() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.timer_container, settingFragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        settingFragment = new TimerSettingFragment();
        timerFragment = new TimerCountdownFragment();

        // A recreated screen gets its earlier page back; the field for that page points at it.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.timer_container);
        if (restored instanceof TimerSettingFragment) settingFragment = (TimerSettingFragment) restored;
        if (restored instanceof TimerCountdownFragment) timerFragment = (TimerCountdownFragment) restored;
        if (restored != null) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // -1 is the default for a missing extra; any other value opens the countdown page instead
        // of the setting page.
        transaction.add(R.id.timer_container, getIntent().getIntExtra("timer", -1) != -1 ? timerFragment : settingFragment);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getIntExtra("timer", -1) != -1) {
            refreshTimer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts exactly like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (getIntent().getIntExtra("timer", -1) != -1 && timerFragment.isAdded()) {
            refreshTimer();
            // The extra is removed only after it has been handled, so a later resume does not
            // finish the timer again. While the countdown fragment is absent, the extra stays for
            // the next resume.
            getIntent().removeExtra("timer");
        }
    }

}
