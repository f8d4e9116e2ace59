/*
 * Fills a GridView with illustration thumbnails, optionally preceded by blank header cells and, in
 * product mode with mode 1, by a "random" cell. Call setContext, setMode, setProductMode and
 * setHeaderEnabled before loadDrawables, because loadDrawables reads the context and getCount to
 * decide how many thumbnails to load. getView maps each grid position to a header, the random cell
 * or a loaded drawable, and in product mode highlights the cells AlarmHelper reports as selected.
 */
package com.evsaren.alarm.enterprise.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import java.util.ArrayList;
import java.util.List;

public class IllustAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    /**
     * Blank cells placed before the items, 3 or 0; getView shifts every grid position down by this
     * before interpreting it.
     */
    private int headerCount = 0;
    private int mode = 1;
    private boolean productMode = false;
    private static final Integer selectionPadding = 10;
    private List<Drawable> drawables = new ArrayList<>();

    AdapterView.OnItemClickListener itemClickListener;

    /**
     * Turns a header-free position into an item index by removing the random cell: with one,
     * position 0 becomes -1 and position 1 becomes item 0.
     */
    private int adjustPosition(int position) {
        return position - (hasRandomItem() ? 1 : 0);
    }

    private boolean hasRandomItem() {
        return productMode && mode == 1;
    }

    /**
     * Takes an item index where -1 is the random cell; in mode 1 a regular item counts only while
     * random is off, in other modes only the index from getSelectedIllust counts.
     */
    private boolean isSelectedPosition(int position) {
        if (mode == 1) {
            boolean isRandom = AlarmHelper.isAlarmRandomIllust();
            return position < 0 ? isRandom : AlarmHelper.indexOfIllustInAlarm(position) >= 0 && !isRandom;
        } else {
            return AlarmHelper.getSelectedIllust() == position;
        }
    }

    /**
     * Each call appends without clearing, so a second call adds the thumbnails again; the loop
     * covers getCount minus the headers.
     */
    public void loadDrawables() {
        for (int i = 0; i < getCount() - headerCount; i++) {
            int resourceId = AlarmHelper.getIllustSmallResourceId(i, getContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawables.add(getContext().getResources().getDrawable(resourceId, null));
            else
                drawables.add(getContext().getResources().getDrawable(resourceId));
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setProductMode(boolean mode) {
        this.productMode = mode;
    }

    public Context getContext() {
        return context;
    }

    public void setHeaderEnabled(boolean enabled) {
        this.headerCount = enabled ? 3 : 0;
    }

    @Override
    public int getCount() {
        // Example: headers on, product mode in mode 1 and 5 product illustrations give 3 + 5 + 1 =
        // 9 cells.
        return headerCount + (productMode ? AlarmHelper.getAlarmIllustVolume() : AlarmHelper.getIllustListSize()) + (hasRandomItem() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Both start at 0, so a recycled view that was highlighted goes back to a transparent
        // background and no padding unless this cell is selected too.
        int padding = 0;
        int color = 0;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.grid_row_illust, parent, false);
        } else {
            view = convertView;
        }

        // Example with 3 headers and a random cell: grid position 3 becomes 0, the random cell,
        // and grid position 4 becomes 1, which adjustPosition maps to drawable 0.
        position = position - headerCount;

        if (productMode) {
            if (position >= 0 && isSelectedPosition(adjustPosition(position))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    color = getContext().getColor(R.color.illust_selection);
                else
                    color = getContext().getResources().getColor(R.color.illust_selection);

                padding = selectionPadding;
            }

            view.setBackgroundColor(color);
            view.setPadding(padding, padding, padding, padding);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        if (imageView == null)
            return view;

        Drawable drawable = null;

        // header rows come before the first item
        if (position < 0) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            if (lp != null) {
                // Header cells are a column wide and 0.6 of that tall, e.g. 200 by 120; the cast
                // requires the parent to be a GridView.
                lp.width = ((GridView) parent).getColumnWidth();
                lp.height = (int)((float) lp.width * 0.6);
            }
            imageView.setImageDrawable(drawable);
            return view;
        }
        else {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            if (lp != null) {
                int columnWidth = ((GridView) parent).getColumnWidth();
                // Example: column 200 with selection padding 10 gives 180 wide and (int)(200 *
                // 1.33) - 20 = 246 high.
                lp.width = columnWidth - padding * 2;
                lp.height = (int)((float) columnWidth * 1.33) - padding * 2;
            }
        }

        // Position 0 is the random cell whenever one is shown, so it gets a fixed image rather
        // than a loaded drawable.
        if (hasRandomItem() && position == 0) {
            imageView.setImageResource(R.drawable.random_img);
            return view;
        }
        drawable = drawables.get(adjustPosition(position));

        imageView.setImageDrawable(drawable);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener the click is ignored; with one, the grid is redrawn so the highlight
        // follows the new selection.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
            notifyDataSetChanged();
        }
    }
}
