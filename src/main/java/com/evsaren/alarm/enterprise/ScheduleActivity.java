/*
 * Lets the user create or edit a calendar event with title, description, start and end date and
 * time, an all-day flag, a color and an optional alarm set some seconds before the start. onCreate
 * either loads an existing event for the id extra or seeds a new one from hour and date extras,
 * then loads or creates the matching alarm schedule. The picker dialogs write into two shared
 * Calendar fields, with pickTarget choosing which one, and the end is pushed after the start after
 * each pick. Saving runs through a confirmation dialog into saveEvent, which writes to the
 * calendar id kept in default shared preferences and then calls saveAlarm. Deleting removes both
 * the event and its alarm.
 */
package com.evsaren.alarm.enterprise;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.AlarmSchedule;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil;
import com.thebluealliance.spectrum.SpectrumDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One activity instance is the listener for every button, checkbox, picker, confirm dialog and
 * color dialog, so each callback works out which widget or dialog fired by comparing it with the
 * stored fields.
 */
public class ScheduleActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,DialogInterface.OnClickListener,View.OnClickListener,CompoundButton.OnCheckedChangeListener,SpectrumDialog.OnColorSelectedListener {

    String logTag = getClass().getSimpleName();

    /**
     * Long extra holding the event to edit; any value above zero puts the screen into edit mode.
     */
    final static String INTENT_ID = "ID";

    /**
     * Int extra giving the hour a new event starts at; only a value above zero is applied.
     */
    final static String INTENT_HOUR = "HOUR";

    /**
     * Long extra in epoch milliseconds whose year, month and day become the date of a new event.
     */
    final static String INTENT_MILITIME = "MILITIME";

    /**
     * Starts as the INTENT_ID extra, or -1 for a new event, and takes the id returned by
     * CalendarUtil.saveEvent after a successful save.
     */
    private  long eventId;

    /**
     * Records which calendar the shared onDateSet and onTimeSet callbacks should write, since both
     * start and end pickers report to the same methods.
     */
    enum PickTarget {
        START_,
        END_
    }

    private AlarmSchedule alarmSettings;

    /**
     * Id returned by AlarmHelper.updateAlarm; -1 means no alarm is held, and it is reset to -1
     * whenever the alarm is removed.
     */
    private int alarmId = -1;

    PickTarget pickTarget = PickTarget.START_;

    EditText titleEdit;
    EditText descriptionEdit;
    Button  startDateButton;
    Button startTimeButton;
    Button endDateButton;
    Button endTimeButton;
    ImageButton colorButton;
    Button voiceButton;
    ImageButton illustButton;
    TextView illustCaption;
    CheckBox allDayBox;
    CheckBox notificationBox;
    Spinner  notificationLabel;
    AlertDialog confirmDialog;
    AlertDialog deleteDialog;

    /**
     * Hold the event's start and end; the pickers, labels, saveEvent and saveAlarm all read these
     * same two objects.
     */
    Calendar startCalendar;
    Calendar endCalendar;

    /**
     * Seconds before the start for each notification spinner entry, read from a resource array by
     * spinner position.
     */
    int[]    alarmDiffSeconds;

    /**
     * Sets the illustration image, then picks the caption: with a count of 3 and random mode off
     * the count-formatted string is shown, with random mode on the all-random string is shown
     * whatever the count, and otherwise the caption is hidden.
     */
    private void updateIllustration() {
        int illustId = AlarmHelper.getAlarmIllustResourceId(getApplicationContext());
        illustButton.setImageResource(illustId);
        int count = AlarmHelper.getAlarmIllustCount();
        if(count > 1 && !AlarmHelper.isAlarmRandomIllust()) {
            this.illustCaption.setText(String.format(getResources().getString(R.string.alarm_illust_random), count));
            illustCaption.setVisibility(TextView.VISIBLE);
        } else if(AlarmHelper.isAlarmRandomIllust()) {
            this.illustCaption.setText(R.string.alarm_illust_allrandom);
            illustCaption.setVisibility(TextView.VISIBLE);
        }  else {
            illustCaption.setVisibility(TextView.GONE);
        }
    }

    /**
     * In all-day mode the time buttons are disabled, but the hours and minutes stay in the
     * calendars.
     */
    private void updateTimeButtons() {
        boolean isAllDay = this.allDayBox.isChecked();
        this.startTimeButton.setEnabled(!isAllDay);
        this.endTimeButton.setEnabled(!isAllDay);
    }

    /**
     * The spinner is enabled only while notifications are on, which matches saveAlarm reading it
     * only in that case.
     */
    private void updateNotificationLabel() {
        boolean enable = this.notificationBox.isChecked();
        this.notificationLabel.setEnabled(enable);
    }


    /**
     * An end before the start, after either date or time is picked, becomes the start plus one
     * hour.
     */
    private void keepEndAfterStart() {
        if(this.endCalendar.before(this.startCalendar)) {
            this.endCalendar.setTimeInMillis(this.startCalendar.getTimeInMillis());
            //開始時刻+１時間
            this.endCalendar.add(Calendar.HOUR_OF_DAY,1);
        }
    }

    /**
     * Refreshes all four button labels from the two calendars; called after every change so the
     * labels, and the confirm message built from the start time label, stay current.
     */
    private void updateDateTimeLabels() {
        this.startDateButton.setText(DateFormat.format("yyyy/MM/dd",this.startCalendar));
        this.endDateButton.setText(DateFormat.format("yyyy/MM/dd",this.endCalendar));
        this.startTimeButton.setText(DateFormat.format("HH:mm",this.startCalendar));
        this.endTimeButton.setText(DateFormat.format("HH:mm",this.endCalendar));

    }

    /**
     * Event color passed to saveEvent; onCreate replaces the initial 0 with the loaded or default
     * color.
     */
    int colorValue = 0;

    /**
     * Returns true only when the event was written and the alarm saved; both failure paths show an
     * error dialog and return false so the caller keeps the screen open.
     */
    private boolean saveEvent() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        CalendarUtil.CalendarEvent event = new CalendarUtil.CalendarEvent();
        // A missing preference yields -1, which the check below treats the same as an unset
        // calendar.
        event.calendarId = sharedPreferences.getLong("EventCalendarId", -1);
        event.allDay = this.allDayBox.isChecked();
        // The event receives the activity's Calendar objects themselves, not copies.
        event.startTime = this.startCalendar;
        event.endTime = this.endCalendar;
        event.title = this.titleEdit.getText().toString();
        event.description = this.descriptionEdit.getText().toString();
        event.eventId = eventId;
        event.color = colorValue;
        if(event.calendarId <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.schedule_error_title);
            builder.setMessage(R.string.schedule_error_nocalendar_msg);
            builder.setPositiveButton(android.R.string.ok,null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }   else {
            // A result of -1 is treated as a failed write and reported with the permission
            // message; any other value becomes the event id, which saveAlarm then needs.
            long newEventId = CalendarUtil.saveEvent(event,this);
            if(newEventId != -1) {
                eventId = newEventId;
                saveAlarm();
                return true;
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.schedule_error_title);
                builder.setMessage(R.string.schedule_dialog_error_permission);
                builder.setPositiveButton(android.R.string.ok,null);
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }

        }
    }


    /**
     * Deletes the stored event and, if one is held, its alarm; without a configured calendar only
     * the error dialog is shown and nothing is removed.
     */
    private void deleteEvent() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        CalendarUtil.CalendarEvent event = new CalendarUtil.CalendarEvent();
        event.calendarId = sharedPreferences.getLong("EventCalendarId", -1);
        event.eventId = eventId;
        if(event.calendarId <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.schedule_error_title);
            builder.setMessage(R.string.schedule_error_nocalendar_msg);
            builder.setPositiveButton(android.R.string.ok,null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            CalendarUtil.deleteEvent(event,this);

            if(alarmId >= 0) {
                AlarmHelper.removeAlarm(alarmId);
                alarmId = -1;
            }
        }
    }

    /**
     * Uses the alarm stored under eventId when there is one, which also restores the notification
     * checkbox; otherwise builds a default schedule timed at the current start, enabled, with no
     * repeats, no vibration and seven false week flags.
     */
    private void initAlarmSettings() {
        AlarmSchedule schedule = AlarmHelper.findAlarmById(eventId);
        if(schedule != null) {
            this.alarmSettings = schedule;
            this.notificationBox.setChecked(this.alarmSettings.enabled);
        } else {
            this.alarmSettings = new AlarmSchedule();
            this.alarmSettings.scheduleId = eventId;
            this.alarmSettings.time = this.startCalendar.getTime();
            this.alarmSettings.weekSelection = Arrays.asList(new Boolean[]{false, false, false, false, false, false, false});
            this.alarmSettings.repeatCount = 0;
            this.alarmSettings.repeatInterval = 0;
            this.alarmSettings.vibration = false;
            this.alarmSettings.enabled = true;
            this.alarmSettings.voiceList = new ArrayList<>();
            this.alarmSettings.voiceList.add("1");
            this.alarmSettings.illustList = new ArrayList<>();
            this.alarmSettings.illustList.add("1");
        }

        // The schedule is passed to updateAlarm even when newly built, and the returned id lets
        // saveAlarm and deleteEvent later remove it.
        this.alarmId = AlarmHelper.updateAlarm(this.alarmSettings);
        int voiceId = AlarmHelper.indexOfVoiceId(AlarmHelper.pickVoiceId(this.alarmSettings));
        int illustId = AlarmHelper.indexOfIllust(AlarmHelper.pickIllustId(this.alarmSettings));
        // A negative index from either lookup falls back to index 0 before it is passed on.
        if(illustId < 0) {
            illustId = 0;
        }

        if(voiceId < 0) {
            voiceId = 0;
        }
        AlarmHelper.addVoiceToAlarm(voiceId);
        AlarmHelper.addIllustToAlarm(illustId);
        Log.i(this.logTag, "Current EventID:" + this.eventId);
    }



    //アラームの保存
    private void saveAlarm() {

        if(this.notificationBox.isChecked()) {
            // A new event gets its id inside saveEvent just before this call, while
            // initAlarmSettings stored the old -1, so the id is copied again here.
            this.alarmSettings.scheduleId = this.eventId;
            // alarmDiffSeconds is loaded at the end of onCreate. This is the first place it is
            // read, and that only happens once the user confirms a save.
            int diffSeconds = this.alarmDiffSeconds[this.notificationLabel.getFirstVisiblePosition()];
            Calendar diffdate = this.startCalendar;
            //終日対応
            if(this.allDayBox.isChecked()) {
                diffdate.set(Calendar.HOUR_OF_DAY,0);
                diffdate.set(Calendar.MINUTE,0);
                diffdate.set(Calendar.SECOND,0);
            }
            //セットするアラーム時刻計算
            diffdate.add(Calendar.SECOND, -diffSeconds);
            this.alarmSettings.time = diffdate.getTime();
            // The stored schedule is updated and the returned id replaces the held one.
            this.alarmId = AlarmHelper.updateAlarm(this.alarmSettings);
        }else {
            // With notifications turned off any alarm held for this event is removed.
            if(this.alarmId >= 0) {
                AlarmHelper.removeAlarm(alarmId);
                this.alarmId = -1;
            }
        }

        // Alarms are saved on both branches, so an add, update or removal is kept either way.
        AlarmHelper.saveAlarms(getApplicationContext());
        Log.i(this.logTag,  "Current EventID" + this.eventId);
    }

    @Override
    public void onColorSelected(boolean positiveResult, int color) {
        // Only a confirmed choice changes the tint and the color that saveEvent will store; a
        // cancel leaves both as they were.
        if(positiveResult) {
            colorButton.setColorFilter(color);
            colorValue = color;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        //全日
        if(compoundButton.equals(allDayBox)) {
            updateTimeButtons();
        } else if (compoundButton.equals(notificationBox)) {
            updateNotificationLabel();
        }

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The two checks are separate ifs, but the confirm branch nulls confirmDialog before
        // saving, so one click is handled by at most one branch.
        if(dialogInterface.equals(this.confirmDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                confirmDialog.dismiss();
                confirmDialog = null;
                // The screen closes only on success, so after a failure the error dialog stays up
                // and the user can edit and try again.
                if(saveEvent()) {
                    this.onBackPressed();
                }
            }

        }   if(dialogInterface.equals(this.deleteDialog)) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The event is deleted before the dialog is dismissed and the screen is left.
                    deleteEvent();
                    deleteDialog.dismiss();
                    deleteDialog = null;
                    this.onBackPressed();
                }
        }

    }

    @Override
    public void onClick(View view) {
        // Each picker sets pickTarget before it opens so the shared result callback updates the
        // right calendar; both pickers start at that calendar's current values.
        if(view == this.startDateButton) {
            this.pickTarget = PickTarget.START_;
            DatePickerDialog dialog = new DatePickerDialog(this, this, this.startCalendar.get(Calendar.YEAR), this.startCalendar.get(Calendar.MONTH), this.startCalendar.get(Calendar.DATE));
            dialog.show();
        }  else if(view == this.endDateButton) {
            this.pickTarget = PickTarget.END_;
            DatePickerDialog dialog = new DatePickerDialog(this, this, this.endCalendar.get(Calendar.YEAR), this.endCalendar.get(Calendar.MONTH), this.endCalendar.get(Calendar.DATE));
            dialog.show();
        } else if(view == this.startTimeButton) {
            this.pickTarget = PickTarget.START_;
            // The final true asks for a 24-hour picker, matching the HH:mm labels.
            TimePickerDialog dialog = new TimePickerDialog(this, this, this.startCalendar.get(Calendar.HOUR_OF_DAY), this.startCalendar.get(Calendar.MINUTE), true);
            dialog.show();
        } else if(view == this.endTimeButton) {
            this.pickTarget = PickTarget.END_;
            TimePickerDialog dialog = new TimePickerDialog(this, this, this.endCalendar.get(Calendar.HOUR_OF_DAY), this.endCalendar.get(Calendar.MINUTE), true);
            dialog.show();
        }  else if(view == this.voiceButton) {
                Intent intent = new Intent(this, VoiceActivity.class);
                // The title extra is sent as a string resource id, not as text.
                intent.putExtra("title", R.string.schedule_pagetitle);
                this.startActivity(intent);
        } else if(view == this.illustButton) {
                Intent intent = new Intent(this, IllustActivity.class);
                intent.putExtra("title", R.string.schedule_pagetitle);
                this.startActivity(intent);
        } else if (view == this.colorButton) {
            // The dialog stays open after a color is tapped, and onColorSelected receives the
            // outcome with a flag telling whether it was confirmed.
            new SpectrumDialog.Builder(getApplicationContext()).setColors(R.array.event_colors).setDismissOnColorSelected(false).setOnColorSelectedListener(this).build().show(getSupportFragmentManager(), "予定の色");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_schedule);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.schedule_pagetitle);
        }
        this.titleEdit = (EditText) this.findViewById(R.id.title);
        this.descriptionEdit = (EditText) this.findViewById(R.id.description);
        this.startDateButton = (Button) this.findViewById(R.id.start_date);
        this.startTimeButton = (Button) this.findViewById(R.id.start_time);
        this.endDateButton = (Button) this.findViewById(R.id.end_date);
        this.endTimeButton = (Button) this.findViewById(R.id.end_time);
        this.startDateButton.setOnClickListener(this);
        this.startTimeButton.setOnClickListener(this);
        this.endDateButton.setOnClickListener(this);
        this.endTimeButton.setOnClickListener(this);
        this.colorButton = (ImageButton) this.findViewById(R.id.eventcolor_btn);
        this.colorButton.setOnClickListener(this);
        this.voiceButton = (Button) this.findViewById(R.id.voice_button);
        this.voiceButton.setOnClickListener(this);
        this.illustButton = (ImageButton) this.findViewById(R.id.imageselect);
        this.illustButton.setOnClickListener(this);
        this.illustCaption = (TextView) this.findViewById(R.id.illust_caption);
        this.allDayBox = (CheckBox)this.findViewById(R.id.allday);
        this.allDayBox.setOnCheckedChangeListener(this);
        this.notificationBox = (CheckBox) findViewById(R.id.notificationenable);
        this.notificationBox.setOnCheckedChangeListener(this);
        this.notificationLabel = (Spinner) findViewById(R.id.notification_label);
        this.startCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        this.eventId = this.getIntent().getLongExtra(INTENT_ID,-1);
        // Only an id above zero loads a stored event; otherwise the form is seeded as a new event.
        if(this.eventId > 0 ) {
            this.editing = true;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long calendarId = sharedPreferences.getLong("EventCalendarId", -1);
            // If the event cannot be loaded the fields keep their defaults, with both times set to
            // now, while edit mode stays on.
            CalendarUtil.CalendarEvent event = CalendarUtil.getEvent(this,calendarId,this.eventId);
            if(event != null) {
                // Times are copied by millisecond value into the activity's own calendars.
                this.startCalendar.setTimeInMillis(event.startTime.getTimeInMillis());
                this.endCalendar.setTimeInMillis(event.endTime.getTimeInMillis());
                this.titleEdit.setText(event.title);
                this.descriptionEdit.setText(event.description);

                this.allDayBox.setChecked(event.allDay);
                colorButton.setColorFilter(event.color);
                colorValue = event.color;
            }
        } else {
            this.editing = false;
            int hour = this.getIntent().getIntExtra(INTENT_HOUR,-1);
            long dateMillis = this.getIntent().getLongExtra(INTENT_MILITIME,-1);
            if(dateMillis > 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(dateMillis);
                // Setting only year, month and day keeps the current time of day, which the hour
                // extra and rounding below then adjust.
                this.startCalendar.set(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DATE));
                this.endCalendar.set(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DATE));
            }
            if(hour > 0 ) {
                this.startCalendar.set(Calendar.HOUR_OF_DAY,hour);
                this.startCalendar.set(Calendar.MINUTE,0);
                this.endCalendar.set(Calendar.HOUR_OF_DAY,hour);
                this.endCalendar.set(Calendar.MINUTE,0);
            }

            // The start minute is rounded down to a multiple of ten, so 14:47 becomes 14:40, and a
            // given hour such as 9 becomes 9:00.
            this.startCalendar.set(Calendar.MINUTE,Math.abs(this.startCalendar.get(Calendar.MINUTE) / 10) * 10);
            // The end becomes the rounded start plus 30 minutes: minute 47 gives (4 + 3) * 10 =
            // 70, which Calendar carries over, so 14:47 ends at 15:10, and hour 9 ends at 9:30.
            this.endCalendar.set(Calendar.MINUTE,Math.abs( (this.endCalendar.get(Calendar.MINUTE) / 10 + 3) * 10 ));

            // New events start with this blue as both the button tint and the color to save.
            colorButton.setColorFilter(ContextCompat.getColor(this, R.color.md_blue_400));
            colorValue = ContextCompat.getColor(this, R.color.md_blue_400);
        }

        // This runs after both calendars are final because initAlarmSettings uses the start time
        // for a new alarm and may change the notification checkbox, which the enablement updates
        // then reflect.
        this.updateDateTimeLabels();
        initAlarmSettings();
        this.updateNotificationLabel();
        this.updateTimeButtons();
        this.updateIllustration();
        this.alarmDiffSeconds = this.getResources().getIntArray(R.array.schedule_alarm_diff);
    }

    /**
     * True only when onCreate was given an event id above zero; it decides whether the delete menu
     * item is shown.
     */
    private boolean editing;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_menu,menu);
        // Deleting is only offered for an event that already exists.
        menu.findItem(R.id.deleteButton).setVisible(this.editing);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // After a date is picked, an end that falls before the start becomes start plus one hour,
        // so start 10:00 and end 11:00 with the start date moved a day later gives an end one hour
        // after the new start.
        if(this.pickTarget == PickTarget.START_) {
            this.startCalendar.set(year,month,day);
        } else if(this.pickTarget==PickTarget.END_) {
            this.endCalendar.set(year,month,day);
        }
        this.keepEndAfterStart();
        this.updateDateTimeLabels();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // The up button closes the screen without saving and without asking.
            this.finish();
        } else if(id == R.id.addButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.schedule_dialog_confirm_title);

            // The confirm message shows the entered title and the start time label text.
            builder.setMessage(this.titleEdit.getText() + "\n" + this.startTimeButton.getText());

            // This activity handles both buttons through onClick(DialogInterface), which matches
            // the dialog against confirmDialog.
            builder.setPositiveButton(android.R.string.ok,this);
            builder.setNegativeButton(android.R.string.cancel,this);
            this.confirmDialog = builder.create();
            this.confirmDialog.show();
        } else if(id == R.id.deleteButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.schedule_dialog_delete_title);
            builder.setMessage(this.titleEdit.getText()+"\n"+this.startTimeButton.getText());
            builder.setPositiveButton(android.R.string.ok,this);
            builder.setNegativeButton(android.R.string.cancel,this);
            // Kept in a field so onClick(DialogInterface) can tell a delete confirmation from a
            // save confirmation.
            this.deleteDialog = builder.create();
            this.deleteDialog.show();
        }

        // True is returned for every item, including ids not handled here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //権限エラーの処理
        for (int i = 0; i < permissions.length; i++) {
            // The request code is not checked; any denied calendar write permission in the result
            // shows the dialog.
            if (permissions[i].equals(Manifest.permission.WRITE_CALENDAR)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //拒否したときのダイアログ
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.schedule_dialog_confirm_title);
                    builder.setMessage(R.string.schedule_dialog_msg_permission);
                    // This button has its own listener that leaves the screen, so the shared save
                    // handler is not reached from it.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                    // Storing it in confirmDialog replaces any earlier reference held there.
                    this.confirmDialog = builder.create();
                    confirmDialog.show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the image, caption and voice label from AlarmHelper each time the screen comes
        // back, including after the voice or illustration screens.
        this.updateIllustration();
        if(this.voiceButton != null) {
            this.voiceButton.setText(AlarmHelper.getAlarmVoiceLabel(getApplicationContext()));
        }
        //カレンダー権限チェック
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
        // The permission is checked on every resume and requested again with request code 1
        // whenever it is not yet granted.
        if (check != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, 1);
        }

    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // As with onDateSet, only the picked hour and minute change, and after the pick the end is
        // again kept after the start: with start 10:00 and end 11:00, moving the start to 12:00
        // moves the end to 13:00.
        if(this.pickTarget == PickTarget.START_) {
            this.startCalendar.set(Calendar.HOUR_OF_DAY,hour);
            this.startCalendar.set(Calendar.MINUTE,minute);
        } else if(this.pickTarget==PickTarget.END_) {
            this.endCalendar.set(Calendar.HOUR_OF_DAY,hour);
            this.endCalendar.set(Calendar.MINUTE,minute);
        }
        this.keepEndAfterStart();
        this.updateDateTimeLabels();
    }
}
