/*
 * Lists the enabled voices in a RecyclerView and stores the tapped row's position as the selected
 * voice through AlarmHelper. The adapter gets this fragment as its click listener, and the list
 * opens scrolled to the stored selection. After every click, all rows are rebound so that the
 * adapter can reflect the choice.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.adapter.VoiceSelectAdapter;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

public class VoiceListFragment extends Fragment implements VoiceSelectAdapter.ItemClickListener {

    private RecyclerView recyclerView;

    private int selectedPosition = -1;

    public static VoiceListFragment newInstance() {
        VoiceListFragment fragment = new VoiceListFragment();
        return fragment;
    }

    public VoiceListFragment() {
    }

    @Override
    public void onItemClick(int position, View view) {
        // Clicks on an AppCompatImageButton are only logged. Any other view stores the position as the selected
        // voice.
        if (view instanceof AppCompatImageButton) {
            Log.d("AlarmVoiceFragment", "onClick: " + position);
        } else {
            AlarmHelper.setSelectedVoice(position);
        }

        // All rows are rebound after either branch, so the list is redrawn even when a click is
        // only logged.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_list, container, false);

        // The list is set up only when the layout root is itself a RecyclerView; any other root is
        // returned as it is.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new VoiceSelectAdapter(AlarmHelper.getEnabledVoiceIds(), getActivity(), this));
            // The selection is stored as a list position, which is why it can also serve as the
            // scroll target.
            recyclerView.scrollToPosition(AlarmHelper.getSelectedVoice());
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
