/*
 * On broadcast, calls AlarmHelper.loadAlarms and then AlarmHelper.clearSnoozeAndSave with the
 * receiving context, in that order.
 */
package com.evsaren.alarm.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

public class AlarmClearedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmHelper.loadAlarms(context);
        AlarmHelper.clearSnoozeAndSave(context);
    }
}
