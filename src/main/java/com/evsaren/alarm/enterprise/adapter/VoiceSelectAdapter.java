/*
 * Binds a list of voice ids to checkable rows. Each id is looked up through AlarmHelper for its
 * text, and the row position is compared with AlarmHelper's selected voice to set the check box.
 * One click listener per row serves the row, the check box and the play button. A play-button tap
 * first plays the clip, then every tap is reported with the holder's position and the tapped view,
 * so the listener tells a preview from a selection by the view.
 */
package com.evsaren.alarm.enterprise.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.VoiceClip;
import com.evsaren.alarm.enterprise.view.CheckViewHolder;

import java.util.List;

/**
 * One row per voice, checked for the selected voice. Row taps and preview taps both go to the
 * listener, with the tapped view; a preview tap also plays the voice.
 */
public class VoiceSelectAdapter extends RecyclerView.Adapter<CheckViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    private final List<String> voiceIds;
    private final Activity activity;
    private final ItemClickListener listener;

    public VoiceSelectAdapter(List<String> voiceIds, Activity activity, ItemClickListener listener) {
        this.voiceIds = voiceIds;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return voiceIds.size();
    }

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_voice_preview, parent, false);
        return new CheckViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckViewHolder holder, int position) {
        // The position is kept on the holder and read at click time, so a recycled holder reports
        // the row it shows now, not the one it was first bound to.
        holder.position = position;
        final VoiceClip voice = AlarmHelper.getVoice(voiceIds.get(position));
        holder.titleText.setText(voice.text);
        // The check compares AlarmHelper's selected voice with the list position, not with the
        // voice id.
        holder.checkBox.setChecked(AlarmHelper.getSelectedVoice() == position);
        // Every bind resets the button image, whatever it showed for the row that used this holder
        // before.
        holder.button.setImageResource(R.drawable.button_play);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == holder.button) {
                    AlarmHelper.playVoice(AlarmHelper.getVoiceResourceId(activity, voice), null, activity);
                }
                listener.onItemClick(holder.position, v);
            }
        };
        holder.view.setOnClickListener(click);
        holder.checkBox.setOnClickListener(click);
        holder.button.setOnClickListener(click);
    }
}
