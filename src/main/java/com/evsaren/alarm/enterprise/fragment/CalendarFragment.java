/*
 * Shows the illustration for one month and changes it when the month grid reports another month.
 * The fragment hands itself to the host in onAttach as the CalendarCallback. The month is kept in
 * a field, so a change that arrives early is applied when onCreateView calls onMonthChanged with
 * it.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.calendar.CalendarCallback;

import java.util.Calendar;

/**
 * The calendar page: the picture of the month that the floating month grid shows.
 */
public class CalendarFragment extends Fragment implements CalendarCallback {

    public interface CalendarListener {
        void onCalendarReady(Fragment fragment);
    }

    private ImageView monthImage;
    /**
     * Starts at the current 0-based month from Calendar, so the page shows this month until a
     * change arrives.
     */
    private int month = Calendar.getInstance().get(Calendar.MONTH);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing CalendarListener learns of the fragment; with any other host,
        // month changes never reach it.
        if (context instanceof CalendarListener) {
            ((CalendarListener) context).onCalendarReady(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        monthImage = (ImageView) view.findViewById(R.id.imageView);
        onMonthChanged(month);
        return view;
    }

    /**
     * Receives the 0-based month shown by the month grid; it may come before the view exists.
     */
    @Override
    public void onMonthChanged(int month) {
        this.month = month;
        if (monthImage != null) {
            monthImage.setImageResource(AlarmHelper.getMonthIllustResourceId(getContext(), month));
        }
    }
}
