/*
 * Runs the full-screen alarm ring: it wakes the screen over the keyguard, draws a live clock and
 * date, plays the alarm voice, vibrates and, for calendar-linked alarms, shows the event as a
 * toast and a notification. Playback is chained: each time the sound ends, a completion callback
 * adds the clip length to ringElapsed and posts the next play a second later, until the total
 * passes ringLimit. The Stop button clears the snooze and finishes. The Snooze button and the Back
 * key bring up SnoozeDialogFragment, and choosing an item there records the snooze and finishes.
 * stopVoice, called by both buttons and by onDestroy, ends the chain by filling the budget and
 * removing the waiting replay.
 */
package com.evsaren.alarm.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil;
import com.evsaren.alarm.enterprise.view.DigitalClockView;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RingActivity extends AppCompatActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener {
    /**
     * Total playback allowed per ring, in whatever units getAlarmVoiceLength reports; it is
     * static, so every instance shares one value.
     */
    private static int ringLimit = 90;
    private ImageView illustView;
    private DigitalClockView clockView;
    private TextView dateTextView;
    private Timer clockTimer;
    /**
     * True while a snooze dialog should be visible; showSnoozeDialog sets it, Back flips it and
     * onDismiss clears it.
     */
    private Boolean snoozeShowing = false;
    /**
     * Sum of clip lengths played so far in this ring; onCreate sets it to 0 before the first play
     * and stopVoice forces it to ringLimit.
     */
    private int ringElapsed = 0;
    // Posts the replays, so that stopping removes the one still waiting.
    private final Handler replayHandler = new Handler();

    /**
     * Snooze picker that lists AlarmHelper's snooze labels and forwards the tapped item index to
     * its listener, which RingActivity uses to record the snooze and finish.
     */
    public static class SnoozeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        private DialogInterface.OnClickListener listener;
        /**
         * Set on the first tap, so a second tap before dismissal is not forwarded twice.
         */
        private boolean snoozeSelect = false;

        public void setListener(DialogInterface.OnClickListener onClickListener) {
            this.listener = onClickListener;
        }

        public void onClick(DialogInterface dialogInterface, int which) {
            if (!this.snoozeSelect) {
                this.snoozeSelect = true;
                // The listener comes only from setListener; an instance created without one
                // records the tap but forwards nothing.
                if (this.listener != null) {
                    this.listener.onClick(dialogInterface, which);
                }
            }
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CharSequence[] ringSnoozeLabels = AlarmHelper.getRingSnoozeLabels(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(ringSnoozeLabels, this);
            builder.setCancelable(false);
            return builder.create();
        }

        public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            Activity activity = getActivity();
            // Hands the dismissal to the host activity, so RingActivity can clear snoozeShowing
            // and hide the system bars again.
            if (activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
            }
        }
    }

    private void showSnoozeDialog(Boolean show) {
        // The check compares Boolean references. This works because every value passed here comes
        // from autoboxing, which returns the cached TRUE and FALSE instances.
        // onDismiss sets the flag back to false.
        if (show != this.snoozeShowing) {
            this.snoozeShowing = show;
            // A new fragment is built each time; the flag check above keeps a second one from
            // stacking while one is shown.
            SnoozeDialogFragment snoozeDialogFragment = new SnoozeDialogFragment();
            snoozeDialogFragment.setListener(this);
            snoozeDialogFragment.show(getFragmentManager(), "snooze_fragment");
        }
    }

    // Hides the system bars while ringing.
    private void hideSystemUi() {
        // Versions above Honeycomb and below KitKat get a raw flag value, while KitKat and later
        // get sticky immersive mode with the navigation bar hidden. Honeycomb and earlier change
        // nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void showSystemUi() {
        // The condition reduces to SDK_INT <= HONEYCOMB. It returns early only there, which mirrors
        // the first branch of hideSystemUi.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    // Turns the screen on, keeps it on and shows the activity over the keyguard.
    private void keepScreenAwake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void startVoice() {
        // Passes this activity for both callback parameters, since it implements both the
        // MediaPlayer completion listener and the AudioTrack position listener.
        AlarmHelper.playAlarmVoice(AlarmHelper.getAlarmVoiceRawId(this), this, this);
    }

    // Marks the ring as finished so that no further playback is scheduled, and drops a replay
    // that is already waiting.
    private void stopVoice() {
        // Once the budget is full, a completion callback that adds any positive clip length goes
        // past ringLimit and posts nothing.
        this.ringElapsed = ringLimit;
        this.replayHandler.removeCallbacksAndMessages(null);
        AlarmHelper.stopSound();
    }

    private void cancelVibration() {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // The item position which is the chosen snooze option.
        AlarmHelper.countUpSnoozeWithSelection(which, this);
        // Finishing ends the ring, and onDestroy then stops the sound, the vibration and the clock
        // timer.
        finish();
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Example: if each clip counted 30, the totals go 30, 60, 90, 120. Since 90 is not above
        // the limit of 90, a fourth play starts, and only 120 stops the chain.
        this.ringElapsed += AlarmHelper.getAlarmVoiceLength();
        mediaPlayer.release();
        if (ringLimit < this.ringElapsed) {
            Log.d("RingActivity", "onPeriodicNotification: finished");
            return;
        }
        // Waits one second between plays. Posting through replayHandler lets stopVoice cancel this
        // replay if the ring is stopped during the gap.
        replayHandler.postDelayed(new Runnable() {
            public void run() {
                AlarmHelper.playAlarmVoice(AlarmHelper.getAlarmVoiceRawId(RingActivity.this), RingActivity.this, RingActivity.this);
            }
        }, 1000);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RingActivity", "onCreate: ");
        // Counts this ring as a snooze step first; the Stop button later clears the count through
        // clearSnoozeAndSave.
        AlarmHelper.incrementSnooze(this);
        setContentView(R.layout.activity_ring);
        keepScreenAwake();
        this.clockView = (DigitalClockView) findViewById(R.id.clockView);
        this.dateTextView = (TextView) findViewById(R.id.textView);
        // The Timer runs on its own thread, so each 100 ms tick posts back to the clock view's
        // thread before touching views. The first tick runs with no delay.
        this.clockTimer = new Timer();
        this.clockTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                RingActivity.this.clockView.post(new Runnable() {
                    public void run() {
                        RingActivity.this.clockView.invalidate();
                        RingActivity.this.dateTextView.setText(AlarmHelper.formatCurrentDate(RingActivity.this.getApplicationContext()));
                    }
                });
            }
        }, 0, 100);
        this.illustView = (ImageView) findViewById(R.id.imageView);
        this.illustView.setImageResource(AlarmHelper.getReceivedAlarmIllustResourceId(this));
        Button stopButton = (Button) findViewById(R.id.button);
        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Marks the ring stopped and clears the saved snooze count before silencing
                    // sound and vibration.
                    AlarmHelper.setRingStopped(true);
                    AlarmHelper.clearSnoozeAndSave(RingActivity.this.getApplicationContext());
                    RingActivity.this.stopVoice();
                    RingActivity.this.cancelVibration();
                    // For a calendar-linked alarm (scheduleId above 0), setTimerDuration is
                    // applied to the ringing alarm's index and the alarm list is saved.
                    if (AlarmHelper.getRingingAlarm().scheduleId > 0) {
                        AlarmHelper.setTimerDuration(AlarmHelper.getRingingAlarmIndex());
                        AlarmHelper.saveAlarms(RingActivity.this.getApplicationContext());
                    }
                    RingActivity.this.finish();
                }
            });
        }
        Button snoozeButton = (Button) findViewById(R.id.button2);
        if (snoozeButton != null) {
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Sound and vibration stop before the picker appears; picking an item then
                    // finishes the activity through onClick.
                    RingActivity.this.stopVoice();
                    RingActivity.this.cancelVibration();
                    RingActivity.this.showSnoozeDialog(true);
                }
            });
        }
        if (AlarmHelper.getRingingAlarm().customizeVolume) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sets the alarm stream to the alarm's fraction of the maximum, rounded up: with a
            // maximum of 7 and a volume of 0.5, ceil(3.5) gives 4. The final 0 passes no UI flags.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.ceil((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * AlarmHelper.getRingingAlarm().volume), 0);
        }
        if (AlarmHelper.getRingingAlarm().vibration) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 1000, 400}, 0);
        }
        if (AlarmHelper.getRingingAlarm().scheduleId > 0) {
            // The calendar id comes from the EventCalendarId preference, with -1 as the default; a
            // null event skips both the toast and the notification.
            CalendarUtil.CalendarEvent event = CalendarUtil.getEvent(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("EventCalendarId", -1), AlarmHelper.getRingingAlarm().scheduleId.longValue());
            if (event != null) {
                getApplicationContext().getResources().getDrawable(AlarmHelper.getReceivedAlarmIllustResourceId(this));
                String timeText;
                // With no pattern given, SimpleDateFormat uses the default locale's short date and
                // time style.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                if (event.allDay) {
                    timeText = getResources().getString(R.string.schedule_allday);
                } else {
                    timeText = simpleDateFormat.format(event.startTime.getTime()) + " ~ " + simpleDateFormat.format(event.endTime.getTime());
                }
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "Schedule").setContentTitle(event.title).setContentText(timeText).setSmallIcon(R.drawable.push_icon).build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Toast toast = Toast.makeText(this, event.title + "\n" + timeText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                // Notification id 0 is fixed, so a later schedule ring replaces this notification
                // instead of adding a second one.
                notificationManager.notify(0, notification);
            }
        }
        // Starts the budget at zero before the first play, whose completion callback begins the
        // replay chain.
        this.ringElapsed = 0;
        startVoice();
        // Applies the wake and keyguard flags once more, three seconds after creation, in addition
        // to the call in onResume.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                RingActivity.this.keepScreenAwake();
            }
        }, 3000);
    }

    protected void onDestroy() {
        super.onDestroy();
        stopVoice();
        cancelVibration();
        // Cancelling stops further clock ticks, and purge then drops the cancelled tasks from the
        // timer's queue.
        this.clockTimer.cancel();
        this.clockTimer.purge();
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the flag lets Back or the Snooze button open a new dialog.
        this.snoozeShowing = false;
        hideSystemUi();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed by returning true, so the default handling does not run. The key
        // toggles the snooze dialog instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showSnoozeDialog(!this.snoozeShowing);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onMarkerReached(AudioTrack audioTrack) {
    }

    public void onPeriodicNotification(final AudioTrack audioTrack) {
        // Applies the same budget rule as onCompletion to playback through an AudioTrack; the
        // track is released before any replay is posted.
        this.ringElapsed += AlarmHelper.getAlarmVoiceLength();
        audioTrack.release();
        if (ringLimit < this.ringElapsed) {
            Log.d("RingActivity", "onPeriodicNotification: finished");
        } else {
            replayHandler.postDelayed(new Runnable() {
                public void run() {
                    AlarmHelper.playAlarmVoice(AlarmHelper.getAlarmVoiceRawId(RingActivity.this), RingActivity.this, RingActivity.this);
                }
            }, 1000);
        }
    }

    protected void onResume() {
        super.onResume();
        // Each resume hides the bars and applies the window flags again; onStop shows the bars
        // again.
        hideSystemUi();
        keepScreenAwake();
    }

    protected void onStop() {
        super.onStop();
        showSystemUi();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so the clock is resized on every focus change of
        // the window.
        this.clockView.resizeToView();
    }
}
