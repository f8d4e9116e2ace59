/*
 * Shows the settings of the current alarm held by AlarmHelper as a list and lets the user change
 * them. The inner adapter builds every row from a fixed list of string resource ids and reads each
 * value from AlarmHelper while drawing. On a row click it opens a time, snooze or volume dialog
 * fragment, or starts another activity. Each edit is written into AlarmHelper, saved with
 * saveAlarms, and the list is redrawn. The dialog fragments hand their result back through the
 * listener set on them, which is the adapter, and onResumeFragments redraws the list whenever the
 * activity returns to the front.
 */
package com.evsaren.alarm.enterprise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Hosts the settings list; it implements OnDismissListener so that BaseDialogFragment can report
 * each closed dialog here, where the event is only logged.
 */
public class AlarmActivity extends AppCompatActivity implements
        DialogInterface.OnDismissListener {

    /**
     * Set in onCreate; both onResumeFragments and the adapter's onItemClick read it, so they rely
     * on onCreate having run first.
     */
    private ListView listView;

    @Override
    protected void onResumeFragments() {
        // Runs each time the activity comes back to the front, after its fragments resume, so
        // every row re-reads AlarmHelper after the user returns, for example from IllustActivity
        // or VoiceActivity.
        super.onResumeFragments();
        AlarmSettingsAdapter adapter = (AlarmSettingsAdapter) listView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // Called before the list is built, because every row reads the current alarm from
        // AlarmHelper.
        AlarmHelper.loadAlarmsIfEmpty(this);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The caller passes the title as a string resource id in the "title" extra, which
            // defaults to 0.
            actionBar.setTitle(getIntent().getIntExtra("title", 0));
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new AlarmSettingsAdapter());
        // The adapter also serves as the click listener, so this cast relies on the adapter set on
        // the line above.
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) listView.getAdapter());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("AlarmActivity", "onDismiss: ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One object acts as row source, row click handler, time-set receiver, dialog-click receiver
     * and vibration checkbox listener, so every edit ends in this adapter saving the alarms and
     * redrawing the list.
     */
    private class AlarmSettingsAdapter extends BaseAdapter implements
            TimePickerDialog.OnTimeSetListener,
            DialogInterface.OnClickListener,
            AdapterView.OnItemClickListener,
            CompoundButton.OnCheckedChangeListener {

        /**
         * The order defines the view type numbers: getItemViewType returns an index into this
         * list, so row_header is type 0 and row_blank is type 5, and getViewTypeCount returns its
         * size, 6.
         */
        private final List<Integer> rowTypes = Arrays.asList(
                R.layout.row_header,
                R.layout.row_week,
                R.layout.row_value,
                R.layout.row_normal,
                R.layout.row_illust,
                R.layout.row_blank);

        /**
         * Maps the menu entry at a position to the layout used for its row; -1 marks the trailing
         * blank row, and any id not listed falls to row_normal. For example, position 1 holds
         * alarm_time and gets row_value.
         */
        private int getRowType(int position) {
            int item = getMenuItems().get(position);
            switch (item) {
                case -1:
                    return R.layout.row_blank;
                case R.string.alarm_header_time:
                case R.string.alarm_header_voice:
                case R.string.alarm_header_snooze:
                case R.string.alarm_header_volume:
                case R.string.alarm_header_illust:
                    return R.layout.row_header;
                case R.string.alarm_time:
                case R.string.alarm_voice_1:
                case R.string.alarm_snooze:
                    return R.layout.row_value;
                case R.string.alarm_vibration:
                    return R.layout.row_checkbox;
                case R.string.alarm_customize_volume:
                    return R.layout.row_value;
                case R.string.alarm_week:
                    return R.layout.row_week;
                case R.string.alarm_illust:
                    return R.layout.row_illust;
                default:
                    return R.layout.row_normal;
            }
        }


        /**
         * Rows from top to bottom as string resource ids, each header followed by its settings;
         * the last entry, -1, is a blank row rather than a string. A new list is built on every
         * call, and getCount, getItem, getRowType and getView all index into it by position, so it
         * yields 13 rows.
         */
        private List<Integer> getMenuItems() {
            return Arrays.asList(
                    R.string.alarm_header_time,
                    R.string.alarm_time,
                    R.string.alarm_week,
                    R.string.alarm_header_voice,
                    R.string.alarm_voice_1,
                    R.string.alarm_header_snooze,
                    R.string.alarm_snooze,
                    R.string.alarm_header_volume,
                    R.string.alarm_vibration,
                    R.string.alarm_customize_volume,
                    R.string.alarm_header_illust,
                    R.string.alarm_illust,
                    -1);
        }

        /**
         * Returns the position of the given value in a one-entry list: 0 for alarm_voice_1 and -1
         * for any other value.
         */
        private int getVoiceIndex(int position) {
            List<Integer> voices = Arrays.asList(
                    R.string.alarm_voice_1);

            return voices.indexOf(position);
        }

        @Override
        public int getCount() {
            return getMenuItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getMenuItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position itself serves as the id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, a header position gives row_header, which is index 0 in rowTypes.
            int rowType = getRowType(position);
            return rowTypes.indexOf(rowType);
        }

        /**
         * A recycled convertView comes from the same view type, so it already has the layout for
         * rowType and only new rows are inflated. The label is then set, and the branch for the
         * menu entry draws its value from the current alarm.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int menuItem = getMenuItems().get(position);
            int rowType = getRowType(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(rowType, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            if (textView != null) {
                textView.setTypeface(Typeface.DEFAULT);
                // The blank row has no string id, so its text is cleared instead of being set from
                // -1.
                if (rowType == R.layout.row_blank) textView.setText(null);
                else textView.setText(menuItem);
            }

            // The seven buttons week0 to week6 map in order to indexes 0 to 6 of weekSelection and
            // of the weekday names.
            if (menuItem == R.string.alarm_week) {
                final List<Integer> weekIds = Arrays.asList(
                        R.id.week0, R.id.week1, R.id.week2,
                        R.id.week3, R.id.week4, R.id.week5, R.id.week6);
                // Names are read with the same index as the buttons, so the list needs an entry
                // for each index up to 6.
                List<String> weekdays = AlarmHelper.getWeekdayNames();
                int weekIndex = 0;

                for (final Integer weekId : weekIds) {
                    Button weekButton = (Button) convertView.findViewById(weekId);
                    if (weekButton != null) {
                        // The listener is set again on each redraw, so a recycled row acts on the
                        // current alarm; a click flips that day's flag, saves, and redraws, which
                        // repaints the button background.
                        weekButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The index is looked up from the captured button id rather than
                                // from weekIndex, because weekIndex keeps changing after the
                                // listener is created.
                                Integer index = weekIds.indexOf(weekId);
                                Boolean flag = AlarmHelper.getCurrentAlarm().weekSelection.get(index);
                                AlarmHelper.setWeekdayEnabled(index, !flag);
                                AlarmHelper.saveAlarms(getApplicationContext());
                                notifyDataSetChanged();
                            }
                        });

                        Boolean flag = AlarmHelper.getCurrentAlarm().weekSelection.get(weekIndex);
                        int bgResource = flag ? R.drawable.week_bg_on : R.drawable.week_bg;
                        // The activity's getDrawable exists from Lollipop onward; older versions
                        // go through Resources instead.
                        Drawable bg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getDrawable(bgResource) : getResources().getDrawable(bgResource);
                        weekButton.setBackground(bg);
                        weekButton.setText(weekdays.get(weekIndex));
                    }
                    // Counted outside the null check, so a missing button does not shift the days
                    // of the buttons after it.
                    weekIndex++;
                }
            } else if (menuItem == R.string.alarm_time) {
                TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
                if (textView2 != null) {
                    String value = AlarmHelper.formatCurrentAlarmTime();
                    textView2.setText(value);
                }
            } else if (menuItem == R.string.alarm_voice_1) {
                TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
                if (textView2 != null) {
                    getVoiceIndex(menuItem);
                    String value = AlarmHelper.getAlarmVoiceLabel(getApplicationContext());
                    textView2.setText(value);
                }
            } else if (menuItem == R.string.alarm_snooze) {
                TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
                if (textView2 != null) {
                    String value = AlarmHelper.getSnoozeLabelCurrent(getApplicationContext());
                    textView2.setText(value);
                }
            } else if (menuItem == R.string.alarm_vibration) {
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                if (checkBox != null) {
                    // The checked state is set before this adapter is attached as listener, so a
                    // freshly inflated row does not write back. On a reused row the listener is
                    // already attached, so a change here passes the stored value back to
                    // setAlarmVibration and saves it.
                    checkBox.setChecked(AlarmHelper.getCurrentAlarm().vibration);
                    checkBox.setOnCheckedChangeListener(this);
                }
            } else if (menuItem == R.string.alarm_customize_volume) {
                TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
                if (textView2 != null) {
                    String value = AlarmHelper.getVolumeLabel(getApplicationContext());
                    textView2.setText(value);
                }
            } else if (menuItem == R.string.alarm_illust) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                if (imageView != null) {
                    int resourceId = AlarmHelper.getAlarmIllustResourceId(getApplicationContext());
                    imageView.setImageResource(resourceId);
                }

                // The shade and the count text appear only when there is more than one
                // illustration and random mode is off; for example, 3 images without random mode
                // shows alarm_illust_random formatted with 3.
                int imageCount = AlarmHelper.getAlarmIllustCount();
                boolean isRandom = AlarmHelper.isAlarmRandomIllust();

                ImageView shadeImageView = (ImageView) convertView.findViewById(R.id.shadeView);
                if(shadeImageView != null) {
                    if(imageCount > 1 && !isRandom)
                        shadeImageView.setVisibility(View.VISIBLE);
                    else
                        shadeImageView.setVisibility(View.INVISIBLE);
                }

                TextView otherImageView = (TextView) convertView.findViewById(R.id.otherimage_txt);
                if(otherImageView != null) {
                    if(imageCount > 1 && !isRandom) {
                        otherImageView.setText(String.format(getResources().getString(R.string.alarm_illust_random), imageCount));
                        otherImageView.setVisibility(View.VISIBLE);
                    } else {
                        otherImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return rowTypes.size();
        }

        @Override
        public boolean isEnabled(int position) {
            int rowType = getRowType(position);
            // Header rows and the blank row cannot be clicked; every other row defers to
            // BaseAdapter, which enables it.
            return (rowType != R.layout.row_blank &&
                    rowType != R.layout.row_header) ?
                    super.isEnabled(position) : false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Fires on a direct tap on the vibration checkbox and also on the toggle done in
            // onItemClick; each change is stored and saved at once.
            AlarmHelper.setAlarmVibration(isChecked);
            AlarmHelper.saveAlarms(getApplicationContext());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Receives the confirmation from the snooze and volume dialogs after they have already
            // stored their choice in AlarmHelper, so here it only saves and redraws.
            AlarmHelper.saveAlarms(getApplicationContext());
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.d("AlarmActivity", "onItemClick: " + position);

            // The adapter is read back from the list; if none is set, the click is ignored.
            AlarmSettingsAdapter adapter = (AlarmSettingsAdapter) listView.getAdapter();
            if (adapter == null) return;

            int menuItem = adapter.getMenuItems().get(position);

            if (menuItem == R.string.alarm_time) {
                // The fragment keeps its listener in a plain field, so it is set before show; the
                // picked time comes back to this adapter's onTimeSet.
                TimeDialogFragment timeDialog = new TimeDialogFragment();
                timeDialog.setListener(this);
                timeDialog.show(AlarmActivity.this.getSupportFragmentManager(), "time_fragment");
            } else if (menuItem == R.string.alarm_snooze) {
                SnoozeDialogFragment snoozeDialog = new SnoozeDialogFragment();
                snoozeDialog.setListener(this);
                snoozeDialog.show(AlarmActivity.this.getSupportFragmentManager(), "snooze_fragment");
            } else if (menuItem == R.string.alarm_illust) {
                Intent intent = new Intent(getApplicationContext(), IllustActivity.class);
                AlarmActivity.this.startActivity(intent);
            } else if (menuItem == R.string.alarm_voice_1) {
                int voiceIndex = getVoiceIndex(menuItem);
                AlarmHelper.setSnoozeMinutes(voiceIndex);

                Intent intent = new Intent(getApplicationContext(), VoiceActivity.class);
                // The row's string resource id is passed as the "title" extra.
                intent.putExtra("title", menuItem);
                AlarmActivity.this.startActivity(intent);
            } else if (menuItem == R.string.alarm_vibration) {
                // Tapping anywhere on the row flips the checkbox, which triggers onCheckedChanged
                // and saves the new state.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                if (checkBox != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            } else if (menuItem == R.string.alarm_customize_volume) {
                VolumeDialogFragment volumeFragment = new VolumeDialogFragment();
                volumeFragment.setListener(this);
                volumeFragment.show(AlarmActivity.this.getSupportFragmentManager(), "custom_volume_fragment");
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only the hour and minute matter; the date part is a fixed placeholder.
            GregorianCalendar now = new GregorianCalendar(2016, 1, 1, hourOfDay, minute);
            Date alarmTime = now.getTime();
            // Stores, saves, then redraws so the time row shows the new value.
            AlarmHelper.setAlarmTime(alarmTime);
            AlarmHelper.saveAlarms(getApplicationContext());
            notifyDataSetChanged();
        }
    }

    /**
     * Forwards every dismissal of its dialog to the hosting activity when that activity implements
     * OnDismissListener, as AlarmActivity does.
     */
    public static class BaseDialogFragment extends DialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            FragmentActivity activity = getActivity();
            if (activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            }
        }
    }

    /**
     * Opens a time picker set to the current alarm's hour and minute and passes the picked time on
     * to the listener given by setListener; when no listener is set, the choice is dropped.
     */
    public static class TimeDialogFragment extends BaseDialogFragment implements
            TimePickerDialog.OnTimeSetListener {
        private TimePickerDialog.OnTimeSetListener listener;

        public void setListener(
                TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int h = AlarmHelper.getCurrentAlarmHour();
            int m = AlarmHelper.getCurrentAlarmMinute();
            // Follows the device's 12- or 24-hour setting.
            Boolean is24h = DateFormat.is24HourFormat(getActivity());

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, h, m, is24h);
            return dialog;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (listener != null) listener.onTimeSet(view, hourOfDay, minute);
        }
    }

    /**
     * Shows the snooze labels as a single-choice list with the current option checked; the first
     * tap stores the option, notifies the listener, and closes the dialog after a short delay.
     */
    public static class SnoozeDialogFragment extends BaseDialogFragment implements
            DialogInterface.OnClickListener {
        private DialogInterface.OnClickListener listener;
        /**
         * Set by the first tap, so taps made during the 350 ms before the dialog closes are
         * ignored.
         */
        private boolean dismissed = false;

        public void setListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            if (dismissed) return;
            dismissed = true;

            // which is the tapped item's position in the array returned by getSnoozeLabels.
            AlarmHelper.setSnoozeOption(which);

            if (listener != null) listener.onClick(dialog, which);
            // Close a moment later so the chosen item is visibly checked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 350);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            CharSequence[] waitTimeItems = AlarmHelper.getSnoozeLabels(getContext());
            // Position of the option shown as checked when the dialog opens.
            int index = AlarmHelper.getSnoozeOptionIndex();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(waitTimeItems, index, this);

            return builder.create();
        }
    }

    /**
     * Volume dialog built around a seek bar: position 0 turns the custom volume off, and any other
     * position becomes progress / 100 as the volume, so 40 gives 0.4.
     */
    public static class VolumeDialogFragment extends BaseDialogFragment implements
            DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

        private DialogInterface.OnClickListener listener;
        /**
         * Kept from onCreateDialog so that onClick can read the final position.
         */
        private SeekBar seekBar;

        public void setListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button is wired to this method, so the volume is stored only on
            // confirmation.
            if (seekBar != null) {
                Boolean flag = seekBar.getProgress() != 0;
                AlarmHelper.setAlarmCustomVolume(flag);

                float volume = 0;
                if (flag) volume = seekBar.getProgress() / (float) 100;
                AlarmHelper.setAlarmVolume(volume);
            }

            if (listener != null) listener.onClick(dialog, which);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_volume, null);
            builder.setView(layout);

            builder.setPositiveButton(R.string.alarm_customize_volume_ok, this);

            seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
            if (seekBar != null) {

                if (AlarmHelper.getCurrentAlarm().customizeVolume) {
                    // The stored volume is a fraction, so 0.75 becomes progress 75; the cast
                    // truncates any remainder.
                    int value = (int)(AlarmHelper.getCurrentAlarm().volume * 100);
                    seekBar.setProgress(value);
                } else {
                    seekBar.setProgress(0);
                }


                seekBar.setOnSeekBarChangeListener(this);
                // Called once directly so the label matches the starting position before any drag.
                onProgressChanged(seekBar, seekBar.getProgress(), false);
            }

            return builder.create();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Finds the label beside the seek bar through their shared parent view and returns
            // quietly if either is absent.
            View parent = (View) seekBar.getParent();
            if (parent == null) return;

            TextView textView = (TextView) parent.findViewById(R.id.textView);
            if (textView == null) return;

            if (progress == 0) {
                textView.setText(R.string.alarm_customize_volume_none);
            } else {
                // For example, progress 40 fills the format string with 40.
                String txt = getActivity().getString(R.string.alarm_customize_volume_fmt, progress);
                textView.setText(txt);
            }
        }

        /**
         * Only position changes update the label; the start and end of a touch need no handling.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

}
