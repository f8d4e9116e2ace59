/*
 * Lets the user choose a timer length, a voice and an illustration, and starts the timer.
 * onViewCreated puts a start button in the action bar's custom view. It sets a minute picker to
 * 0–99 and a seconds picker whose indexes 0–11 display 0–55 in steps of 5, and fills both from the
 * stored duration or with 3:00. The voice and illustration buttons open their selection
 * activities. Start stores minutes and index × 5 seconds in AlarmHelper, switches a TimerActivity
 * host to the countdown page and starts the AlarmHelper timer; onResume refreshes both buttons.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.evsaren.alarm.enterprise.IllustActivity;
import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.TimerActivity;
import com.evsaren.alarm.enterprise.VoiceActivity;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * タイマー設定のフラグメントです。
 */
public class TimerSettingFragment extends Fragment implements View.OnClickListener {

    private ImageButton startButton;

    private Button voiceButton;
    private ImageButton illustButton;

    private NumberPicker minutePicker;
    private NumberPicker  secondPicker;

    /**
     * イベントリスナー
     * @param view
     */
	@Override
	public void onClick(View view) {
		// The intent stays null for the start button, so only the two selection buttons launch an
		// activity.
		Intent intent = null;
		
		if (view.equals(illustButton)) { // イラスト
			intent = new Intent(getActivity(), IllustActivity.class);
			// Each selection screen receives the value 2 under its own key, and the voice screen
			// also gets a title string resource id as an int.
			intent.putExtra("MODE", 2);
		}else if (view.equals(voiceButton)) { // 音
			intent = new Intent(getActivity(), VoiceActivity.class);
			intent.putExtra("VMODE", 2);
			intent.putExtra("title", R.string.timer_voice_title);
		} else if(view.equals(startButton)) { // スタート

            // タイマー開始
            AlarmHelper.setTimerDurationMinSec(minutePicker.getValue(), secondPicker.getValue()*5);

            // By this point the picker index has been turned into seconds, so index 7 stores 35 s.
            final FragmentActivity activity = getActivity();
            if(activity instanceof TimerActivity){
                ((TimerActivity) activity).showTimer();
            }
            // The timer is started after the page switch, with the application context.
            AlarmHelper.startTimer(getActivity().getApplicationContext());
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.fragment_timersetting, container, false); //レイアウトを設定
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

        // イラストの表示のため
		int resId = AlarmHelper.getSelectedIllustSmallResourceId(getActivity().getApplicationContext());
        illustButton.setImageResource(resId);

        // ボイスの表示のため
		voiceButton.setText(AlarmHelper.getSelectedVoiceLabel(getActivity()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // If the action bar is null, no start button is found and startButton stays null.
        final android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.timer_activity);
            // The custom view flag has to be among the options for the start button's custom bar
            // to show next to the title.
            actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP | android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE
                    | android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(R.layout.custombar_timersetting);

            startButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.timer_startbutton);
            startButton.setOnClickListener(this);
        }

        minutePicker = (NumberPicker) view.findViewById(R.id.minute_picker);
        secondPicker = (NumberPicker) view.findViewById(R.id.second_picker);

        // 分(最小・最大)
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(99);

        // 秒(最大)
        secondPicker.setMaxValue((int)Math.floor(60/5)-1);
        // The maximum is 60 / 5 - 1 = 11, so the indexes 0–11 display as 0, 5, ..., 55 and the
        // value read back is an index, not seconds.
        secondPicker.setFormatter(new NumberPicker.Formatter() {
            // 取り出したnumpickerから5の倍数にした値を取得できるように
            public String format(int value) {
                return "" + value * 5;
            }
        });

        // 時間を保存しておいた場合、その時間をセットする
        if(AlarmHelper.getTimerDuration() > 0){
            // A UTC calendar makes SECOND follow the raw millisecond count, with no time zone
            // offset.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The duration is read as whole minutes and, through a UTC calendar, the seconds. For
            // example, 215 000 ms gives 3 minutes and SECOND 35, and 4 530 000 ms gives 75 minutes.
            calendar.setTimeInMillis(AlarmHelper.getTimerDuration());

            minutePicker.setValue((int) (AlarmHelper.getTimerDuration() / 60000));
            // Seconds are rounded down to a step of 5, so 37 s gives index 7, which shows 35.
            secondPicker.setValue((int)Math.floor(calendar.get(Calendar.SECOND) / 5));

            minutePicker.invalidate();
            secondPicker.invalidate();
        }else{
            // With no stored duration (zero or less), the pickers start at 3 minutes 0 seconds.
            minutePicker.setValue(3);
            secondPicker.setValue(0);
        }

		voiceButton = (Button) view.findViewById(R.id.timer_voice_btn);
        // The label is refreshed again in onResume, after a return from the voice screen.
        voiceButton.setText(AlarmHelper.getSelectedVoiceLabel(getActivity())); // 初期値設定
        voiceButton.setOnClickListener(this);

		illustButton = (ImageButton) view.findViewById(R.id.timer_illust_btn);
		illustButton.setOnClickListener(this);
	}
}
