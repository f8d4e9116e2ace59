/*
 * Tests the alarm and purchase rules without screens: next trigger times with weekdays and
 * snoozes, and which enabled alarm goes to AlarmManager. It also covers weekday labels, removal
 * bounds, loading saved alarms from preferences, which voices taps may play, the snooze list's
 * default entry and which content counts as bought. Helpers build times relative to today and
 * weekday lists. scheduledIndex reads the alarm held by Robolectric's AlarmManager shadow.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.AlarmSchedule;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmRulesTest extends AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void load() {
        AlarmHelper.initialize(app());
    }

    static Date at(int hour, int minute) {
        // Only hour and minute are set, so seconds and milliseconds keep the current values.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTime();
    }

    static Calendar todayAt(int hour, int minute, int addDays) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        // Seconds are zeroed and the day moves by addDays; for example, addDays 7 gives the same
        // weekday next week.
        day.set(Calendar.SECOND, 0);
        day.add(Calendar.DATE, addDays);
        return day;
    }

    static void assertSameMinute(Calendar expected, Calendar actual) {
        // Date.toString prints to the second, so the compare ignores milliseconds but needs
        // nextTriggerTime to have zero seconds, as todayAt does.
        assertEquals(expected.getTime().toString(), actual.getTime().toString());
    }

    static List<Boolean> days(Integer... selected) {
        // Seven entries, with index 0 as Sunday to match DAY_OF_WEEK - 1 below; a day named twice
        // is simply set twice.
        List<Boolean> week = new ArrayList<>(Arrays.asList(false, false, false, false, false, false, false));
        for (int day : selected) week.set(day, true);
        return week;
    }

    @Test
    public void nextTriggerOfOneTimeAndWeeklyAlarmsWithAndWithoutSnooze() {
        AlarmSchedule alarm = new AlarmSchedule();
        alarm.time = at(0, 0); // passed today: tomorrow
        assertSameMinute(todayAt(0, 0, 1), alarm.nextTriggerTime());
        alarm.time = at(23, 59); // still ahead today
        assertSameMinute(todayAt(23, 59, 0), alarm.nextTriggerTime());

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        alarm.weekSelection = days(today);
        alarm.time = at(0, 0);
        // Only today is selected and 0:00 has passed, so the next trigger is the same weekday next
        // week, 7 days on.
        assertSameMinute(todayAt(0, 0, 7), alarm.nextTriggerTime());
        alarm.weekSelection = days(today, (today + 2) % 7);
        // Adding the day after tomorrow makes that the first selected day ahead, 2 days on.
        assertSameMinute(todayAt(0, 0, 2), alarm.nextTriggerTime());

        alarm.weekSelection = days();
        alarm.time = at(0, 0);
        alarm.repeatCount = 2;
        alarm.snoozeDuration = 15;
        // With no weekdays, the alarm is at 0:00 tomorrow, and 2 snoozes of 15 minutes give 0:30.
        assertSameMinute(todayAt(0, 30, 1), alarm.nextTriggerTime());
        alarm.repeatInterval = 5; // a snooze picked on the ring screen wins over the default
        // The same count with the 5 minute interval gives 0:00 + 2 × 5 = 0:10.
        assertSameMinute(todayAt(0, 10, 1), alarm.nextTriggerTime());
    }

    static int scheduledIndex() {
        AlarmHelper.scheduleAlarms(app());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // A trigger time of Long.MAX_VALUE is read as nothing scheduled and gives -1. Otherwise
        // the index comes from the alarm_index extra of the intent saved in the alarm's
        // PendingIntent.
        return alarm.triggerAtTime == Long.MAX_VALUE ? -1 : shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_index", -1);
    }

    @Test
    public void theNearestEnabledAlarmIsScheduledAndNamed() {
        load();
        // The fresh defaults are all disabled, so nothing is scheduled.
        assertEquals(-1, scheduledIndex());

        for (int i = 0; i < 3; i++) {
            AlarmHelper.getAlarm(i).weekSelection = days(0, 1, 2, 3, 4, 5, 6);
            AlarmHelper.getAlarm(i).time = at(23, 59);
            AlarmHelper.setAlarmEnabled(true, i);
        }
        AlarmHelper.getAlarm(2).time = at(23, 58);
        // All three ring every day at 23:59 except alarm 2 at 23:58, which is the nearest.
        assertEquals(2, scheduledIndex());
        AlarmHelper.getAlarm(2).time = at(23, 59);
        assertEquals(0, scheduledIndex()); // a tie goes to the first
        AlarmHelper.setAlarmEnabled(false, 0);
        assertEquals(1, scheduledIndex());
        // The next-alarm text ends with 23:59 in the device's time format, from alarm 1, now the
        // first enabled alarm.
        assertTrue(AlarmHelper.getNextAlarmText(app()).endsWith(
                android.text.format.DateFormat.getTimeFormat(app()).format(todayAt(23, 59, 0).getTime())));

        AlarmHelper.getAlarm(1).repeatCount = 1;
        // A pending snooze count switches the text to the snooze wording.
        assertTrue(AlarmHelper.getNextAlarmText(app()).startsWith("Next snooze: "));
    }

    @Test
    public void weekdayLabels() {
        load();
        AlarmHelper.getAlarm(0).weekSelection = days(0, 1, 2, 3, 4, 5, 6);
        assertEquals("(Every day)", AlarmHelper.formatAlarmWeekdays(0, app()));
        AlarmHelper.getAlarm(0).weekSelection = days(3);
        assertEquals("(Wednesday)", AlarmHelper.formatAlarmWeekdays(0, app()));
        assertEquals("(Once)", AlarmHelper.formatAlarmWeekdays(2, app()));
    }

    @Test
    public void removeAlarmKeepsTheThreeAlarmsAndStaysInBounds() {
        load();
        AlarmSchedule extra = new AlarmSchedule();
        extra.scheduleId = 7L;
        extra.time = at(9, 0);
        extra.voiceList.add("1");
        extra.illustList.add("1");
        int index = AlarmHelper.updateAlarm(extra);
        // The three default alarms hold indexes 0 to 2, so the new schedule is added at 3.
        assertEquals(3, index);
        AlarmHelper.removeAlarm(2);
        // Removing a default index, and an index past the end, both leave the extra alarm at index
        // 3.
        AlarmHelper.removeAlarm(4);
        assertSame(extra, AlarmHelper.getAlarm(3));
        AlarmHelper.removeAlarm(3);
        assertNull(AlarmHelper.findAlarmById(7L));
        // After the removal, the current alarm is alarm 0.
        assertSame(AlarmHelper.getAlarm(0), AlarmHelper.getCurrentAlarm());
    }

    @Test
    public void loadAlarmsMakesTheDefaultsAndDropsPassedCalendarAlarms() throws Exception {
        // Master data is loaded before alarms; with no saved UserData, the three defaults are
        // created.
        AlarmHelper.loadMasterData(app());
        AlarmHelper.loadAlarms(app());
        for (int i = 0; i < 3; i++) {
            assertFalse(AlarmHelper.isAlarmEnabled(i));
            assertEquals("08:00", AlarmHelper.formatAlarmTime(i));
            assertEquals(Arrays.asList("1"), AlarmHelper.getAlarm(i).voiceList);
            assertEquals(Arrays.asList("1"), AlarmHelper.getAlarm(i).illustList);
        }

        AlarmSchedule plain = AlarmHelper.getAlarm(0);
        plain.isAllRandomVoice = true;
        plain.snoozeDuration = 10;
        plain.volume = 0.25f;
        AlarmSchedule event = new AlarmSchedule();
        event.scheduleId = 12L;
        event.time = at(7, 30);
        JSONArray saved = new JSONArray().put(plain.toJson()).put(event.toJson());
        // commit writes synchronously, so the next loadAlarms reads this JSON object with its
        // alarms array under UserData.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("UserData", new JSONObject().put("alarms", saved).toString()).commit();

        AlarmHelper.loadAlarms(app());
        AlarmSchedule loaded = AlarmHelper.getAlarm(0);
        // The round trip through JSON keeps every field that toJson writes, here including the
        // all-random flag, snooze length and volume.
        assertEquals(plain.toJson().toString(), loaded.toJson().toString());
        assertTrue(loaded.isAllRandomVoice);
        assertNull(AlarmHelper.findAlarmById(12L)); // saved as a time of day, its date has passed
    }

    @Test
    public void tapVoicesComeFromPurchasedClipsOnly() {
        load();
        PurchaseManager.init(Robolectric.buildActivity(MainActivity.class).get());
        Set<String> picked = new HashSet<>();
        // Picks are random, so 300 rounds of both the clock voice and the calendar voice for 12
        // make it very likely that each allowed clip shows up.
        for (int i = 0; i < 300; i++) {
            picked.add(app().getResources().getResourceEntryName(AlarmHelper.getClockVoiceResourceId(app())));
            picked.add(app().getResources().getResourceEntryName(AlarmHelper.getCalendarVoiceResourceId(app(), 12)));
        }
        assertTrue(picked.toString(), picked.contains("voice_1"));
        // With all purchases revoked by freshProcess, voice_5 to voice_7 must never come up.
        assertFalse(picked.toString(), picked.contains("voice_5") || picked.contains("voice_6") || picked.contains("voice_7"));
    }

    @Test
    public void theSnoozeListsDefaultEntryKeepsTheAlarmsOwnInterval() {
        load();
        AlarmHelper.setRingingAlarmIndex(0); // weekly alarm with a 15 minute default
        AlarmHelper.getRingingAlarm().snoozeDuration = 15;
        AlarmHelper.getRingingAlarm().repeatInterval = 10; // picked in an earlier round
        AlarmHelper.countUpSnoozeWithSelection(6, app()); // the default entry
        // Choosing the default entry clears the picked interval back to 0, so the alarm's own 15
        // minute snoozeDuration applies again.
        assertEquals(0, (int) AlarmHelper.getRingingAlarm().repeatInterval);
        assertEquals(0, (int) AlarmHelper.getRingingAlarm().repeatCount); // counted by incrementSnooze instead
    }

    @Test
    public void contentWithoutAnIdIsFreeAndUnknownContentIsNot() {
        load();
        // The purchase is granted before PurchaseManager.init runs.
        BillingClient.grantPurchase("voice_pack_2");
        PurchaseManager.init(Robolectric.buildActivity(MainActivity.class).get());
        // An absent content id counts as purchased, while an id with no matching content does not.
        assertTrue(PurchaseManager.isContentPurchased(null));
        assertTrue(PurchaseManager.isContentPurchased(""));
        assertFalse(PurchaseManager.isContentPurchased("content_9"));
    }
}
