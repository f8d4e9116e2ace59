package com.evsaren.alarm.enterprise.calendar;

public interface CalendarCallback {
    /**
     * Receives the 0-based month that the month grid now shows.
     */
    void onMonthChanged(int month);
}
