/*
 * Tests the calendar features against device calendars held by CalendarProvider, registered for
 * the calendar authority before each test. It covers choosing the event and holiday calendars in
 * settings, the WeekView day view, the event editor that writes events and their alarms, and the
 * main screen's month grid. Helpers add calendars and events through the content resolver and open
 * screens with the extras the app uses. They also draw WeekView into an offscreen bitmap so it
 * lays out and loads its events before a tap.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.AlarmSchedule;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.calendar.CalendarProvider;

public class CalendarTest extends AppTest {

    @Before
    public void deviceCalendars() {
        // Registered before every test, so content resolver calls for CalendarContract URIs reach
        // CalendarProvider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    static void grantCalendar() {
        // Grants both read and write, which the selection screen and the editor check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    static long addCalendar(String name, String owner, String type) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "user@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, type);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, owner);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF00FF00);
        // The new row's id is the last segment of the URI that insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    static long addEvent(long calendar, String title, Calendar start, int minutes, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // 60000L keeps the product long; as an int it would overflow past 35,791 minutes.
        values.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + minutes * 60000L);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_COLOR, 0xFF0000FF);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    static Cursor event(long id) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}, CalendarContract.Events._ID + " = ?",
                new String[]{String.valueOf(id)}, null);
        // Returns null when no event has the id, which is how the tests check that an event was
        // deleted.
        return cursor.moveToFirst() ? cursor : null;
    }

    static void chooseEventCalendar(long id) {
        // apply updates the in-memory preferences at once, so screens opened afterwards read the
        // chosen id.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("EventCalendarId", id).apply();
    }

    /** Grants calendar access and adds a "Work" Google calendar, chosen for events. */
    static long eventCalendar() {
        grantCalendar();
        long calendar = addCalendar("Work", "user@example.com", "com.google");
        chooseEventCalendar(calendar);
        return calendar;
    }

    static Calendar day(int hour) {
        Calendar day = Calendar.getInstance();
        // Three days ahead, so events and alarms made here lie in the future; the fields below the
        // hour are zeroed so comparisons are exact.
        day.add(Calendar.DATE, 3);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static CalendarSelectActivity openSelection(int row) {
        SettingActivity settings = SettingsTest.openSettings(startApp());
        // Each call starts a new MainActivity. In settings, row 6 opens the event calendar choice
        // and row 5 the holiday calendar choice, as the preference each one stores shows below.
        SettingsTest.clickRow((ListView) settings.findViewById(R.id.listView), row);
        return next(settings, CalendarSelectActivity.class);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void selectionExplainsAMissingPermissionOrCalendar() {
        CalendarSelectActivity select = openSelection(5);
        ListView list = (ListView) select.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Without calendar permission the list has two rows, and row 1 explains what is missing.
        assertEquals("Allow Alarm Enterprise to read your calendars to choose one here.", text(SettingsTest.row(list, 1)));

        grantCalendar(); // while the screen asks
        // The permission is granted first, then the screen's own request code is answered, as the
        // system would do after the user allows it.
        select.onRequestPermissionsResult(shadowOf(select).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // With access but no calendar added, the explanation changes.
        assertEquals("No Google calendar was found on this device.", text(SettingsTest.row(list, 1)));
        list = (ListView) openSelection(6).findViewById(R.id.listView);
        // Row 0 of the event list is the choice to show no events.
        assertEquals("Show no events", text(SettingsTest.row(list, 0)));
        assertEquals("No Google calendar was found on this device.", text(SettingsTest.row(list, 1)));
    }

    @Test
    public void selectionStoresThePickedGoogleCalendar() {
        grantCalendar();
        addCalendar("Phone", "phone", "local");
        long work = addCalendar("Work", "user@example.com", "com.google");
        long holidays = addCalendar("Holidays", "en.holiday@group.v.calendar.google.com", "com.google");
        CalendarSelectActivity select = openSelection(6);
        ListView list = (ListView) select.findViewById(R.id.listView);
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 is the Work calendar; clicking it stores its id as the event calendar.
        assertEquals("Work", text(SettingsTest.row(list, 1)));
        SettingsTest.clickRow(list, 1);
        assertEquals(work, PreferenceManager.getDefaultSharedPreferences(select).getLong("EventCalendarId", -1));

        select = openSelection(5);
        list = (ListView) select.findViewById(R.id.listView);
        SettingsTest.clickRow(list, 2);
        // In the holiday list, row 2 is picked, and its id is stored under HolidayCalendarId.
        assertEquals(holidays, PreferenceManager.getDefaultSharedPreferences(select).getLong("HolidayCalendarId", -1));
    }

    /** WeekView lays out and asks for its events on its first draw. */
    static void draw(View view) {
        // The bitmap has the view's own size and the drawing is thrown away.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void tapWeekView(WeekView view, float x, float y) {
        draw(view);
        // A down and an up at the same point 50 ms apart make a tap; idling one second of looper
        // time runs whatever the tap posted, even with a delay.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static DayViewActivity openDay(Calendar day) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayViewActivity.class);
        // The day goes in as DATE, 0-based MONTH and YEAR extras, the keys DayViewActivity reads.
        intent.putExtra("DATE", day.get(Calendar.DATE));
        intent.putExtra("MONTH", day.get(Calendar.MONTH));
        intent.putExtra("YEAR", day.get(Calendar.YEAR));
        DayViewActivity activity = Robolectric.buildActivity(DayViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void dayViewShowsTheDaysEventsAndOpensTheEditor() {
        long calendar = eventCalendar();
        // A 24-hour all-day trip starts at midnight of day(0), and a one-hour dentist appointment
        // at 10:00 on the same day.
        long trip = addEvent(calendar, "Trip", day(0), 24 * 60, true);
        addEvent(calendar, "Dentist", day(10), 60, false);
        startApp();

        DayViewActivity dayView = openDay(day(0));
        WeekView week = (WeekView) dayView.findViewById(R.id.weekView);
        tapWeekView(week, week.getWidth() * 0.3f, week.getHeight() * 0.6f); // the all-day event shares the day with another
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the all-day label, which shows the tap hit the trip.
        assertEquals("終日", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ScheduleActivity editor = next(dayView, ScheduleActivity.class);
        // Confirming opens the editor for the trip, passing its event id as ID.
        assertEquals(trip, editor.getIntent().getLongExtra("ID", -1));
        assertEquals("Trip", ((EditText) editor.findViewById(R.id.title)).getText().toString());

        Calendar empty = day(0);
        empty.add(Calendar.DATE, 1);
        DayViewActivity emptyDay = openDay(empty);
        week = (WeekView) emptyDay.findViewById(R.id.weekView);
        // The next day holds no event, so the tap falls on an empty slot and starts the editor in
        // create mode.
        tapWeekView(week, week.getWidth() * 0.7f, week.getHeight() * 0.6f);
        Intent create = nextStarted(emptyDay);
        assertEquals(ScheduleActivity.class.getName(), create.getComponent().getClassName());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(create.getLongExtra("MILITIME", -1));
        assertEquals(empty.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
        // MILITIME falls on the tapped day and HOUR matches its hour, so the two extras agree.
        assertEquals(picked.get(Calendar.HOUR_OF_DAY), create.getIntExtra("HOUR", -1));
    }

    /** The events that WeekView loaded, by name. */
    static Map<String, WeekViewEvent> loaded(WeekView view) {
        draw(view);
        Map<String, WeekViewEvent> events = new HashMap<>();
        // mEventRects and originalEvent are WeekView's own fields; events that share a name
        // overwrite each other in the map.
        for (Object rect : ReflectionHelpers.<List<?>>getField(view, "mEventRects")) {
            WeekViewEvent event = ReflectionHelpers.getField(rect, "originalEvent");
            events.put(event.getName(), event);
        }
        return events;
    }

    @Test
    public void dayViewLoadsTheShownMonthAndEventsEndingAfterItAndStartsAllDayEventsAtMidnight() {
        long calendar = eventCalendar();
        Calendar party = Calendar.getInstance();
        party.set(2026, Calendar.DECEMBER, 31, 18, 0, 0);
        // The party runs 18:00 to 20:00 on the day openDay shows. The all-day event lasts 24 hours
        // from that day, so it must be loaded even though it ends after the month.
        addEvent(calendar, "Year-end party", party, 120, false);
        Calendar closed = (Calendar) party.clone();
        closed.set(Calendar.HOUR_OF_DAY, 15); // made in the afternoon, ends in January
        addEvent(calendar, "Office closed", closed, 24 * 60, true);
        startApp();

        Map<String, WeekViewEvent> byName = loaded((WeekView) openDay(party).findViewById(R.id.weekView));
        assertTrue(byName.containsKey("Year-end party")); // WeekView's months count from 1
        Calendar start = byName.get("Office closed").getStartTime();
        assertEquals(31, start.get(Calendar.DATE));
        // The all-day event is moved to midnight of its day and keeps a full 24 hours, 86,400,000
        // ms.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(24 * 3600000L, byName.get("Office closed").getEndTime().getTimeInMillis() - start.getTimeInMillis());
    }

    @Test
    public void plusButtonNeedsAnEventCalendar() {
        startApp();
        DayViewActivity dayView = openDay(day(0));
        WeekView week = (WeekView) dayView.findViewById(R.id.weekView);
        draw(week);
        // With no event calendar chosen, the plus button shows an error dialog and starts nothing.
        dayView.findViewById(R.id.fab).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Choose an event calendar in the settings first.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextStarted(dayView));

        // Choosing a calendar is enough; the same day view then starts the editor.
        chooseEventCalendar(addCalendar("Work", "user@example.com", "com.google"));
        dayView.findViewById(R.id.fab).performClick();
        assertEquals(ScheduleActivity.class.getName(), nextStarted(dayView).getComponent().getClassName());
    }

    static ScheduleActivity openEditor(Intent intent) {
        startApp();
        ScheduleActivity editor = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    static void confirm(Activity activity, int menuItem) {
        // Clicks the menu item, then the positive button of the dialog it opens, and runs what
        // that posted.
        shadowOf(activity).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newEventIsWrittenWithAnAlarmBeforeItsStart() {
        long calendar = eventCalendar();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
        intent.putExtra("MILITIME", day(0).getTimeInMillis());
        intent.putExtra("HOUR", 10);
        ScheduleActivity editor = openEditor(intent);
        // HOUR 10 sets the start, and the end defaults to 30 minutes later.
        assertEquals("10:00", ((TextView) editor.findViewById(R.id.start_time)).getText().toString());
        assertEquals("10:30", ((TextView) editor.findViewById(R.id.end_time)).getText().toString());
        ((EditText) editor.findViewById(R.id.title)).setText("Dentist");
        ((CheckBox) editor.findViewById(R.id.notificationenable)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.notification_label)).setSelection(1); // 5 minutes before
        // Lets the spinner's selection callback, which the framework posts, run before saving.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        editor.onColorSelected(true, 0xFFFF0000);

        confirm(editor, R.id.addButton);
        assertTrue(editor.isFinishing());
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.EVENT_COLOR,
                        CalendarContract.Events.EVENT_TIMEZONE},
                CalendarContract.Events.TITLE + " = ?", new String[]{"Dentist"}, null);
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(0);
        // Start times are compared in whole minutes, by dividing by 60000.
        assertEquals(day(10).getTimeInMillis() / 60000, cursor.getLong(1) / 60000);
        assertEquals(0xFFFF0000, cursor.getInt(2));
        assertEquals(java.util.TimeZone.getDefault().getID(), cursor.getString(3));
        AlarmSchedule alarm = AlarmHelper.findAlarmById(id);
        // The alarm is stored under the event id and rings 5 minutes before 10:00, matching the
        // spinner entry.
        assertEquals(day(10).getTimeInMillis() / 60000 - 5, alarm.time.getTime() / 60000);
        assertTrue(alarm.enabled);
        // The saved UserData JSON holds the event id as schedule_id, so the alarm is stored
        // together with its event.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(editor).getString("UserData", "").contains("\"schedule_id\":" + id));
        assertNotNull(RingTest.scheduled());
    }

    @Test
    public void existingEventLoadsSavesEditsAndDeletesWithItsAlarm() {
        long calendar = eventCalendar();
        long id = addEvent(calendar, "Dentist", day(10), 60, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
        intent.putExtra("ID", id);
        ScheduleActivity editor = openEditor(intent);
        assertEquals("Dentist", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        editor.findViewById(R.id.end_time).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 0); // before the start
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An 8:00 end before the 10:00 start is not kept; the field reads 11:00.
        assertEquals("11:00", ((TextView) editor.findViewById(R.id.end_time)).getText().toString());
        editor.findViewById(R.id.start_date).performClick();
        Calendar later = day(10);
        later.add(Calendar.DATE, 7); // past the end
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Moving the start date a week past the end pulls the end date along to the same day.
        assertEquals(((TextView) editor.findViewById(R.id.start_date)).getText().toString(), ((TextView) editor.findViewById(R.id.end_date)).getText().toString());
        ((EditText) editor.findViewById(R.id.title)).setText("Doctor");
        ((CheckBox) editor.findViewById(R.id.notificationenable)).setChecked(true);
        confirm(editor, R.id.addButton);
        assertEquals("Doctor", event(id).getString(0));
        assertNotNull(AlarmHelper.findAlarmById(id));

        // Deleting from a fresh editor on the same intent removes both the calendar row and the
        // alarm with that id.
        editor = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        confirm(editor, R.id.deleteButton);
        assertNull(event(id));
        assertNull(AlarmHelper.findAlarmById(id));
    }

    @Test
    public void savingNeedsAnEventCalendarAndWriteAccess() {
        grantCalendar();
        ScheduleActivity editor = openEditor(new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class));
        // Access is granted but no event calendar was chosen, so saving stops with an error and
        // the editor stays open.
        confirm(editor, R.id.addButton);
        assertEquals("Choose an event calendar in the settings first.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(editor.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        editor = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // An editor opened without extras asks for write access at once when it is missing.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is answered with a denial, which brings up the message checked below.
        editor.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Without calendar access events cannot be saved.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void monthGridShowsHolidaysAndEventsAndFindsTheHolidayCalendar() {
        grantCalendar();
        long holidays = addCalendar("Holidays", "en.holiday@group.v.calendar.google.com", "com.google");
        long work = addCalendar("Work", "user@example.com", "com.google");
        chooseEventCalendar(work);
        Calendar holiday = Calendar.getInstance();
        holiday.set(Calendar.DAY_OF_MONTH, 1);
        holiday.set(Calendar.HOUR_OF_DAY, 0);
        holiday.set(Calendar.MINUTE, 0);
        holiday.set(Calendar.SECOND, 0);
        holiday.set(Calendar.MILLISECOND, 0); // all-day events start at midnight sharp
        // The holiday falls on the 1st of the current month, the month the grid shows.
        addEvent(holidays, "Founding Day", holiday, 24 * 60, true);
        Calendar meeting = Calendar.getInstance();
        meeting.set(Calendar.DAY_OF_MONTH, 2);
        meeting.set(Calendar.HOUR_OF_DAY, 9);
        addEvent(work, "Meeting", meeting, 60, false);

        MainActivity main = startApp();
        // Starting the app is enough to store the holiday calendar id, with no choice made in
        // settings.
        assertEquals(holidays, PreferenceManager.getDefaultSharedPreferences(main).getLong("HolidayCalendarId", -1));
        main.onWindowFocusChanged(true);
        // After the swipe to page 2, the floating container holds the month grid read below.
        MainScreenTest.swipeTo(main, 2);
        View month = ((android.view.ViewGroup) main.findViewById(R.id.floatingContainer).findViewById(R.id.gridView)).getChildAt(0);
        Map<?, ?> titles = ReflectionHelpers.getField(month, "holidays");
        // holidays maps day of month to title, so day 1 reads Founding Day; events holds only the
        // meeting from the Work calendar.
        assertEquals("Founding Day", titles.get(1));
        List<?> events = ReflectionHelpers.getField(month, "events");
        assertEquals(1, events.size());
    }
}
