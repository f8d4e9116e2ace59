/*
 * Grid of illustrations for choosing which ones an alarm shows. The "MODE" extra decides what a
 * tap does: in mode 2 it only records the selected illustration in AlarmHelper. In other modes,
 * grid position 0 toggles random selection, and position p stands for illustration p-1, which is
 * added to or removed from the alarm's set. Each change is saved through AlarmHelper.saveAlarms.
 */
package com.evsaren.alarm.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evsaren.alarm.enterprise.adapter.IllustAdapter;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

public class IllustActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    private int mode = 1;
    private GridView gridView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illust);
        Intent intent = getIntent();
        mode = intent.getIntExtra("MODE", 1);

        AlarmHelper.loadAlarmsIfEmpty(this);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.alarm_illust);
        }
        // The grid sends clicks to the adapter, and the adapter has this activity as its own item
        // click listener.
        IllustAdapter adapter = new IllustAdapter();
        adapter.setContext(getApplicationContext());
        adapter.loadDrawables();
        adapter.setProductMode(true);
        adapter.setItemClickListener(this);
        adapter.setMode(mode);
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);

        // Scrolls to the lowest illustration index in the alarm, or to 0 when the alarm has none
        // or is in random mode.
        int selectedPosition = Integer.MAX_VALUE;
        for(Integer index : AlarmHelper.getAlarmIllustIds()){
            if(index < selectedPosition){
                selectedPosition = index;
            }
        }
        if(selectedPosition == Integer.MAX_VALUE || AlarmHelper.isAlarmRandomIllust()){
            selectedPosition = 0;
        }
        gridView.setSelection(selectedPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mode == 2) {
            AlarmHelper.setSelectedIllust(position);
            return;
        }

        if(position == 0) {
            if(AlarmHelper.isAlarmRandomIllust()) {
                AlarmHelper.clearAlarmRandomIllust();
            }
            else {
                AlarmHelper.setAlarmRandomIllust();
            }
            AlarmHelper.saveAlarms(getApplicationContext());
        }
        else {
            if(AlarmHelper.isAlarmRandomIllust()) {
                AlarmHelper.clearAlarmRandomIllust();
                // Leaving random mode makes the tapped illustration the alarm's selection.
                AlarmHelper.setIllustForAlarm(position-1);
            }
            else {
                int illustIndex = position -1;
                int indexInAlarm = AlarmHelper.indexOfIllustInAlarm(illustIndex);
                // Removal happens only when the illustration is already in the alarm and the alarm
                // holds more than one. If the alarm holds only index 3, tapping position 4 (index
                // 3) takes the add branch, so the last illustration is never removed here.
                if(indexInAlarm < 0 || AlarmHelper.getAlarmIllustCount() <= 1) {
                    AlarmHelper.addIllustToAlarm(illustIndex);
                }
                else {
                    AlarmHelper.removeIllustFromAlarm(illustIndex);
                }
            }
        }

        AlarmHelper.saveAlarms(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
