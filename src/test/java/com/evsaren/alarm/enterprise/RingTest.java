/*
 * Follows an alarm from scheduling to the ring screen and what happens after it. ring() enables an
 * alarm, saves the alarms, takes the broadcast intent that was scheduled with AlarmManager and
 * delivers it to AlarmReceiver; the receiver launches MainActivity, which in turn starts
 * RingActivity. AlarmHelper's static state is shared, so options set before ring() (selected
 * alarm, vibration, volume, snooze option) apply to the alarm that rings. The tests then check the
 * ring screen, stopping, snoozing, the back key's snooze list, rescheduling after a reboot and
 * alarms tied to a calendar event.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.AlarmSchedule;
import com.evsaren.alarm.enterprise.receiver.AlarmClearedReceiver;
import com.evsaren.alarm.enterprise.receiver.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

public class RingTest extends AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager.ScheduledAlarm scheduled() {
        settle(300);
        // Peeking leaves the alarm in the queue, so repeated calls see the same next alarm until
        // it is replaced or cancelled.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Enables the alarm, lets the app schedule it, then delivers the scheduled broadcast. */
    static RingActivity ring(MainActivity main, int index) {
        AlarmHelper.setAlarmEnabled(true, index);
        AlarmHelper.saveAlarms(main);
        // The intent saved inside the scheduled PendingIntent is delivered by hand instead of
        // waiting for its trigger time.
        Intent broadcast = shadowOf(scheduled().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app(), broadcast);
        Intent launch = shadowOf(app()).getNextStartedActivity();
        // The receiver starts MainActivity and not the ring screen directly; building that
        // activity and idling lets it start RingActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity woken = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return next(woken, RingActivity.class);
    }

    @Test
    public void scheduledBroadcastOpensTheRingScreen() {
        MainActivity main = startApp();
        AlarmHelper.selectAlarm(1);
        AlarmHelper.setAlarmVibration(true);
        AlarmHelper.setAlarmCustomVolume(true);
        AlarmHelper.setAlarmVolume(0.5f);
        RingActivity ring = ring(main, 1);

        assertEquals(1, AlarmHelper.getRingingAlarmIndex());
        int illust = MainScreenTest.drawableRes((ImageView) ring.findViewById(R.id.imageView));
        // Alarm 1 is expected to ring with its illustration illust_1, and its index is recorded as
        // the ringing alarm.
        assertEquals(R.drawable.illust_1, illust);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(AlarmHelper.formatCurrentDate(ring), ((TextView) ring.findViewById(R.id.textView)).getText().toString());
        assertTrue(shadowOf((Vibrator) ring.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        AudioManager audio = (AudioManager) ring.getSystemService(Context.AUDIO_SERVICE);
        // A custom volume of 0.5 sets the alarm stream to half its maximum, rounded up; a maximum
        // of 7 gives ceil(3.5) = 4.
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** Playbacks begun so far: each stops at the placeholder clip's decryption and logs it. */
    static int playbacks() {
        settle(300);
        int count = 0;
        // Each ERROR entry under the AppManager tag counts as one playback.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppManager")) {
            if (item.type == Log.ERROR) count++;
        }
        return count;
    }

    @Test
    public void stopTurnsOffAOneTimeAlarmAndSchedulesTheNext() {
        MainActivity main = startApp();
        RingActivity ring = ring(main, 2); // alarm 3 has no weekday
        // Alarm 0 is enabled so that stopping has another alarm to schedule next.
        AlarmHelper.setAlarmEnabled(true, 0);
        int played = playbacks();
        // A completed voice queues a replay a second later, so stop must cancel it; after idling
        // two seconds the playback count must not have grown.
        ring.onCompletion(new MediaPlayer()); // the voice ends; it is to play again in a second
        ring.findViewById(R.id.button).performClick();
        assertTrue(ring.isFinishing());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(played, playbacks());
        // The one-time alarm 2 is switched off, the next broadcast carries index 0, and vibration
        // has ended.
        assertFalse(AlarmHelper.isAlarmEnabled(2));
        assertTrue(AlarmHelper.isAlarmEnabled(0));
        assertEquals(0, shadowOf(scheduled().operation).getSavedIntent().getIntExtra("alarm_index", -1));
        assertFalse(shadowOf((Vibrator) ring.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void snoozeRingsAgainThatManyMinutesLater() {
        MainActivity main = startApp();
        RingActivity ring = ring(main, 1);
        ring.findViewById(R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The snooze list has six fixed choices, and item 1 is ten minutes.
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        assertEquals("10 minutes", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        assertTrue(ring.isFinishing());

        AlarmSchedule alarm = AlarmHelper.getAlarm(1);
        // Snoozing counts one repeat at a ten-minute interval, and the new broadcast's time must
        // equal nextTriggerTime.
        assertEquals(1, (int) alarm.repeatCount);
        assertEquals(10, (int) alarm.repeatInterval);
        ShadowAlarmManager.ScheduledAlarm next = scheduled();
        Calendar expected = alarm.nextTriggerTime();
        // Dividing by 1000 compares whole seconds, ignoring any milliseconds between the two
        // times.
        assertEquals(expected.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
        assertEquals(1, shadowOf(next.operation).getSavedIntent().getIntExtra("alarm_index", -1));
    }

    @Test
    public void backShowsTheSnoozeListOfAnAlarmWithItsOwnDefault() {
        MainActivity main = startApp();
        AlarmHelper.selectAlarm(1);
        AlarmHelper.setSnoozeOption(3); // 15 minutes
        RingActivity ring = ring(main, 1);
        assertTrue(ring.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Giving the alarm its own snooze option appends a seventh entry at index 6 naming that
        // default.
        assertEquals(7, dialog.getListView().getAdapter().getCount());
        assertEquals("Default (15 minutes)", dialog.getListView().getAdapter().getItem(6).toString());
    }

    @Test
    public void bootClearsSnoozeAndKeepsAOneTimeAlarmThatNeverRang() {
        AlarmActivity editor = SettingsTest.openAlarm1();
        android.widget.ListView list = (android.widget.ListView) editor.findViewById(R.id.listView);
        // Row 2 holds the weekday toggles; clicking those for Monday to Friday sets which days the
        // alarm skips.
        for (int week : new int[]{R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5}) {
            SettingsTest.row(list, 2).findViewById(week).performClick(); // Monday to Friday leave
        }
        SettingsTest.clickRow(list, 1);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming 7:30 in the time picker from row 1 turns alarm 0 on.
        time.updateTime(7, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AlarmHelper.isAlarmEnabled(0));
        // A repeat count of 2 records a snooze in progress that the boot must clear.
        AlarmHelper.getAlarm(0).repeatCount = 2;
        AlarmHelper.saveAlarms(editor);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(scheduled().operation);
        settle(1500); // the start's grid placement lands before the restart

        freshProcess(); // the device restarts
        // The boot broadcast must keep the alarm enabled, reset its repeat count to 0 and schedule
        // it again.
        new AlarmClearedReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AlarmHelper.isAlarmEnabled(0));
        assertEquals(0, (int) AlarmHelper.getAlarm(0).repeatCount);
        ShadowAlarmManager.ScheduledAlarm next = scheduled();
        assertEquals(0, shadowOf(next.operation).getSavedIntent().getIntExtra("alarm_index", -1));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        // The trigger is compared as minutes since midnight: 7 * 60 + 30 = 450.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void calendarAlarmShowsItsEvent() {
        // The calendar content provider is registered under CalendarContract's authority, so the
        // app can read the event that is added.
        org.robolectric.Robolectric.setupContentProvider(standin.calendar.CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
        long calendar = CalendarTest.eventCalendar();
        long id = CalendarTest.addEvent(calendar, "Dentist", CalendarTest.day(10), 60, false);
        MainActivity main = startApp();
        AlarmSchedule alarm = new AlarmSchedule();
        // The alarm is linked to the event through scheduleId, and updateAlarm gives the index
        // that ring() then uses.
        alarm.scheduleId = id;
        alarm.time = CalendarTest.day(10).getTime();
        alarm.voiceList.add("1");
        alarm.illustList.add("1");
        int index = AlarmHelper.updateAlarm(alarm);
        RingActivity ring = ring(main, index);

        // Ringing shows a toast that begins with the event title followed by a newline, and posts
        // notification 0 with that title.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Dentist\n"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) ring.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Dentist", notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }
}
