/*
 * Shows a one-day schedule from the device calendar chosen in preferences, using a WeekView set to
 * one visible day. WeekView pulls events month by month through onMonthChange, which reads the
 * "EventCalendarId" preference, fetches that calendar's events through CalendarUtil and wraps each
 * one as a Label. Tapping an event opens a dialog whose edit button passes the event id to
 * ScheduleActivity. Tapping empty space or the floating button opens ScheduleActivity for a new
 * entry at a day and hour. onPause saves the visible day and hour, and onResume restores them and
 * reloads events.
 */
package com.evsaren.alarm.enterprise;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekViewEvent;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil.CalendarEvent;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil.Label;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DayViewActivity extends AppCompatActivity implements android.content.DialogInterface.OnClickListener,
        View.OnClickListener,
        WeekView.EventClickListener,
        WeekView.ScrollListener,
        MonthLoader.MonthChangeListener {
    WeekView weekView;
    DayViewDateTimeInterpreter dateTimeInterpreter;
    FloatingActionButton fab;
    /**
     * Event tapped most recently; the dialog opened in onEventClick reads it when the edit button
     * is pressed.
     */
    private Label selectedEvent;
    /**
     * Scroll position saved in onPause and restored in onResume; firstVisibleDay stays null until
     * the first pause, so the first resume does not scroll.
     */
    private Calendar firstVisibleDay;
    private double firstVisibleHour;

    /**
     * Builds the action bar title by formatting the given day with the pattern from the
     * schedule_dayview_title_format string resource. SimpleDateFormat is created without a locale,
     * so it uses the default one.
     */
    private void updateTitle(Calendar month) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            String title = new SimpleDateFormat(
                    getResources().getString(R.string.schedule_dayview_title_format))
                    .format(month.getTime());
            actionBar.setTitle(title);
        }
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int year, int month) {
        List<WeekViewEvent> events = new ArrayList<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DayViewActivity.this);
        long eventCalendarId = pref.getLong("EventCalendarId", -1);
        // No calendar has been chosen yet, so an empty list is returned and the day stays blank.
        if(eventCalendarId == -1) {
            return events;
        }
        List<CalendarEvent> calendarEvents = CalendarUtil.getEvents(DayViewActivity.this,
                eventCalendarId, year, month - 1);

        for(CalendarEvent calendarEvent : calendarEvents) {
            Label event = new Label();
            event.setId(calendarEvent.eventId);
            event.setName(calendarEvent.title);
            event.setColor(calendarEvent.color);
            event.setLocation(calendarEvent.label);
            event.setAllDay(calendarEvent.allDay);

            // All-day events are stretched to one full day: a start of 14:30 on the 5th becomes
            // 00:00 on the 5th with an end of 00:00 on the 6th. Milliseconds are not reset, and
            // startTime is changed in place, so the Label shares that Calendar object.
            if(calendarEvent.allDay){
                calendarEvent.startTime.set(Calendar.HOUR_OF_DAY, 0);
                calendarEvent.startTime.set(Calendar.MINUTE, 0);
                calendarEvent.startTime.set(Calendar.SECOND, 0);
                // The end is cloned from the start, so adding a day to it leaves the start
                // unchanged.
                calendarEvent.endTime = (Calendar)calendarEvent.startTime.clone();
                calendarEvent.endTime.add(Calendar.DATE, 1);
            }

            event.setStartTime(calendarEvent.startTime);
            event.setEndTime(calendarEvent.endTime);
            events.add(event);
        }
        return events;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        selectedEvent = (Label)event;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        SimpleDateFormat formatter = new SimpleDateFormat();
        String time = selectedEvent.isAllDay() ? "終日" :
                formatter.format(selectedEvent.getStartTime().getTime()) +
                        "~" +
                        formatter.format(selectedEvent.getEndTime().getTime());
        builder.setMessage(time);
        builder.setTitle(selectedEvent.getName());
        builder.setPositiveButton(R.string.schedule_dayview_edit_btn, this);
        builder.setNegativeButton(android.R.string.ok, this);
        builder.create().show();
    }

    @Override
    public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
        updateTitle(newFirstVisibleDay);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismisses first so the dialog does not stay behind the activity that the edit button
        // opens.
        dialog.dismiss();
        if(which == DialogInterface.BUTTON_POSITIVE) {
            Log.i(getClass().getSimpleName(), "EDIT   _BUTTON");
            Intent intent = new Intent(this, ScheduleActivity.class);
            // ScheduleActivity receives only the event id here, while new entries are sent with
            // "MILITIME" and "HOUR" instead.
            intent.putExtra("ID", selectedEvent.getId());
            startActivity(intent);
        }
        else if(which == DialogInterface.BUTTON_NEGATIVE) {
            Log.i(getClass().getSimpleName(), "Close");
        }
    }

    @Override
    public void onClick(View v) {
        if(v == fab) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            long eventCalendarId = pref.getLong("EventCalendarId", -1);
            if(eventCalendarId < 0) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.schedule_error_title);
                builder.setMessage(R.string.schedule_error_nocalendar_msg);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
                return;
            }
            Intent intent = new Intent(this, ScheduleActivity.class);
            Calendar date = weekView.getFirstVisibleDay();
            // The fractional first visible hour is rounded to the nearest hour, so 8.6 becomes 9
            // and 8.4 becomes 8.
            int hour = (int)Math.round(weekView.getFirstVisibleHour());
            intent.putExtra("MILITIME", date.getTimeInMillis());
            intent.putExtra("HOUR", hour);
            startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dayview);
        weekView = (WeekView) findViewById(R.id.weekView);
        weekView.setMonthChangeListener(this);
        weekView.setOnEventClickListener(this);
        weekView.setNumberOfVisibleDays(1);
        weekView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewClicked(Calendar date) {
                Intent intent = new Intent(DayViewActivity.this, ScheduleActivity.class);
                int hour = date.get(Calendar.HOUR_OF_DAY);
                intent.putExtra("MILITIME", date.getTimeInMillis());
                intent.putExtra("HOUR", hour);
                DayViewActivity.this.startActivity(intent);
            }
        });
        weekView.setHeaderColumnBackgroundColor(getResources().getColor(R.color.header_bg_color));
        weekView.setHeaderColumnTextColor(getResources().getColor(R.color.md_grey_800));
        weekView.setBackgroundResource(R.color.row_bg_color);
        weekView.setNowLineThickness(4);
        weekView.setNowLineColor(getResources().getColor(R.color.md_red_600));
        weekView.setShowNowLine(true);

        dateTimeInterpreter = new DayViewDateTimeInterpreter();
        weekView.setDateTimeInterpreter(dateTimeInterpreter);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Starts from now and overrides only the fields the caller supplied. Year and day must be
        // positive, but month is accepted from 0 because Calendar months start at January = 0.
        Calendar now = Calendar.getInstance();
        Intent intent = getIntent();
        int year = intent.getIntExtra("YEAR", -1);
        if(year > 0){
            now.set(Calendar.YEAR, year);
        }
        int month = intent.getIntExtra("MONTH", -1);
        if(month >= 0) {
            now.set(Calendar.MONTH, month);
        }
        int date = intent.getIntExtra("DATE", -1);
        if(date > 0) {
            now.set(Calendar.DATE, date);
        }
        weekView.goToDate(now);
        weekView.setScrollListener(this);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Sets the title for the starting day; later changes arrive through
        // onFirstVisibleDayChanged.
        updateTitle(now);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // Falls through to super even after handling the home button, so the method returns
            // whatever the superclass returns.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(weekView != null) {
            firstVisibleDay = weekView.getFirstVisibleDay();
            firstVisibleHour = weekView.getFirstVisibleHour();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(weekView != null) {
            if(firstVisibleDay != null) {
                weekView.goToDate(firstVisibleDay);
                weekView.goToHour(firstVisibleHour);
            }
            // Makes WeekView reload its events through onMonthChange, so changes made in
            // ScheduleActivity show up after returning.
            weekView.notifyDatasetChanged();
        }
    }

    /**
     * Supplies the labels WeekView draws: the hour column as 24-hour "HH:mm" and the day header as
     * month/day with the full weekday name. Each method returns an empty string if formatting
     * throws.
     */
    public class DayViewDateTimeInterpreter implements DateTimeInterpreter {
        @Override
        public String interpretTime(int hour) {
            // Only the hour and minute of today's Calendar are set, so 7 gives "07:00".
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, 0);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return sdf.format(cal.getTime());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public String interpretDate(Calendar date) {
            try {
                // Month 3, day 5 gives " 3/05 (" followed by the full weekday name and ")", and
                // the whole string is then upper-cased.
                SimpleDateFormat sdf = new SimpleDateFormat(" M/dd (EEEEE)", Locale.getDefault());
                return sdf.format(date.getTime()).toUpperCase();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
