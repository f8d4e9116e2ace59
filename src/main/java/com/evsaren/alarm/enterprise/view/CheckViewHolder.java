/*
 * Holds a list row's title text, checkbox and image button, looked up once from the row view so an
 * adapter can bind them without searching again. position is a plain public field an adapter may
 * set and read, and toString appends the title text.
 */
package com.evsaren.alarm.enterprise.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.R;

public class CheckViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final TextView titleText;
    public final CheckBox checkBox;
    public final AppCompatImageButton button;
    public int position;

    public CheckViewHolder(View view) {
        super(view);
        this.view = view;
        titleText = view.findViewById(R.id.textView);
        checkBox = view.findViewById(R.id.checkBox);
        button = view.findViewById(R.id.button);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + titleText.getText() + "'";
    }
}
