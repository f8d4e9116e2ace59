/*
 * Drives MainActivity through its pages with synthetic gestures. touch and tap feed MotionEvents
 * straight into a view and then idle the main looper, and swipeTo repeats drags until the pager
 * reports the wanted page. drawnColours renders a view to a bitmap and digitColours predicts the
 * colours from the digit drawables, so the clock can be checked by pixels. The tests share
 * AlarmHelper's static alarm state and the current time, which is read both before and after
 * drawing so that a minute turning over cannot fail a test.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.view.CalendarView;
import com.evsaren.alarm.enterprise.view.CustomGridView;
import com.evsaren.alarm.enterprise.view.DigitalClockView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTest {

    /**
     * Every event carries the same down time t, so the view sees one gesture: a down, ten evenly
     * spaced moves 10 ms apart, then an up at 120 ms. For example, a drag from x 300 to 20 steps
     * by 28 px per move. Idling a full second afterwards lets flings and posted work finish.
     */
    static void touch(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10f, fromY + (toY - fromY) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Down and up land on the same point with no move between them, so the view sees a press
     * rather than a drag; the looper then runs only the tasks that are already due.
     */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A finger moving from x 300 to 20 drags the content left and raises the index, and the
     * reverse drag lowers it. The loop never ends if page is one the pager cannot reach, for
     * example an index at or beyond the adapter count.
     */
    static ViewPager swipeTo(MainActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        while (pager.getCurrentItem() != page) {
            boolean left = pager.getCurrentItem() < page;
            touch(pager, left ? 300 : 20, 200, left ? 20 : 300, 200);
            settle(300);
        }
        return pager;
    }

    static int drawableRes(ImageView view) {
        // Compares the resource id that Robolectric recorded when the drawable was created, not
        // its pixels, so it only means something for drawables loaded from a resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockPageDrawsTheCurrentTimeAndNamesTheNextAlarm() {
        MainActivity activity = startApp();
        DigitalClockView clock = (DigitalClockView) shownPage((ViewPager) activity.findViewById(R.id.container)).findViewById(R.id.clockView);
        TextView next = (TextView) ((View) clock.getParent()).findViewById(R.id.textView);
        assertEquals("No alarm set", next.getText().toString());

        // The digits are predicted from the time both before and after the draw, and the rendered
        // list may match either one.
        List<Integer> before = digitColours(Calendar.getInstance());
        List<Integer> drawn = drawnColours(clock, clock.getRectToDisplay());
        List<Integer> after = digitColours(Calendar.getInstance());
        assertTrue(drawn + " vs " + before, drawn.equals(before) || drawn.equals(after));

        // Enabling alarm 0 and scheduling it should replace the label text, which is posted and
        // not set at once, hence the one-second idle before the check.
        AlarmHelper.setAlarmEnabled(true, 0);
        AlarmHelper.scheduleAlarms(activity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(next.getText().toString().startsWith("Next alarm: "));
    }

    private static final int[] DIGIT_RES = {R.drawable.number_0, R.drawable.number_1, R.drawable.number_2,
            R.drawable.number_3, R.drawable.number_4, R.drawable.number_5, R.drawable.number_6,
            R.drawable.number_7, R.drawable.number_8, R.drawable.number_9};

    /** Draws the view and gives the colours met from left to right across the digits in rect. */
    static List<Integer> drawnColours(View view, Rect rect) {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        List<Integer> drawn = new ArrayList<>();
        for (int x = rect.left; x < rect.right; x++) {
            // Only one row is read, 6 px below the rect's centre. Transparent pixels are skipped
            // and repeats of the previous colour are dropped, so each run of same-coloured glyph
            // pixels yields one entry.
            int pixel = bitmap.getPixel(x, rect.centerY() + 6);
            if (pixel != 0 && (drawn.isEmpty() || drawn.get(drawn.size() - 1) != pixel)) drawn.add(pixel);
        }
        return drawn;
    }

    static int colour(int drawable) {
        // A drawable's colour is taken as the top-left pixel of its decoded bitmap, so the match
        // only works when each digit image is one flat colour.
        return android.graphics.BitmapFactory.decodeResource(
                org.robolectric.RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
    }

    private static List<Integer> digitColours(Calendar now) {
        int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
        // For example, 09:47 gives {0, 9, -1, 4, 7}, where -1 selects the number_point separator.
        int[] digits = {h / 10, h % 10, -1, m / 10, m % 10};
        List<Integer> colours = new ArrayList<>();
        for (int d : digits) {
            int res = d < 0 ? R.drawable.number_point : DIGIT_RES[d];
            int c = colour(res);
            // Equal neighbours are merged just as drawnColours merges them, so the two 1s of 11
            // give a single entry, as they do on screen.
            if (colours.isEmpty() || colours.get(colours.size() - 1) != c) colours.add(c);
        }
        return colours;
    }

    @Test
    public void actionButtonAnimatesTheClock() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.button2).performClick();
        View clock = shownPage((ViewPager) activity.findViewById(R.id.container)).findViewById(R.id.clockView);
        // The only requirement is that button2 attaches some animation to the shown page's
        // clockView; which animation it is does not matter.
        assertNotNull(clock.getAnimation());
    }

    @Test
    public void calendarPageFollowsTheMonthAndOpensTheTappedDay() {
        MainActivity activity = startApp();
        // Page 2 holds the month illustration, and its title and picture must follow the current
        // month.
        ViewPager pager = swipeTo(activity, 2);
        View floating = activity.findViewById(R.id.floatingContainer);
        CustomGridView grid = (CustomGridView) floating.findViewById(R.id.gridView);
        Calendar now = Calendar.getInstance();
        assertEquals(AlarmHelper.formatMonthYear(now), ((TextView) floating.findViewById(R.id.monthText)).getText().toString());
        ImageView picture = (ImageView) shownPage(pager);
        assertEquals(AlarmHelper.getMonthIllustResourceId(activity, now.get(Calendar.MONTH)), drawableRes(picture));

        // Dragging the floating grid opens the whole month.
        int collapsedTop = floating.getTop();
        View area = floating.findViewById(R.id.calendarArea);
        float y = area.getTop() + 20;
        touch(floating, 100, collapsedTop + y, 100, collapsedTop + y - 10);
        animate(1000);
        // Opening must lift the floating container by more than 100 px from where it sat when
        // collapsed.
        assertTrue(floating.getTop() < collapsedTop - 100);

        // The next month, scrolled to, brings its own title and picture.
        grid.setSelection(grid.getFirstVisiblePosition() + 1);
        settle(100);
        Calendar nextMonth = (Calendar) now.clone();
        // The day is set to 1 before the month is added, so 31 January becomes 1 February instead
        // of rolling over into March.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(AlarmHelper.formatMonthYear(nextMonth), ((TextView) floating.findViewById(R.id.monthText)).getText().toString());
        assertEquals(AlarmHelper.getMonthIllustResourceId(activity, nextMonth.get(Calendar.MONTH)), drawableRes(picture));

        // A tap on the first Saturday cell opens that day.
        CalendarView month = (CalendarView) grid.getChildAt(0);
        float cell = month.getWidth() / 7f;
        // Each cell is width/7. The tap lands at the centre of column 6, the Saturday column when
        // weeks start on Sunday, and in the first row.
        tap(month, cell * 6.5f, cell * 0.5f);
        Intent intent = nextStarted(activity);
        assertEquals(DayViewActivity.class.getName(), intent.getComponent().getClassName());
        Calendar first = Calendar.getInstance();
        // getMonth counts months from 1 while Calendar counts from 0, hence the minus 1 here and
        // in the MONTH extra.
        first.set(month.getYear(), month.getMonth() - 1, 1);
        // With Sunday as 1, the first Saturday falls on day 8 minus the weekday of the 1st; a
        // month starting on a Wednesday (4) gives the 4th.
        assertEquals(8 - first.get(Calendar.DAY_OF_WEEK), intent.getIntExtra("DATE", -1));
        assertEquals(month.getMonth() - 1, intent.getIntExtra("MONTH", -1));
        assertEquals(month.getYear(), intent.getIntExtra("YEAR", -1));

        // Dragging it down closes it again, all the way to where the page places it when closed.
        int openTop = floating.getTop();
        touch(floating, 100, openTop + y, 100, openTop + y + 10);
        animate(1000);
        int closedTop = floating.getTop();
        // Regaining window focus makes the page place the container again. Its top must not move,
        // so a drag that closes the grid has to end exactly at the closed position.
        activity.onWindowFocusChanged(true);
        animate(100);
        assertEquals(floating.getTop(), closedTop);
    }

    @Test
    public void monthGridSettlesOnTheNearestMonth() {
        MainActivity activity = startApp();
        swipeTo(activity, 2);
        CustomGridView grid = (CustomGridView) activity.findViewById(R.id.floatingContainer).findViewById(R.id.gridView);
        // A fresh listener is used only to ask which month it would snap to from the grid's
        // current offset.
        MainActivity.CalendarScrollListener listener = activity.new CalendarScrollListener();
        int month = grid.getFirstVisiblePosition();
        int cell = grid.getChildAt(0).getHeight();
        // The grid is scrolled half a cell into the month. No motion or a small backward motion
        // keeps the month, and forward motion picks the next one.
        grid.setSelectionFromTop(month, -cell / 2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(month, listener.computeTargetPosition(0));
        assertEquals(month + 1, listener.computeTargetPosition(1));
        assertEquals(month, listener.computeTargetPosition(-1)); // a small move back returns
        grid.setSelectionFromTop(month, -cell * 7 / 10);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // At 70% of a cell, even a backward motion settles on the next month.
        assertEquals(month + 1, listener.computeTargetPosition(-1));
    }

    @Test
    public void albumOpensFreeIllustrationsOnly() {
        MainActivity activity = startApp();
        ViewPager pager = swipeTo(activity, 0);
        GridView album = (GridView) shownPage(pager);
        // Grid positions are offset by 3, so position 3 + n is illustration n; only free ones
        // start FullscreenActivity.
        album.performItemClick(null, 3 + 11, 0); // illustration 11 is not free
        assertNull(nextStarted(activity));
        album.performItemClick(null, 3 + 2, 0);
        FullscreenActivity full = next(activity, FullscreenActivity.class);
        assertEquals(2, full.getIntent().getIntExtra("index", -1));
        settle(300);
        View image = full.findViewById(R.id.imageView);
        assertNotNull(((ImageView) image).getDrawable());
    }

    @Test
    public void backLeavesTheAppWithoutFinishingIt() {
        MainActivity activity = startApp();
        // Back is reported as handled, yet the activity is not finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }
}
