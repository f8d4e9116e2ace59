/*
 * Shows the time and the next alarm text. While the fragment is resumed it repaints
 * DigitalClockView and refreshes the text once a second. One Runnable on the fragment's Handler
 * reposts itself every 1000 ms; onResume runs it at once and onPause removes it, so no tick fires
 * while paused. On each global layout the digits are laid out from AlarmHelper's clock markup
 * against the fixed picture size. The host can call playTapAnimation to pulse the clock.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.view.DigitalClockView;

/**
 * The clock page: the current time drawn by DigitalClockView over the clock picture, and the
 * next alarm. Both are refreshed every second while the page is resumed.
 */
public class ClockFragment extends Fragment {

    /**
     * The clock page reports itself through the same onCalendarReady as the calendar page.
     */
    public interface ClockListener extends CalendarFragment.CalendarListener {
    }

    /**
     * Pixel size of the clock picture, the coordinates of clock_markup.
     */
    private static Point clockSize = new Point(384, 512);
    private DigitalClockView clockView;
    private TextView nextAlarmText;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and
     * tick runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This only asks DigitalClockView to draw again; the tick itself holds no time.
            clockView.invalidate();
            nextAlarmText.setText(AlarmHelper.getNextAlarmText(getContext()));
            // Reposting from inside run keeps a single chain going; onPause removes the pending
            // post and so ends it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ClockListener) {
            ((ClockListener) context).onCalendarReady(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock, container, false);
        nextAlarmText = (TextView) view.findViewById(R.id.textView);
        clockView = (DigitalClockView) view.findViewById(R.id.clockView);
        clockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout, not just the first, so the digits follow later size
                // changes.
                clockView.layoutDigits(AlarmHelper.getClockMarkup(), clockSize);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the tick directly refreshes at once instead of a second later, and starts the
        // chain. It relies on onCreateView having set both views, which the fragment lifecycle
        // does before onResume.
        tick.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    public void playTapAnimation() {
        if (clockView == null) {
            // Before onCreateView has run there is no view to animate, so the call does nothing.
            return;
        }
        ScaleAnimation animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        // The clock scales from 1 to 1.1 about its center over 150 ms, then one reversed repeat
        // brings it back to 1, so one pulse lasts 300 ms.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        clockView.startAnimation(animation);
    }
}
