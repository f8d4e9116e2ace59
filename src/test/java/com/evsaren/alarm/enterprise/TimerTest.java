/*
 * Robolectric tests of the timer screen: the setting page with minute and second pickers, the
 * countdown page, and the steps that move between them. openTimer starts the app, clicks the timer
 * button and builds TimerActivity from the Intent that MainActivity started. It returns the
 * controller so that tests can recreate, pause or deliver a new Intent. The current page is the
 * fragment in timer_container. Its remaining time is read by reflection from a field named
 * "remaining", and its state is read from TimerCountdownFragment. timerAlarm finds the
 * TimerReceiver broadcast among all scheduled alarms and fails if there is more than one.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.fragment.TimerCountdownFragment;
import com.evsaren.alarm.enterprise.fragment.TimerSettingFragment;
import com.evsaren.alarm.enterprise.receiver.TimerReceiver;
import com.evsaren.alarm.enterprise.view.TimerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimerTest extends AppTest {

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled timer broadcast, or null. */
    static ShadowAlarmManager.ScheduledAlarm timerAlarm() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only alarms aimed at TimerReceiver count, so an alarm clock broadcast scheduled at
            // the same time is ignored.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TimerReceiver.class.getName())) {
                assertNull("one timer broadcast at most", found);
                found = alarm;
            }
        }
        return found;
    }

    static Object page(TimerActivity timer) {
        return timer.getSupportFragmentManager().findFragmentById(R.id.timer_container);
    }

    static long remaining(TimerActivity timer) {
        // The value is in milliseconds, as the comparisons with 195000 show.
        return ReflectionHelpers.getField(page(timer), "remaining");
    }

    static int state(TimerActivity timer) {
        return ((TimerCountdownFragment) page(timer)).state;
    }

    static ActivityController<TimerActivity> openTimer() {
        MainActivity main = startApp();
        main.findViewById(R.id.button_timer).performClick();
        // The Intent is taken from MainActivity's started activities and given to a new
        // controller. TimerActivity therefore sees the same extras as in the app.
        ActivityController<TimerActivity> controller = Robolectric.buildActivity(TimerActivity.class, nextStarted(main)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static void start(TimerActivity timer) {
        timer.getSupportActionBar().getCustomView().findViewById(R.id.timer_startbutton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingPageStartsTheCountdownAndSchedulesTheTimer() {
        TimerActivity timer = openTimer().get();
        assertTrue(page(timer) instanceof TimerSettingFragment);
        NumberPicker minutes = (NumberPicker) timer.findViewById(R.id.minute_picker);
        NumberPicker seconds = (NumberPicker) timer.findViewById(R.id.second_picker);
        // The pickers open at 3 minutes and 0 seconds.
        assertEquals(3, minutes.getValue());
        assertEquals(0, seconds.getValue());
        assertEquals("Good morning", ((Button) timer.findViewById(R.id.timer_voice_btn)).getText().toString());

        // The second picker steps by 5 seconds, so value 3 is 15 s. With the default 3 minutes
        // that makes (3·60 + 15)·1000 = 195000 ms.
        seconds.setValue(3); // 15 seconds
        long before = System.currentTimeMillis();
        start(timer);
        assertEquals(195000L, AlarmHelper.getTimerDuration());
        assertTrue(page(timer) instanceof TimerCountdownFragment);
        ShadowAlarmManager.ScheduledAlarm scheduled = timerAlarm();
        assertEquals(TimerReceiver.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time is taken from the clock when start runs. It must land within 2 s of the
        // moment sampled just before, plus the duration.
        assertTrue(Math.abs(scheduled.triggerAtTime - (before + 195000L)) < 2000);

        settle(300);
        long left = remaining(timer);
        // After settle(300) the countdown has begun, so the remaining time is below the full
        // 195000 ms. It is also more than 190000 ms, which leaves room for a slow clock without
        // accepting a jump.
        assertTrue(left < 195000L && left > 190000L);
    }

    @Test
    public void pauseRestartAndCancel() {
        TimerActivity timer = openTimer().get();
        start(timer);
        settle(100);
        Button pause = (Button) timer.findViewById(R.id.pause_btn);
        // getCreatedFromResId identifies the drawable each button's background was loaded from.
        assertEquals(R.drawable.draw_button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.draw_button_cancel, shadowOf(timer.findViewById(R.id.stop_btn).getBackground()).getCreatedFromResId());
        pause.performClick();
        // Pausing cancels the scheduled broadcast, so no alarm fires while the timer is held.
        assertNull(timerAlarm());
        settle(50); // a tick already on its way still lands
        long paused = remaining(timer);
        settle(300);
        // While paused, the remaining time stays frozen no matter how much time passes.
        assertEquals(paused, remaining(timer));

        pause.performClick(); // restart
        // Restarting schedules the broadcast again for the time still left.
        assertNotNull(timerAlarm());
        settle(300);
        assertTrue(remaining(timer) < paused);

        timer.findViewById(R.id.stop_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel returns to the setting page and leaves no timer broadcast behind.
        assertTrue(page(timer) instanceof TimerSettingFragment);
        assertNull(timerAlarm());
    }

    @Test
    public void finishedTimerLeavesOnlyCancel() {
        ActivityController<TimerActivity> controller = openTimer();
        TimerActivity timer = controller.get();
        ((NumberPicker) timer.findViewById(R.id.minute_picker)).setValue(0);
        ((NumberPicker) timer.findViewById(R.id.second_picker)).setValue(1);
        start(timer);
        settle(5300);
        assertEquals(0L, remaining(timer));
        controller.recreate(); // turned before the end is announced
        timer = controller.get();

        // The countdown reaching zero does not remove the broadcast. The test delivers it itself
        // by calling onReceive.
        Intent broadcast = shadowOf(timerAlarm().operation).getSavedIntent();
        new TimerReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast);
        // getNextStartedActivity takes the Intent off Robolectric's queue. It must carry timer = 1
        // for the activity to treat it as the end of the timer.
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, wake.getIntExtra("timer", -1));
        // The Intent goes to the recreated activity through onNewIntent, as it would to an
        // activity already on screen.
        controller.newIntent(wake);
        ShadowLooper.idleMainLooper();
        assertEquals(3, state(timer)); // finished
        // A finished timer cannot be paused. Only cancel still works, and it returns to the
        // setting page.
        assertFalse(timer.findViewById(R.id.pause_btn).isEnabled());
        timer.findViewById(R.id.stop_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page(timer) instanceof TimerSettingFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anHourAndMoreKeepsItsMinutesInAHalfHourZone() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata's offset is 5 hours 30 minutes. A duration shown through the default zone's
        // clock fields would therefore be off by half an hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TimerActivity timer = openTimer().get();
            ((NumberPicker) timer.findViewById(R.id.minute_picker)).setValue(75);
            ((NumberPicker) timer.findViewById(R.id.second_picker)).setValue(6); // 30 seconds
            start(timer);
            // 75 minutes and picker value 6 (30 s) give (75·60 + 30)·1000 = 4530000 ms.
            assertEquals((75 * 60 + 30) * 1000L, AlarmHelper.getTimerDuration());
            settle(300);
            timer.findViewById(R.id.pause_btn).performClick();
            settle(50);

            TimerView view = (TimerView) timer.findViewById(R.id.timerview);
            List<Integer> drawn = MainScreenTest.drawnColours(view, view.getRectToDisplay());
            // The first two digits drawn must be 7 and 5, so 75 minutes stays 75 minutes. The
            // digit images are told apart by their colours.
            assertEquals(Arrays.asList(MainScreenTest.colour(R.drawable.number_7), MainScreenTest.colour(R.drawable.number_5)), drawn.subList(0, 2));

            timer.findViewById(R.id.stop_btn).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(75, ((NumberPicker) timer.findViewById(R.id.minute_picker)).getValue());
            // After cancel, the pickers return to the values the timer was started with.
            assertEquals(6, ((NumberPicker) timer.findViewById(R.id.second_picker)).getValue());
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            // Otherwise later tests would run in Kolkata time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void voiceAndIllustrationChoicesShowOnTheSettingPage() {
        ActivityController<TimerActivity> controller = openTimer();
        TimerActivity timer = controller.get();
        timer.findViewById(R.id.timer_voice_btn).performClick();
        VoiceActivity voices = next(timer, VoiceActivity.class);
        // The voice list is opened with VMODE 2, and in that mode it has four rows where the alarm
        // editor's list has five.
        assertEquals(2, voices.getIntent().getIntExtra("VMODE", -1));
        RecyclerView rows = (RecyclerView) shownPage((ViewPager) voices.findViewById(R.id.voicepager));
        assertEquals(4, rows.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();

        timer.findViewById(R.id.timer_illust_btn).performClick();
        IllustActivity illust = next(timer, IllustActivity.class);
        ((GridView) illust.findViewById(R.id.gridView)).performItemClick(null, 4, 4);

        // A pause and resume makes the setting page show the choices made in the two picker
        // activities.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("A new month", ((Button) timer.findViewById(R.id.timer_voice_btn)).getText().toString());
        ImageButton picture = (ImageButton) timer.findViewById(R.id.timer_illust_btn);
        assertEquals(R.drawable.illust_5_s, MainScreenTest.drawableRes(picture));
    }
}
