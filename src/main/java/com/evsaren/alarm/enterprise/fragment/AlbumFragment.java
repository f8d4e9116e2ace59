/*
 * Shows every illustration in a grid with header cells enabled, and turns taps into illustration
 * indexes for the host. The grid's clicks go to the adapter, which calls onItemClick here. The
 * number of header cells is derived from the adapter's count and AlarmHelper's illustration list
 * size. Indexes reach the host activity only when it implements AlbumSelectionListener.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.adapter.IllustAdapter;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

/**
 * The album page: every illustration in a grid below a row of empty header cells. A tap reports
 * the illustration index, header cells report nothing.
 */
public class AlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface AlbumSelectionListener {
        void onItemSelected(int position);
    }

    private AlbumSelectionListener listener;
    private IllustAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and taps are then
        // dropped.
        if (context instanceof AlbumSelectionListener) {
            listener = (AlbumSelectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_illust, container, false);

        adapter = new IllustAdapter();
        adapter.setContext(getContext());
        adapter.setHeaderEnabled(true);
        adapter.loadDrawables();
        adapter.setItemClickListener(this);

        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        // The adapter, not this fragment, is the grid's click listener; it forwards to this
        // fragment through setItemClickListener.
        gridView.setOnItemClickListener(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter forwards the grid position; the header cells come before the first
        // illustration.
        int index = position - (adapter.getCount() - AlarmHelper.getIllustListSize());
        if (index >= 0 && listener != null) {
            listener.onItemSelected(index);
        }
    }
}
