/*
 * Lists the enabled alarm voices below a leading "all random" row, letting the user tick voices
 * for the alarm and preview each one. Row n shows voice n - 1 of voiceNames, while
 * selectedPosition holds a voice index, so the two differ by one throughout. Ticks and row taps
 * are not applied here; they go to the OnRowActionListener, and the rows are then rebound from
 * AlarmHelper's alarm state. A purchase result reloads the voice ids and rebuilds every row.
 */
package com.evsaren.alarm.enterprise.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;
import com.evsaren.alarm.enterprise.alarmstore.VoiceClip;

import java.util.List;

public class VoicePreviewAdapter extends RecyclerView.Adapter implements AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener, PurchaseManager.PurchaseListener {

    private final Context context;
    private final Activity activity;
    /**
     * Read from AlarmHelper at construction and again after each purchase result.
     */
    private List<String> voiceNames;
    private final OnRowActionListener listener;

    /**
     * Voice index of the voice being previewed, or -1 when none is.
     */
    int selectedPosition = -1;

    public VoicePreviewAdapter(Activity activity, OnRowActionListener listener) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.listener = listener;
        voiceNames = AlarmHelper.getEnabledVoiceIds();
    }

    @Override
    public int getItemCount() {
        // Example: 4 enabled voices give 5 rows.
        return voiceNames.size() + 1;
    }

    public com.evsaren.alarm.enterprise.view.CheckViewHolder createPreview(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_voice_preview, parent, false);
        return new com.evsaren.alarm.enterprise.view.CheckViewHolder(view);
    }

    public void bindPreview(final com.evsaren.alarm.enterprise.view.CheckViewHolder holder, final int position) {
        holder.position = position;

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the row index and the touched view; the checkbox handler below
                // passes the checkbox instead.
                if (listener != null)
                    listener.onRowAction(holder.position, holder.view);

                notifyDataSetChanged();
            }
        });

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // row 0 is the "all random" entry, so voices start at row 1
                playVoice(position -1);
                notifyDataSetChanged();
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRowAction(holder.position, holder.checkBox);

                notifyDataSetChanged();
            }
        });

        if (position == 0) {
            holder.titleText.setText(R.string.alarm_voice_allrandom);
        } else {
            VoiceClip voice = AlarmHelper.getVoice(voiceNames.get(position - 1));
            holder.titleText.setText(voice.text);
        }

        // While random is on, voice rows are disabled and shown unticked, leaving only the random
        // row active.
        if (AlarmHelper.isAlarmRandomVoice() && position > 0) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }

        // Row 0 shows the random flag; a voice row is ticked only if its voice is in the alarm and
        // random is off.
        holder.checkBox.setChecked(position == 0 ? AlarmHelper.isAlarmRandomVoice() : AlarmHelper.indexOfVoiceInAlarm(position - 1) >= 0 && !AlarmHelper.isAlarmRandomVoice());


        if (position == 0) {
            holder.button.setVisibility(View.INVISIBLE);
        } else {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setEnabled(true);
        }

        // With nothing playing selectedPosition is -1, which equals row 0's position - 1, so the
        // position check keeps the random row from showing as playing.
        if (selectedPosition == position -1 && position > 0) {
            holder.button.setImageResource(R.drawable.button_play_on);
        } else {
            holder.button.setImageResource(R.drawable.button_play);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreview((com.evsaren.alarm.enterprise.view.CheckViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPreview(parent, viewType);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registered here and removed in onDetachedFromRecyclerView, so the two must stay paired.
        PurchaseManager.addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        PurchaseManager.removeListener(this);
    }

    @Override
    public void onPurchaseResult(int state) {
        // Reloads the enabled voices and then rebinds every row from the new list.
        AlarmHelper.refreshEnabledVoices();
        voiceNames = AlarmHelper.getEnabledVoiceIds();
        notifyDataSetChanged();
    }

    /**
     * Takes a voice index; pressing the voice already playing stops it and clears the selection
     * rather than restarting it.
     */
    private void playVoice(final int position) {
        if (context == null)
            return;

        final VoiceClip voice = AlarmHelper.getVoice(voiceNames.get(position));

        if (selectedPosition == position) {
            AlarmHelper.stopSound();
            selectedPosition = -1;
            notifyDataSetChanged();
            return;
        }
        final int resourceId = AlarmHelper.getVoiceResourceId(context, voice);
        // This adapter is the playback callback, so the handlers below clear the playing icon when
        // playback ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmHelper.playVoice(resourceId, VoicePreviewAdapter.this, VoicePreviewAdapter.this.activity);
            }
        }).start();

        this.selectedPosition = position;
        // notifyItemChanged gets the row index, which is the voice index plus one, e.g. voice 2 is row 3.
        notifyItemChanged(position + 1);
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        AlarmHelper.stopSound();

        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // Unlike onMarkerReached, this clears the playing state without stopping the sound.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("AlarmRecyclerAdapter", "onCompletion: ");
        // Releases the finished MediaPlayer, then returns the play icon to its idle image.
        mp.release();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public interface OnRowActionListener {
        public void onRowAction(int position, View view);
    }

}
