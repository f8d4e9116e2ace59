/*
 * Keeps a voice row's text, preview button and lock image, found once from the row view, for an
 * adapter to bind, plus a public position field it may set; toString appends the voice text.
 */
package com.evsaren.alarm.enterprise.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.R;

public class VoiceViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final TextView voiceText;
    public final AppCompatImageButton previewButton;
    public final ImageView lockImage;
    public int position;

    public VoiceViewHolder(View view) {
        super(view);
        this.view = view;
        voiceText = view.findViewById(R.id.productvoice_text);
        previewButton = view.findViewById(R.id.button_preview);
        lockImage = view.findViewById(R.id.lock_image);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + voiceText.getText() + "'";
    }
}
