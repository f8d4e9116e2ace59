/*
 * Shows a running countdown and drives it from a pause button and a stop button. startCountdown
 * fixes an end time as the current clock plus remaining, starts a 10 ms java.util.Timer whose task
 * posts to the Handler, and schedules the AlarmHelper timer. Each tick redraws the TimerView and
 * recomputes remaining from that end time. The state field decides what each click does, and
 * setState keeps the button images and enabled flags in step with it. onTimerFinished plays the
 * alarm voice, and onCompletion replays it one second later until elapsed passes totalDuration or
 * stopPlayer ends it.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.TimerActivity;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.view.TimerView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * カウントダウンタイマーのフラグメントです。
 */
public class TimerCountdownFragment extends Fragment implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Holds one of the TimerState values; setState writes it together with the buttons,
     * startCountdown writes it alone.
     */
    public int state;
    private static Point viewSize = new Point(1536, 2048);
    private TimerView timerView;
    private Timer timer;
    private CountdownTask tickTask;
    /**
     * Milliseconds left; ticks recompute it from endTime and updateTimerView clamps negatives to
     * zero.
     */
    private long remaining;
    /**
     * Clock time in milliseconds at which the countdown reaches zero, set in startCountdown.
     */
    private long endTime;
    /**
     * Created in the constructor; CountdownTask posts through it so remaining and the view are
     * changed on this Handler's thread, not on the Timer thread.
     */
    private Handler handler;

    private Button pauseButton;
    private Button stopButton;
    private ImageView backgroundImage;
    private MediaPlayer player;   //アラームの音

    /**
     * The duration that the play button restores in IDLE or STOPPED; setRemaining sets it together
     * with remaining.
     */
    private long pausedRemaining;

    /**
     * Limit for elapsed in onCompletion. It is static, so every instance shares it.
     */
    private static int totalDuration = 30;
    /**
     * Grows by getSelectedVoiceLength() each time a playback completes. startCountdown resets it to
     * zero.
     */
    private int elapsed;


    /**
     * コンストラクタ
     */
    public TimerCountdownFragment(){
        // Only the field is set here, without setState, because the buttons that setState uses
        // stay null until onViewCreated.
        state = TimerState.IDLE;
        elapsed = 0;
        handler = new Handler();
        player = null;

    }

    /**
     * 状態変化
     * @param state 変化先の状態
     */
    private void setState(int state){
        // setState only changes the button look and the field, and it needs onViewCreated to have
        // run. IDLE leaves the pause image as it is, while FINISHED and STOPPED disable pause so
        // that only stop responds.
        if(state == TimerState.RUNNING) {
            pauseButton.setBackgroundResource(R.drawable.draw_button_pause);
            stopButton.setBackgroundResource(R.drawable.draw_button_cancel);
            stopButton.setEnabled(true);
            pauseButton.setEnabled(true);
        } else if(state == TimerState.RESTART) {
            pauseButton.setBackgroundResource(R.drawable.draw_button_restart);
            stopButton.setBackgroundResource(R.drawable.draw_button_cancel);
            stopButton.setEnabled(true);
            pauseButton.setEnabled(true);
        } else if(state == TimerState.IDLE) {
            stopButton.setBackgroundResource(R.drawable.draw_button_cancel);
            stopButton.setEnabled(true);
            pauseButton.setEnabled(true);
        } else if(state == TimerState.FINISHED || state == TimerState.STOPPED) {
            stopButton.setBackgroundResource(R.drawable.draw_button_cancel);
            stopButton.setEnabled(true);
            pauseButton.setEnabled(false);
        }
        this.state = state;
    }

    /**
     * TimerViewに残り時間を反映
     */
    private void updateTimerView(){
        // A tick can compute a negative value because endTime passes between ticks. For example, 4
        // ms left and a tick 10 ms later gives -6, which shows as 0.
        if(remaining < 0) {
            remaining = 0;
        }

        timerView.setTimer(remaining);
    }

    /**
     * setter
     * @param remaining
     */
    public void setRemaining(long remaining){
        // Keeping a copy lets a later start from IDLE or STOPPED begin again from the full
        // duration.
        this.remaining = remaining;
        pausedRemaining = remaining;
    }


    /**
     * タイマーを開始します。
     * @param context
     */
    public void startCountdown(final Context context) {
        // A new Timer is made on each call because a cancelled Timer cannot schedule again. The
        // end time is taken from the current remaining, so a resume continues: 42000 ms left and a
        // resume at time T give endTime T + 42000.
        timer = new Timer();
        tickTask = new CountdownTask();
        timer.scheduleAtFixedRate(tickTask, 0, 10);
        Calendar currentTime = Calendar.getInstance();
        endTime = currentTime.getTimeInMillis() + remaining;

        AlarmHelper.setTimerDuration(remaining);
        AlarmHelper.startTimer(context);

        // The state field is written directly and the buttons are left as they are; the callers in
        // onClick call setState themselves.
        state = TimerState.RUNNING;
        elapsed = 0;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The cast needs the host to be an AppCompatActivity, and a ClassCastException is thrown
        // otherwise.
        final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();

        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.equals(pauseButton)) {
            if (state == TimerState.RUNNING) {
                // Pausing keeps remaining at the last tick's value, and startCountdown later
                // resumes from that value.
                timer.cancel();
                timer = null;
                AlarmHelper.cancelTimer(getActivity().getApplicationContext());
                setState(TimerState.RESTART); //一時停止
            } else if (state == TimerState.RESTART) {
                startCountdown(getActivity().getApplicationContext());
                setState(TimerState.RUNNING);
            } else if (state == TimerState.IDLE || state == TimerState.STOPPED) {
                // Starting from IDLE or STOPPED reloads the saved full duration, because stop
                // leaves remaining at 0.
                remaining = pausedRemaining;
                setState(TimerState.RUNNING);
                startCountdown(getActivity().getApplicationContext());
            }

        } else if (view.equals(stopButton)) {
            if (state == TimerState.RUNNING) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // Zeroing remaining before updateTimerView makes the display read 0 at once.
                remaining = 0;
                AlarmHelper.cancelTimer(getActivity().getApplicationContext());
                setState(TimerState.STOPPED);
                updateTimerView();

                final FragmentActivity activity = getActivity();
                if (activity instanceof TimerActivity) {
                    ((TimerActivity) activity).showSetting();
                }
            } else if (state == TimerState.FINISHED || state == TimerState.STOPPED || state == TimerState.RESTART) {
                // Used when the alarm is sounding or paused. It silences playback before going
                // back to the setting page.
                stopPlayer();
                setState(TimerState.STOPPED);

                final FragmentActivity activity = getActivity();
                if (activity instanceof TimerActivity) {
                    ((TimerActivity) activity).showSetting();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With a voice length of 8, elapsed runs 8, 16, 24, 32, and only the fourth completion
        // stops, since 30 < 32.
        elapsed = elapsed + AlarmHelper.getSelectedVoiceLength();

        if(totalDuration < elapsed) {
            stopPlayer();
            setState(TimerState.STOPPED);
            return;
        }

        // The replay waits 1000 ms, and playAlarm does nothing once the fragment has no activity.
        android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAlarm();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticks end with the fragment; the AlarmHelper timer still rings at the end.
        if (timer != null) timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_timer_countdown, container, false); //レイアウトを設定
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // イラストの表示
        backgroundImage.setImageResource(AlarmHelper.getSelectedIllustResourceId(getActivity().getApplicationContext()));
    }

    /**
     * Viewを作成
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        timerView = (TimerView) view.findViewById(R.id.timerview);

        timerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every global layout pass, so the digits are laid out again
                // after each layout, always with the same viewSize.
                timerView.layoutDigits(AlarmHelper.getTimerMarkup(), viewSize);
            }
        });

        pauseButton = (Button) view.findViewById(R.id.pause_btn);
        pauseButton.setOnClickListener(this);
        stopButton = (Button) view.findViewById(R.id.stop_btn);
        stopButton.setOnClickListener(this);

        backgroundImage = (ImageView) view.findViewById(R.id.timerbg_img);
        // It is set again in onResume so that an illustration chosen on another screen shows on
        // return.
        backgroundImage.setImageResource(AlarmHelper.getSelectedIllustResourceId(getActivity().getApplicationContext()));
    }

    public void onTimerFinished(){
        // FINISHED is set before playback so that pause is disabled while the voice sounds.
        setState(TimerState.FINISHED);
        playAlarm();
    }



    /**
     * カウントダウン
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // run executes on the Timer thread and only posts. Because redraw comes before
            // recompute, the display lags one tick; once remaining is at or below 0, the next tick
            // zeroes it and cancels the Timer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //残り時間を表示
                    updateTimerView();

                    //残り時間をカウントダウン
                    if (remaining > 0) {
                        Calendar currentTime = Calendar.getInstance();
                        remaining = endTime - currentTime.getTimeInMillis();
                    } else {
                        remaining = 0;
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
	 * 設定したVoiceを再生します。
	 */
	private void playAlarm(){
		// 設定したVoiceを取得して再生
		if(getActivity() != null){
			// The fragment is passed as the MediaPlayer.OnCompletionListener, which links playback
			// to onCompletion.
			AlarmHelper.playAlarmVoice(AlarmHelper.getSelectedVoiceRawId(getActivity()), this, getActivity());
		}
    }


	/**
	 * 音を止め、MediaPlayerを解放します。
	 */
	private void stopPlayer() {
        // Setting elapsed to the limit means a completion that still arrives, with a positive
        // voice length, passes totalDuration and stops rather than scheduling a replay.
        elapsed = totalDuration;
        AlarmHelper.stopSound();

        // stop on a MediaPlayer in the wrong state throws IllegalStateException; it is printed
        // here, and release is then skipped.
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
	}


    /**
     * タイマー状態を表す定数
     */
    private static class TimerState{
        /**
         * RESTART marks the paused state, in which the pause button shows the restart image.
         */
        public static int IDLE = 0;
        public static int RUNNING = 1;
        public static int RESTART = 2;
        public static int FINISHED = 3;
        public static int STOPPED = 4;
    }

}
