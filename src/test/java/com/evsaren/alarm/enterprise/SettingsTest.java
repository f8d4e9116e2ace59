/*
 * Robolectric tests of the settings screen, opened from the main screen's button: the alarm list
 * with its switches, the help and contact rows, the alarm editor's time, days, snooze, vibration
 * and volume rows, and the illustration and voice pickers it opens. The static helpers open
 * settings, find a ListView row by adapter position, click it and drain the main looper so that
 * posted work has run before any assertion. Results are checked in three places: the rows' texts,
 * the JSON saved under "UserData" in the default SharedPreferences, and the broadcast left in
 * Robolectric's alarm manager shadow. Settings row 1 holds alarm index 0 and row 2 holds index 1.
 * One test restarts through freshProcess to show the edits come back from storage.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.receiver.AlarmReceiver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tall 900dp screen keeps rows down to position 14 laid out without scrolling. row() depends
 * on that, because getChildAt gives null for a position that has no child view.
 */
@Config(qualifiers = "w360dp-h900dp")
public class SettingsTest extends AppTest {

    static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.button).performClick();
        return next(main, SettingActivity.class);
    }

    /**
     * getChildAt counts only the children that are laid out, starting at the first visible row.
     * Position 2 is child 2 when row 0 is at the top, and child 1 after a scroll of one row.
     */
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void clickRow(ListView list, int position) {
        // The item id passed to the click listener is simply the position.
        list.performItemClick(row(list, position), position, position);
        // Click handlers may post their work. Idling runs it before the caller looks for the
        // dialog or activity the click opened.
        ShadowLooper.idleMainLooper();
    }

    static Intent scheduledAlarm(Context context) {
        settle(300);
        // peekNextScheduledAlarm leaves the alarm in place, so calling this again sees the same
        // earliest alarm. The method returns null when nothing is scheduled; otherwise it returns
        // the Intent saved in the alarm's PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void switchEnablesSavesAndSchedulesTheAlarm() {
        SettingActivity settings = openSettings(startApp());
        ListView list = (ListView) settings.findViewById(R.id.listView);
        View alarm2 = row(list, 2);
        assertEquals("08:00", ((TextView) alarm2.findViewById(R.id.textView)).getText().toString());
        assertEquals("(Sun, Sat)", ((TextView) alarm2.findViewById(R.id.textView2)).getText().toString());

        ((Switch) alarm2.findViewById(R.id.switch1)).performClick();
        // The switch on list row 2 belongs to alarm index 1, because the list is offset by one
        // from the alarm indexes.
        assertTrue(AlarmHelper.isAlarmEnabled(1));
        list.getAdapter().getView(1, alarm2, list); // scrolled, the row is reused for alarm 1, which is off
        // Rebinding the recycled row to an alarm that is off changes its switch. That must not
        // reach the switch's listener and turn alarm 1 off again.
        assertTrue(AlarmHelper.isAlarmEnabled(1));
        // This is a substring match on the saved JSON, so it only proves that some alarm is stored
        // as enabled.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getString("UserData", "").contains("\"enable\":true"));
        Intent broadcast = scheduledAlarm(settings);
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The alarm_index extra carries the alarm index, 1, not the list row, 2.
        assertEquals(1, broadcast.getIntExtra("alarm_index", -1));
    }

    @Test
    public void aboutRowsOpenTheHelpPageAndTheContactAddress() {
        SettingActivity settings = openSettings(startApp());
        ListView list = (ListView) settings.findViewById(R.id.listView);
        clickRow(list, 10); // help
        HelpActivity help = next(settings, HelpActivity.class);
        // Robolectric's WebView shadow records the last URL handed to loadUrl. This checks that
        // the help page comes from the app's assets.
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Help", help.getSupportActionBar().getTitle().toString());
        // The action bar's home item must finish the help activity. The settings list is still
        // used afterwards for the contact row.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());

        clickRow(list, 14); // contact
        Intent view = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(settings.getString(R.string.url_contact), view.getDataString());
    }

    @Test
    public void alarmEditorSavesEachEditAndARestartedAppShowsThem() {
        SettingActivity settings = openSettings(startApp());
        clickRow((ListView) settings.findViewById(R.id.listView), 1);
        AlarmActivity editor = next(settings, AlarmActivity.class);
        ListView list = (ListView) editor.findViewById(R.id.listView);

        clickRow(list, 1);
        // Clicking the time row opens a TimePickerDialog. The new time reaches the row only
        // through the positive button, and it is shown zero-padded, so 6 and 45 become "06:45".
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("06:45", ((TextView) row(list, 1).findViewById(R.id.textView2)).getText().toString());

        ((Button) row(list, 2).findViewById(R.id.week0)).performClick(); // Sunday joins Mon to Fri
        clickRow(list, 6);
        // Item 2 of the snooze list is the 10-minute choice. The restarted app shows it stored as
        // the number 10.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // This advances the clock by one second instead of only running due tasks, so work posted
        // with a delay after the choice also runs.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("10 minutes", ((TextView) row(list, 6).findViewById(R.id.textView2)).getText().toString());

        clickRow(list, 8);
        // Clicking the row toggles its checkbox. The restart below shows it stored as the alarm's
        // vibration flag.
        assertTrue(((CheckBox) row(list, 8).findViewById(R.id.checkBox)).isChecked());

        clickRow(list, 9);
        Dialog volume = ShadowDialog.getLatestDialog();
        ((SeekBar) volume.findViewById(R.id.seekBar)).setProgress(45);
        ((AlertDialog) volume).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Seek bar progress is a percentage: progress 45 shows as "45%" and is stored as the
        // volume 0.45f.
        assertEquals("45%", ((TextView) row(list, 9).findViewById(R.id.textView2)).getText().toString());
        // After these edits alarm 0 is enabled and is the next scheduled broadcast, with
        // alarm_index 0.
        assertTrue(AlarmHelper.isAlarmEnabled(0));
        assertEquals(0, scheduledAlarm(editor).getIntExtra("alarm_index", -1));

        freshProcess();
        settings = openSettings(startApp());
        // After the restart every value below must come from what was saved, not from views left
        // in memory.
        View alarm1 = row((ListView) settings.findViewById(R.id.listView), 1);
        assertEquals("06:45", ((TextView) alarm1.findViewById(R.id.textView)).getText().toString());
        // Adding Sunday to Mon–Fri lists it first, in week order, not in the order the days were
        // chosen.
        assertEquals("(Sun, Mon, Tue, Wed, Thu, Fri)", ((TextView) alarm1.findViewById(R.id.textView2)).getText().toString());
        assertTrue(((Switch) alarm1.findViewById(R.id.switch1)).isChecked());
        // getCurrentAlarm reads whichever alarm was selected last, so alarm 0 is selected before
        // its fields are checked.
        AlarmHelper.selectAlarm(0);
        assertEquals(10, (int) AlarmHelper.getCurrentAlarm().snoozeDuration);
        assertTrue(AlarmHelper.getCurrentAlarm().vibration);
        assertEquals(0.45f, AlarmHelper.getCurrentAlarm().volume, 0.001f);
    }

    /**
     * The name says alarm 1, but this opens list row 1, whose editor edits alarm index 0.
     */
    static AlarmActivity openAlarm1() {
        SettingActivity settings = openSettings(startApp());
        clickRow((ListView) settings.findViewById(R.id.listView), 1);
        return next(settings, AlarmActivity.class);
    }

    /**
     * Pausing and then resuming runs the editor's onPause and onResume again, as on return from
     * the picker activity. That makes its rows show the choice made there.
     */
    static void resume(android.app.Activity activity) {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void illustrationCellsAddRemoveAndRandomiseTheAlarmsPictures() {
        AlarmActivity editor = openAlarm1();
        ListView list = (ListView) editor.findViewById(R.id.listView);
        clickRow(list, 11);
        IllustActivity illust = next(editor, IllustActivity.class);
        GridView grid = (GridView) illust.findViewById(R.id.gridView);
        grid.performItemClick(null, 3, 3); // illustration 3 joins illustration 1
        resume(editor);
        View row = row(list, 11);
        // With two illustrations chosen, the row shows a count and makes the shade view visible.
        assertEquals("2 illustrations", ((TextView) row.findViewById(R.id.otherimage_txt)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.shadeView).getVisibility());

        grid.performItemClick(null, 1, 1); // illustration 1 leaves
        grid.performItemClick(null, 3, 3); // illustration 3 is the last one, so it stays
        resume(editor);
        row = row(list, 11);
        // With one illustration the count text is hidden and that illustration's small drawable is
        // shown.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.otherimage_txt).getVisibility());
        assertEquals(R.drawable.illust_3_s, MainScreenTest.drawableRes((ImageView) row.findViewById(R.id.imageView)));

        // Grid position 0 is the all-random choice. It replaces the picture with random_img and
        // saves is_allrandom_illust as true.
        grid.performItemClick(null, 0, 0);
        resume(editor);
        assertEquals(R.drawable.random_img, MainScreenTest.drawableRes((ImageView) row(list, 11).findViewById(R.id.imageView)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(editor).getString("UserData", "").contains("\"is_allrandom_illust\":true"));
    }

    @Test
    public void voiceRowsAddRemoveAndRandomiseTheAlarmsVoices() {
        AlarmActivity editor = openAlarm1();
        ListView list = (ListView) editor.findViewById(R.id.listView);
        clickRow(list, 4);
        VoiceActivity voices = next(editor, VoiceActivity.class);
        RecyclerView rows = (RecyclerView) shownPage((ViewPager) voices.findViewById(R.id.voicepager));
        assertEquals(5, rows.getAdapter().getItemCount()); // all-random and the four free voices
        // Voice positions follow the adapter: 0 is all-random, 1 is "Good morning", 2 is "Time to
        // get up".
        clickItem(rows, 2); // "Time to get up" joins
        ShadowLooper.idleMainLooper();
        resume(editor);
        assertEquals("2 voices at random", ((TextView) row(list, 4).findViewById(R.id.textView2)).getText().toString());

        clickItem(rows, 1); // "Good morning" leaves
        clickItem(rows, 2); // the last voice stays
        ShadowLooper.idleMainLooper();
        resume(editor);
        assertEquals("Time to get up", ((TextView) row(list, 4).findViewById(R.id.textView2)).getText().toString());
        item(rows, 3).findViewById(R.id.button).performClick(); // preview
        // The preview button swaps its image to the playing state.
        assertEquals(R.drawable.button_play_on, MainScreenTest.drawableRes((ImageView) item(rows, 3).findViewById(R.id.button)));

        clickItem(rows, 0);
        ShadowLooper.idleMainLooper();
        resume(editor);
        assertEquals("All voices at random", ((TextView) row(list, 4).findViewById(R.id.textView2)).getText().toString());
        // While all-random is chosen, the single voices' checkboxes are disabled.
        assertFalse(((CheckBox) item(rows, 2).findViewById(R.id.checkBox)).isEnabled());
    }

    static View item(RecyclerView rows, int position) {
        // RecyclerView lays out its items through posted work. Without this idle,
        // findViewHolderForAdapterPosition can give null, and reading itemView would then throw.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickItem(RecyclerView rows, int position) {
        item(rows, position).performClick();
    }
}
