/*
 * Lets the user choose which device calendar serves as the holiday calendar (mode 1) or the event
 * calendar (any other mode), or choose to hide it. The adapter shows a "hide" row, one row per
 * calendar from CalendarUtil, and a trailing blank row that carries help text when no calendars
 * are found. The choice is held in selectedIndex and written to the default SharedPreferences
 * under HolidayCalendarId or EventCalendarId on every notifyDataSetChanged. A granted permission
 * result with request code 0 reloads the list.
 */
package com.evsaren.alarm.enterprise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil.CalendarEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarSelectActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * 1 selects the holiday calendar and any other value the event calendar; it defaults to 1 when
     * the intent has no "mode" extra.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_select);

        AlarmHelper.loadAlarmsIfEmpty(this);

        mode = getIntent().getIntExtra("mode", 1);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle((mode == 1) ?
                    R.string.setting_calendar_holiday :
                    R.string.setting_calendar_event);
        }

        CalendarListAdapter listAdapter = new CalendarListAdapter();
        // The blank row's help text depends on whether calendar permission is held when the screen
        // is created.
        listAdapter.setPermissionHelp(CalendarUtil.hasCalendarPermission(this));
        // setCalendars also restores the saved choice from preferences.
        listAdapter.setCalendars(CalendarUtil.getCalendars(this));

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) listView.getAdapter());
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only request code 0 is handled. A granted result reloads the calendars, with the
            // saved choice and the help text, and redraws the list.
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarListAdapter listAdapter = (CalendarListAdapter) listView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPermissionHelp(true);
                        listAdapter.setCalendars(CalendarUtil.getCalendars(this));
                        listAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    private class CalendarListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Row i + 1 shows calendars[i]; row 0 is the hide option and row size + 1 is blank.
         */
        private List<CalendarEvent> calendars = new ArrayList<>();
        private boolean permissionHelp = false;
        /**
         * Row position of the checked row, where 0 means hide.
         */
        int selectedIndex = 0;

        public CalendarListAdapter() {
        }

        /**
         * With nothing saved (-1), the hide row is selected; otherwise the row of the calendar
         * whose id matches is selected, so saved id 7 held at list index 2 selects row 3. If no id
         * matches, including the 0 stored for hide, selectedIndex keeps its previous value.
         */
        public void setCalendars(List<CalendarEvent> calendars) {
            this.calendars = calendars;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String key = (mode == 1) ? "HolidayCalendarId" : "EventCalendarId";
            long defaultId = -1;
            long savedId = pref.getLong(key, defaultId);

            if (savedId == defaultId) {
                selectedIndex = 0;
            } else {
                for (int i = 0; i < this.calendars.size(); i++) {
                    CalendarEvent event = this.calendars.get(i);
                    if (event.calendarId == savedId) {
                        selectedIndex = i + 1; // row 0 is the "hide" option
                    }
                }
            }
        }
        public void setPermissionHelp(boolean value) {
            this.permissionHelp = value;
        }

        @Override
        public int getCount() {
            return this.calendars.size() + 2; // the "hide" row and the trailing blank row
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position in getView, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int getRowType(int position) {
            // With 3 calendars, position 4 is the blank row and positions 0 to 3 are selectable.
            if (position == this.calendars.size() + 1) {
                return R.layout.row_blank;
            } else {
                return R.layout.row_calendar_select;
            }

        }

        private final java.util.List<Integer> viewTypes = Arrays.asList(
                R.layout.row_calendar_select,
                R.layout.row_blank
        );

        @Override
        public int getItemViewType(int position) {
            int rowType = getRowType(position);
            return viewTypes.indexOf(rowType);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int rowType = getRowType(position);

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(rowType, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            if (rowType == R.layout.row_calendar_select) {

                final RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

                // The listener is attached before setChecked, so a check made by a tap or by
                // setChecked sets selectedIndex to this row and calls notifyDataSetChanged, which
                // saves the choice and redraws so the other rows lose their check.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedIndex = position;
                            notifyDataSetChanged();
                        }
                    }
                });

                radioButton.setChecked(position == selectedIndex);

                if (position == 0) {
                    // "Hide" row
                    int hideId = mode == 1 ? R.string.calendar_hide_holiday : R.string.calendar_hide_event;
                    textView.setText(getString(hideId));

                    // Tinting the button needs Lollipop or later; older versions keep the default
                    // look.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        radioButton.setButtonTintList(ColorStateList.valueOf(Color.GRAY));

                } else {
                    CalendarEvent event = this.calendars.get(position - 1);

                    textView.setText(event.displayName);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        radioButton.setButtonTintList(ColorStateList.valueOf(event.color));
                }


            } else if (rowType == R.layout.row_blank) {

                // Help text appears only when the list is empty: if permission was held, help_1 is
                // shown, otherwise help_2 formatted with the app's name.
                String text = null;
                if (this.calendars.size() == 0) {
                    if (this.permissionHelp) {
                        text = getString(R.string.calendar_permission_help_1);
                    } else {
                        Context context = getApplicationContext();
                        // labelRes is the string resource of the app label, through which the app
                        // name is read.
                        int appLabelRes = context.getApplicationInfo().labelRes;
                        String appName = context.getString(appLabelRes);
                        text = String.format(context.getString(R.string.calendar_permission_help_2_fmt), appName);
                    }
                }

                textView.setText(text);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.size();
        }

        @Override
        public boolean isEnabled(int position) {
            int rowType = getRowType(position);
            switch (rowType) {
                case R.layout.row_blank:
                    return false;
                case R.layout.row_calendar_select:
                    return true;
                default:
                    return super.isEnabled(position);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Every redraw request also saves the current selection, so each tap and each reload
            // writes it. Hide stores 0 rather than the -1 that setCalendars treats as nothing
            // saved; with selectedIndex 2, calendars[1].calendarId is stored.
            super.notifyDataSetChanged();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();

            String key = (mode == 1) ? "HolidayCalendarId" : "EventCalendarId";
            editor.putLong(key, selectedIndex == 0 ? 0 : this.calendars.get(selectedIndex - 1).calendarId);

            editor.apply();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap anywhere on a selectable row selects it; the blank row is disabled and so
            // never reaches this method.
            selectedIndex = position;
            notifyDataSetChanged();
        }
    }
}
