/*
 * Shows the settings screen as one list whose rows come from a fixed sequence of string resource
 * IDs: section headers, three alarm rows, calendar, product and about entries, and a trailing
 * blank row. The inner adapter maps each ID to one of four row layouts. It fills alarm rows from
 * AlarmHelper's time, weekdays and enabled flag, and on a tap it opens the matching screen or a
 * web link. loadAlarmsIfEmpty is called in onCreate before the adapter is attached. Each resume
 * redraws the rows, so changes made on other screens show up, and toggling an alarm's switch saves
 * and reschedules the alarms.
 */
package com.evsaren.alarm.enterprise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import java.util.Arrays;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, which runs before onResumeFragments reads its adapter.
     */
    private ListView listView;

    /**
     * After the superclass's onResumeFragments() runs, every visible row is redrawn, so alarm labels, descriptions
     * and switch states are read again from AlarmHelper.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        SettingAdapter settingAdapter = (SettingAdapter) listView.getAdapter();
        if (settingAdapter != null)
            settingAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Runs before the adapter is attached, because getView reads alarm time, weekdays and
        // enabled state through AlarmHelper.
        AlarmHelper.loadAlarmsIfEmpty(this);
        // action bar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.setting_title);
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new SettingAdapter());
        // The same adapter instance is the click listener, so onItemClick positions index the same
        // getItemCodes list that built the rows.
        listView.setOnItemClickListener((SettingAdapter) listView.getAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class SettingAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * getItemViewType returns an index into this list, so the four layouts become view types 0
         * to 3 and getViewTypeCount returns 4. A layout returned by getRowLayout but absent here
         * would give indexOf -1, which is not a valid view type.
         */
        private final List<Integer> rowLayouts = Arrays.asList(R.layout.row_header, R.layout.row_alarm, R.layout.row_normal, R.layout.row_blank);

        /**
         * Picks a layout from the item code at a position: -1 gives the blank row, the three alarm
         * IDs the alarm row, the four header IDs the header row, and any other ID the normal row.
         * For example, position 0 is setting_header_alarm, which gives row_header and view type 0.
         */
        private int getRowLayout(int position) {
            int type = getItemCodes().get(position);

            // -1 is the sentinel for the last list entry, which has no string resource.
            if (type == -1) {
                return R.layout.row_blank;
            }

            switch (type) {
                case R.string.setting_alarm_2:
                case R.string.setting_alarm_1:
                case R.string.setting_alarm_3:
                    return R.layout.row_alarm;
                case R.string.setting_header_alarm:
                case R.string.setting_header_calendar:
                case R.string.setting_header_iap:
                case R.string.setting_header_about:
                    return R.layout.row_header;
                default:
                    return R.layout.row_normal;
            }
        }

        /**
         * Returns a new fixed-size list on each call and defines both row order and row count: 16
         * entries, counting the final -1. getCount, getRowLayout, getView and onItemClick all
         * index positions into it, so reordering entries here moves rows and click targets
         * together.
         */
        private List<Integer> getItemCodes() {
            return Arrays.asList(
                    R.string.setting_header_alarm,
                        R.string.setting_alarm_1,
                        R.string.setting_alarm_2,
                        R.string.setting_alarm_3,
                    R.string.setting_header_calendar,
                        R.string.setting_calendar_holiday,
                        R.string.setting_calendar_event,
                    R.string.setting_header_iap,
                        R.string.setting_product_voice,
                    R.string.setting_header_about,
                        R.string.setting_about_help,
                        R.string.setting_about_terms,
                        R.string.setting_about_privacy,
                        R.string.setting_about_law,
                        R.string.setting_about_contact,
                        -1
            );
        }

        /**
         * Turns an alarm title ID into its AlarmHelper index by its place in this list:
         * setting_alarm_1 gives 0, setting_alarm_2 gives 1, setting_alarm_3 gives 2, and any other
         * ID gives -1.
         */
        private int getAlarmIndex(int title) {
            List<Integer> alarmList = Arrays.asList(R.string.setting_alarm_1, R.string.setting_alarm_2, R.string.setting_alarm_3);
            return alarmList.indexOf(title);
        }

        @Override
        public int getCount() {
            return getItemCodes().size();
        }

        @Override
        public Object getItem(int position) {
            // No code in this adapter calls getItem; rows read their code from getItemCodes
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The ID equals the position, so the id logged in onItemClick is the row position.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return rowLayouts.indexOf(getRowLayout(position));
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A string resource ID, or -1 for the blank row.
            final int title = getItemCodes().get(position);
            int rowType = getRowLayout(position);
            // ListView passes back only a recycled view of the same view type, so a reused view
            // already has the layout that rowType would inflate.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(rowType, parent, false);
            }

            // Each lookup returns null when the inflated layout lacks that ID, which is why the
            // code null-checks these views before use.
            TextView textView = (TextView)view.findViewById(R.id.textView);
            TextView textView2 = (TextView)view.findViewById(R.id.textView2);
            Switch switchButton = (Switch)view.findViewById(R.id.switch1);

            // Restores the normal typeface, because a recycled normal row may last have shown the
            // bold product row.
            if(textView != null)
                textView.setTypeface(Typeface.DEFAULT);

            if (title == -1) {
                textView.setText(null);
            } else if (title == R.string.setting_product_voice) {
                textView.setText(title);
                textView.setTextColor(getResources().getColor(R.color.md_orange_700));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else switch (title) {
                case R.string.setting_alarm_2:
                case R.string.setting_alarm_1:
                case R.string.setting_alarm_3:
                    // Declared final so the switch listener below captures this row's alarm index,
                    // for example 1 for setting_alarm_2.
                    final int alarmIndex = getAlarmIndex(title);
                    if (textView != null)
                        textView.setText(AlarmHelper.formatAlarmTime(alarmIndex));

                    if (textView2 != null)
                        textView2.setText(AlarmHelper.formatAlarmWeekdays(alarmIndex, getApplicationContext()));

                    if (switchButton != null) {
                        // A recycled row still holds the listener of the alarm it showed before.
                        switchButton.setOnCheckedChangeListener(null);
                        // Setting the state while no listener is attached keeps row filling from
                        // triggering a save and reschedule.
                        switchButton.setChecked(AlarmHelper.isAlarmEnabled(alarmIndex));
                        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Order matters: the flag changes in memory first, then saveAlarms
                                // persists it, then scheduleAlarms runs.
                                AlarmHelper.setAlarmEnabled(isChecked, alarmIndex);
                                AlarmHelper.saveAlarms(getApplicationContext());
                                AlarmHelper.scheduleAlarms(getApplicationContext());
                            }
                        });
                    }
                    break;
                default:
                    // Header and normal rows show the resource text itself.
                    textView.setText(title);
                    break;
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return rowLayouts.size();
        }

        @Override
        public boolean isEnabled(int position) {
            final int type = getRowLayout(position);
            // Header and blank rows report disabled, so ListView delivers no click for them and
            // onItemClick sees only the other rows.
            return !(type == R.layout.row_blank || type == R.layout.row_header) && super.isEnabled(position);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("SettingActivity", "onItemClick: " + id);

            // The Integer is unboxed by the switch; the blank row's -1 cannot arrive here because
            // isEnabled rejects it.
            final Integer type = getItemCodes().get(position);
        Intent intent;
            switch (type) {
                case R.string.setting_alarm_2:
                case R.string.setting_alarm_1:
                case R.string.setting_alarm_3:
                    final int alarmIndex = getAlarmIndex(type);
                    // The alarm is selected in AlarmHelper before AlarmActivity starts, and its
                    // title ID is passed as the "title" extra.
                    AlarmHelper.selectAlarm(alarmIndex);
                    intent = new Intent(getApplicationContext(), AlarmActivity.class);
                    intent.putExtra("title", type);
                    startActivity(intent);
                    break;
                case R.string.setting_calendar_holiday:
                    intent = new Intent(getApplicationContext(), CalendarSelectActivity.class);
                    // CalendarSelectActivity gets mode 1 for the holiday row and mode 2 for the
                    // event row.
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                    break;
                case R.string.setting_calendar_event:
                    intent = new Intent(getApplicationContext(), CalendarSelectActivity.class);
                    intent.putExtra("mode", 2);
                    startActivity(intent);
                    break;
                case R.string.setting_product_voice:
                    Intent startIntent = new Intent(getApplicationContext(), ProductVoiceActivity.class);
                    startIntent.putExtra("title", type);
                    startActivity(startIntent);
                    break;
                case R.string.setting_about_contact:
                    // Contact, law, privacy and terms each open a URL from string resources with
                    // ACTION_VIEW, which the system hands to an app that can show it.
                    Uri contactUri = Uri.parse(getResources().getString(R.string.url_contact));
                    startActivity(new Intent(Intent.ACTION_VIEW, contactUri));
                    break;
                case R.string.setting_about_help:
                    intent = new Intent(getApplicationContext(), HelpActivity.class);
                    startActivity(intent);
                    break;
                case R.string.setting_about_law:
                    Uri lawUri = Uri.parse(getResources().getString(R.string.url_law));
                    startActivity(new Intent(Intent.ACTION_VIEW, lawUri));
                    break;
                case R.string.setting_about_privacy:
                    Uri privacyUri = Uri.parse(getResources().getString(R.string.url_privacy));
                    startActivity(new Intent(Intent.ACTION_VIEW, privacyUri));
                    break;
                case R.string.setting_about_terms:
                    Uri termUri = Uri.parse(getResources().getString(R.string.url_terms));
                    startActivity(new Intent(Intent.ACTION_VIEW, termUri));
                    break;
            }
        }
    }
}
