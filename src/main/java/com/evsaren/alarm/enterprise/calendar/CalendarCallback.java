package com.evsaren.alarm.enterprise.calendar;

public interface CalendarCallback {
    /**
     * Receives the request code of a finished permission request.
     */
    void onPermissionResult(int requestId);
}
