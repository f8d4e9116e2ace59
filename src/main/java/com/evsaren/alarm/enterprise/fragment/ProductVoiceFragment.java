/*
 * Lists voice products in a grid whose column count comes from the fragment arguments, and shows
 * purchase results reported by the adapter. Each refreshList call builds a new ProductVoiceAdapter
 * with this fragment as its MessageListener and swaps it in. onMessage hands the message's arg1 to
 * the current adapter's result dialog.
 */
package com.evsaren.alarm.enterprise.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.adapter.ProductVoiceAdapter;

/**
 * The voice products with their prices; purchase results come back as result dialogs.
 */
public class ProductVoiceFragment extends Fragment implements ProductVoiceAdapter.MessageListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private RecyclerView recyclerView;
    private ProductVoiceAdapter adapter;

    public static ProductVoiceFragment newInstance(int columnCount) {
        ProductVoiceFragment fragment = new ProductVoiceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_voice_list, container, false);
        // The column count comes from the arguments set in newInstance, with 1 when the key is
        // absent.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getArguments().getInt(ARG_COLUMN_COUNT, 1)));
        refreshList();
        return recyclerView;
    }

    /**
     * Taking the adapter off lets it stop listening for purchase results.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.setAdapter(null);
    }

    /**
     * Rebuilds the rows from the products and purchases known now.
     */
    public void refreshList() {
        // recyclerView is null before onCreateView, so a refresh does nothing until the view
        // exists; onCreateView then makes the first list itself.
        if (recyclerView != null) {
            // A new adapter on each call picks up products and purchases as they stand; setAdapter
            // replaces the previous one.
            adapter = new ProductVoiceAdapter(getActivity(), this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // arg1 carries the result that showResultDialog gets; the dialog comes from whichever
        // adapter refreshList made last.
        adapter.showResultDialog(msg.arg1, getActivity());
    }
}
