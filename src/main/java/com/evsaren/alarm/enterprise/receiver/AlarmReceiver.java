/*
 * On an alarm broadcast, reads alarm_index, which is -1 when absent, and starts MainActivity with
 * that same index.
 */
package com.evsaren.alarm.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsaren.alarm.enterprise.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int index = intent.getIntExtra("alarm_index", -1);
        Log.d(AlarmReceiver.class.getSimpleName(), "onReceive: " + index);
        Intent signalling = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses a
        // MainActivity already in the task and closes the activities above it.
        signalling.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        signalling.putExtra("alarm_index", index);
        context.startActivity(signalling);
    }
}
