/*
 * Shows the voice rows of the alarm being edited and turns each row action into an AlarmHelper
 * change, saving all alarms after each one. Row 0 is the all-random switch, so a voice row's
 * position is one more than its voice index.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.adapter.VoicePreviewAdapter;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

/**
 * The voices of the alarm being edited: row 0 flips all-random, row n adds or removes voice n - 1.
 */
public class AlarmVoiceFragment extends Fragment implements VoicePreviewAdapter.OnRowActionListener {

    public static AlarmVoiceFragment newInstance() {
        return new AlarmVoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_voice_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the activity and this fragment, so its row taps arrive in onRowAction.
        recyclerView.setAdapter(new VoicePreviewAdapter(getActivity(), this));
        return recyclerView;
    }

    @Override
    public void onRowAction(int position, View view) {
        if (position == 0) {
            if (AlarmHelper.isAlarmRandomVoice()) {
                AlarmHelper.clearRandomAllVoice();
            } else {
                AlarmHelper.setRandomAllVoice();
            }
        } else if (AlarmHelper.isAlarmRandomVoice()) {
            // Picking a voice ends all-random with that voice alone.
            AlarmHelper.clearRandomAllVoice();
            AlarmHelper.setVoiceForAlarm(position - 1);
        } else if (AlarmHelper.indexOfVoiceInAlarm(position - 1) < 0) {
            // Outside all-random the tap toggles. For row 3, voice 2 is added when
            // indexOfVoiceInAlarm gives a negative index, and removed when it is already in the
            // alarm.
            AlarmHelper.addVoiceToAlarm(position - 1);
        } else {
            AlarmHelper.removeVoiceFromAlarm(position - 1);
        }
        // Saving runs after every branch, so each toggle is stored at once through getContext(),
        // which needs the fragment to be attached.
        AlarmHelper.saveAlarms(getContext());
    }
}
