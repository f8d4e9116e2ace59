/*
 * Calls AlarmHelper.initialize, then opens TimerActivity with timer set to 1 and the voice and
 * illust extras copied over, each 0 when absent.
 */
package com.evsaren.alarm.enterprise.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsaren.alarm.enterprise.TimerActivity;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmHelper.initialize(context);

        Intent i = new Intent(context, TimerActivity.class);
        // NEW_TASK is required because the start comes from a receiver context rather than an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("timer", 1);
        i.putExtra("voice", intent.getIntExtra("voice", 0));
        i.putExtra("illust", intent.getIntExtra("illust", 0));
        context.startActivity(i);
    }
}
