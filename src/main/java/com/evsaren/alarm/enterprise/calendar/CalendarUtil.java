/*
 * Reads and writes Android calendar provider data: it lists Google-account calendars, loads events
 * by id or by month, maps start days to titles, and saves or deletes events. CalendarEvent holds
 * both calendar rows from getCalendars and event rows. The calendarId taken from a calendar row is
 * what the event queries, saveEvent and deleteEvent select on. Read paths check READ_CALENDAR
 * through hasCalendarPermission. All of them except getEvent also request it when it is missing
 * and return an empty result, so callers must call again after the grant. saveEvent and
 * deleteEvent check WRITE_CALENDAR themselves and return PackageManager.PERMISSION_DENIED (-1)
 * when it is denied.
 */
package com.evsaren.alarm.enterprise.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.alamkanak.weekview.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarUtil {

    /**
     * WeekViewEvent subtype that also carries a text label, empty by default, and an all-day flag
     * that starts false; only those two fields have setters here.
     */
    public static class Label extends WeekViewEvent {

        public Label() {
            super();
        }

        private String label = "";

        public void setLabel(String label) {
            this.label = label;
        }

        private boolean visible = false;

        private int priority = -1;

        private boolean pinned = false;

        private boolean allDay = false;

        public void setAllDay(boolean allDay) {
            this.allDay = allDay;
        }

        public boolean isAllDay() {
            return allDay;
        }
    }

    /**
     * Mutable record used for both calendar rows and event rows; which fields mean something
     * depends on where it was filled, for example getCalendars sets calendarId, the names and
     * color but leaves eventId at -1.
     */
    public static class CalendarEvent {
        public CalendarEvent() {
            calendarId = 0;
            // -1 marks an event that is not yet in the provider: saveEvent inserts when eventId is
            // 0 or less and updates only when it is positive, and deleteEvent removes nothing for
            // such ids.
            eventId = -1;
            accountName = "";
            displayName = "";
            ownerAccount = "";
            color = -1;
            // Both times start at the instant of construction; the readers below overwrite them
            // with setTimeInMillis, which keeps the Calendar object and its default time zone.
            startTime = Calendar.getInstance();
            endTime = Calendar.getInstance();
            allDay = false;
            title = "";
            description = "";
        }

        public long calendarId;
        public long eventId;
        public String accountName;
        public String displayName;
        public String ownerAccount;
        public Integer color;
        public Calendar startTime;
        public Calendar endTime;
        public boolean allDay;
        public String title;
        public String description;
        public String label = "";

        /**
         * Gets the columns needed to populate calendar objects
         *
         * @return The projection used for calendar queries
         */
        static String[] getCalendarProjection() {
            // The order is fixed because getCalendars reads these columns by index 0 to 4;
            // reordering or inserting a column here shifts what lands in each field.
            return new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT,
                    CalendarContract.Calendars.CALENDAR_COLOR
            };
        }

        public void logDetails() {
            Log.d(CalendarUtil.class.getSimpleName(), "id: " + eventId + ", accountName: " + accountName +
                    ", calendarName: " + displayName + ", ownerAccount: " + ownerAccount + ", color: " + color);
        }
    }

    /**
     * Inserts or updates one event and returns its id. On a WRITE_CALENDAR denial it returns
     * PERMISSION_DENIED (-1), so a negative result means nothing was written; no permission
     * request is made here.
     */
    public static long saveEvent(CalendarEvent event, Activity activity) {
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_CALENDAR);
        if(writePermission == PackageManager.PERMISSION_DENIED) {
            return writePermission;
        }

        Log.i("CalendarUtil", "TIMEZONE:" + TimeZone.getDefault().getDisplayName());

        ContentResolver cr = activity.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Events.DTSTART, event.startTime.getTimeInMillis());
        cv.put(CalendarContract.Events.DTEND, event.endTime.getTimeInMillis());
        cv.put(CalendarContract.Events.TITLE, event.title);
        cv.put(CalendarContract.Events.DESCRIPTION, event.description);
        cv.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
        // The event zone is the device default zone, the same zone as the default Calendar objects
        // whose millis are stored above.
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Events.ALL_DAY, event.allDay ? 1 : 0);
        cv.put(CalendarContract.Events.EVENT_COLOR, event.color);

        // The update selection needs both the calendar id and the event id to match, so an id from
        // another calendar updates no row; the update count is not checked and eventId is returned
        // either way.
        if (event.eventId > 0) {
            String[] selectionArgs = {String.valueOf(event.calendarId), String.valueOf(event.eventId)};
            cr.update(CalendarContract.Events.CONTENT_URI, cv, "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" +
                    CalendarContract.Events._ID + " = ?))", selectionArgs);
            return event.eventId;
        } else {
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
            // The new row id is the last path segment of the URI that the provider returns.
            long id = ContentUris.parseId(uri);
            return id;
        }
    }

    /**
     * Returns null without READ_CALENDAR, when the cursor is null or when no row matches; if rows
     * match, the last one read is kept.
     */
    public static CalendarEvent getEvent(Activity activity, long calId, long eventId) {
        CalendarEvent event = null;
        if (!hasCalendarPermission(activity)) return null;
        Uri uri = CalendarContract.Events.CONTENT_URI;
        // The column order here fixes the cursor indexes 0 to 7 read below.
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.EVENT_COLOR
        };

        String[] selectionArgs = new String[]{String.valueOf(calId), String.valueOf(eventId)};
        Cursor cursor = activity.getContentResolver().query(uri, projection, "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" +
                CalendarContract.Events._ID + " = ?))", selectionArgs, null);

        if (cursor != null) {
            Log.i("test", "Count:" + cursor.getCount());
            while (cursor.moveToNext()) {
                event = new CalendarEvent();
                // Column 0 is the event _ID; calendarId comes from the argument.
                long id = cursor.getLong(0);
                long startMillis = cursor.getLong(1);
                long endMillis = cursor.getLong(2);
                boolean allDay = cursor.getInt(3) != 0;
                String title = cursor.getString(4);
                String description = cursor.getString(5);
                Integer color = cursor.getInt(7);

                // Text columns can come back null; they become empty strings so callers can use
                // title and description without null checks.
                if (title == null) title = "";
                if (description == null) description = "";

                event.calendarId = calId;
                event.eventId = id;
                event.startTime.setTimeInMillis(startMillis);
                event.endTime.setTimeInMillis(endMillis);
                event.allDay = allDay;
                event.title = title;
                event.description = description;
                event.color = color;
            }
            cursor.close();
        }
        return event;
    }

    /**
     * month is 0-based as in Calendar.MONTH. The range runs from the 1st at 00:00:00.000 to the
     * last day at 23:59:59; the end keeps the milliseconds of the current instant.
     */
    public static ArrayList<CalendarEvent> getEvents(Activity activity, long calId, int year, int month) {
        ArrayList<CalendarEvent> eventList = new ArrayList<>();
        if (hasCalendarPermission(activity)) {
            Calendar calStart = Calendar.getInstance();
            // Calendar.set leaves the milliseconds of getInstance in place, hence the explicit
            // reset on the next line; Calendar is lenient by default, so month 12 rolls into
            // January of the next year.
            calStart.set(year, month, 1, 0, 0, 0);
            calStart.set(Calendar.MILLISECOND, 0);

            Calendar calEnd = Calendar.getInstance();
            calEnd.set(year, month, 1, 0, 0, 0);
            // Example: month 11 starts on December 1, adding a month rolls to January 1 of the
            // next year, and taking one second off lands on the last day of December at 23:59:59,
            // so a year change needs no special case.
            calEnd.add(Calendar.MONTH, 1);
            calEnd.add(Calendar.SECOND, -1);

            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] projection = new String[]{
                    CalendarContract.Events._ID,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.EVENT_COLOR
            };

            String[] selectionArgs = new String[]{String.valueOf(calId),
                    String.valueOf(calStart.getTimeInMillis()),
                    String.valueOf(calEnd.getTimeInMillis())};

            // Events match by their start within the month, so one running past the month's end
            // still comes back, in its start month.
            Cursor cursor = activity.getContentResolver().query(uri, projection, "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" +
                    CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTSTART + " <= ?))", selectionArgs, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    CalendarEvent event = new CalendarEvent();
                    long startMillis = cursor.getLong(1);
                    long endMillis = cursor.getLong(2);
                    boolean allDay = cursor.getInt(3) != 0;
                    String title = cursor.getString(4);
                    String description = cursor.getString(5);
                    Integer color = cursor.getInt(7);

                    if (title == null) title = "";
                    if (description == null) description = "";

                    event.calendarId = calId;
                    event.eventId = id;
                    event.startTime.setTimeInMillis(startMillis);
                    event.endTime.setTimeInMillis(endMillis);
                    event.allDay = allDay;
                    event.title = title;
                    event.description = description;
                    event.color = color;

                    eventList.add(event);
                }
                cursor.close();
            }
        } else
            requestCalendarPermission(activity, 2);
        return eventList;
    }

    /**
     * Builds a day-of-month to title map for one calendar's events that start in the month, with
     * the same inclusive bounds as getEvents. Only one title per day survives: when several events
     * start on the same day, the row read last overwrites the others, and because no sort order is
     * passed the provider decides which row that is.
     */
    public static Map<Integer, String> getEventTitlesByDay(Activity activity, long calId, int year, int month) {
        Map<Integer, String> result = new HashMap<>();
        if (hasCalendarPermission(activity)) {
            Calendar calStart = Calendar.getInstance();
            calStart.set(year, month, 1, 0, 0, 0);
            calStart.set(Calendar.MILLISECOND, 0);

            Calendar calEnd = Calendar.getInstance();
            calEnd.set(year, month, 1, 0, 0, 0);
            calEnd.add(Calendar.MONTH, 1);
            calEnd.add(Calendar.SECOND, -1);

            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] projection = new String[]{
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.TITLE
            };

            String[] selectionArgs = new String[]{String.valueOf(calId),
                    String.valueOf(calStart.getTimeInMillis()),
                    String.valueOf(calEnd.getTimeInMillis())};

            Cursor cursor = activity.getContentResolver().query(uri, projection, "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" +
                    CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTSTART + " <= ?))", selectionArgs, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The day is taken in the device default zone, the same zone the month bounds
                    // were built in, so keys run from 1 to the month's length.
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(cursor.getLong(0));
                    String title = cursor.getString(1);
                    if (title == null) title = "";
                    result.put(date.get(Calendar.DAY_OF_MONTH), title);
                }
                cursor.close();
            }
        } else
            requestCalendarPermission(activity, 2);
        return result;
    }

    /**
     * Deletes the event that matches both calendarId and eventId and returns the number of rows
     * removed. It returns 0 when eventId is not positive or nothing matched, and PERMISSION_DENIED
     * (-1) when WRITE_CALENDAR is missing. Unlike saveEvent, the check goes through the
     * PackageManager for this package name.
     */
    public static int deleteEvent(CalendarEvent event, Activity activity) {
        int writePermission = activity.getPackageManager().checkPermission(Manifest.permission.WRITE_CALENDAR, activity.getPackageName());
        if(writePermission == PackageManager.PERMISSION_DENIED) {
            return writePermission;
        }

        int result = 0;
        ContentResolver cr = activity.getContentResolver();
        if (event.eventId > 0) {
            String[] selectionArgs = {String.valueOf(event.calendarId), String.valueOf(event.eventId)};
            result = cr.delete(CalendarContract.Events.CONTENT_URI,
                    "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" +
                            CalendarContract.Events._ID + " = ?))", selectionArgs);
        }
        return result;
    }

    /**
     * Lists calendars whose account type is com.google. Each becomes a CalendarEvent with
     * calendarId, names and color read by index from getCalendarProjection's columns. Without
     * READ_CALENDAR the list is empty and a request goes out with code 0.
     */
    public static List<CalendarEvent> getCalendars(Activity activity) {
        List<CalendarEvent> calendars = new ArrayList<>();
        if(hasCalendarPermission(activity)) {
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String selection = "(" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)";
            String[] selectionArgs = new String[]{ "com.google" };
            Cursor cursor = activity.getContentResolver().query(uri, CalendarEvent.getCalendarProjection(), selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CalendarEvent calendar = new CalendarEvent();
                    calendar.calendarId = cursor.getLong(0);
                    calendar.accountName = cursor.getString(1);
                    calendar.displayName = cursor.getString(2);
                    calendar.ownerAccount = cursor.getString(3);
                    calendar.color = cursor.getInt(4);
                    calendars.add(calendar);
                    calendar.logDetails();
                }
                cursor.close();
            }
        } else
            requestCalendarPermission(activity, 0);
        return calendars;
    }

    /**
     * Asks only for READ_CALENDAR. The request codes used are 0 from getCalendars, 1 from
     * findHolidayCalendar and 2 from the month queries, so the activity's result handler can tell
     * them apart. Below API 23 nothing is requested, since Activity.requestPermissions does not
     * exist there.
     */
    private static void requestCalendarPermission(Activity activity, int requestCode) {
        String[] permissions = new String[]{ Manifest.permission.READ_CALENDAR };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Checks READ_CALENDAR only; every read path here uses it, while saveEvent and deleteEvent
     * check WRITE_CALENDAR on their own.
     */
    public static boolean hasCalendarPermission(Activity activity) {
        return android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the first Google-account calendar, in the provider's row order, whose owner account
     * contains the lowercase text holiday; String.contains is case-sensitive. Returns null when
     * none matches or READ_CALENDAR is missing, and in the latter case a request goes out with
     * code 1.
     */
    public static CalendarEvent findHolidayCalendar(Activity activity) {
        if(hasCalendarPermission(activity)) {
            List<CalendarEvent> list = CalendarUtil.getCalendars(activity);
            for (CalendarEvent calendar : list) {
                if (calendar.ownerAccount.contains("holiday")) {
                    return calendar;
                }
            }
        } else
            requestCalendarPermission(activity, 1);
        return null;
    }
}
