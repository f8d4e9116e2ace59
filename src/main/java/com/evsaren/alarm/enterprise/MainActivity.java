/*
 * Hosts a three-page swiper (album, clock, calendar) above a floating panel whose top margin
 * follows the swipe, and on the calendar page the panel can be dragged open or shut. Pager scroll
 * callbacks, touch drags and a timer firing every 16 ms all move the panel by setting new layout
 * params. They share calendarEnabled, animating and animationTimer, and stopAnimation runs before
 * a drag or swipe takes over so the timer does not fight them. The panel's grid shows one month
 * per row counting from 1970, binds month data only while no animation runs, snaps to whole rows
 * after a scroll, and reports the month it settles on. Launch extras for a ringing alarm or a
 * timer are read in onCreate and acted on once in onResume.
 */
package com.evsaren.alarm.enterprise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;
import com.evsaren.alarm.enterprise.calendar.CalendarCallback;
import com.evsaren.alarm.enterprise.calendar.CalendarUtil;
import com.evsaren.alarm.enterprise.fragment.AlbumFragment;
import com.evsaren.alarm.enterprise.fragment.CalendarFragment;
import com.evsaren.alarm.enterprise.fragment.ClockFragment;
import com.evsaren.alarm.enterprise.view.CalendarView;
import com.evsaren.alarm.enterprise.view.CustomGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
        AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        AlbumFragment.AlbumSelectionListener, CalendarFragment.CalendarListener,
        ClockFragment.ClockListener {

    /**
     * First year of the month grid: grid position p stands for year baseYear + p / 12 and
     * zero-based month p % 12.
     */
    private static int baseYear = 1970;
    private ClockFragment clockFragment;
    ImageButton settingButton;
    ImageButton actionButton;
    ImageButton timerButton;
    private LinearLayout calendarArea;
    private FrameLayout floatingContainer;
    private ImageView calendarBackground;
    private CustomGridView calendarGrid;
    private CalendarAdapter calendarAdapter;

    /**
     * Set in onCreate from the launch extras and cleared in onResume once the ring or timer screen
     * has been started.
     */
    private Boolean alarmLaunch = false;
    private Boolean timerLaunch = false;
    /**
     * Whether the calendar panel is open; the slide animation reads it on every tick and onClick
     * ignores cell taps while it is false.
     */
    private Boolean calendarEnabled = false;
    /**
     * Starts true, so grid cells stay unbound until the first stopAnimation call.
     */
    private Boolean animating = true;
    private ViewPager pager;
    /**
     * Gap between the panel top and the finger's raw Y at touch-down, kept so the panel follows
     * the finger without jumping to it.
     */
    private float dragOffset;
    /**
     * Non-null only while the slide animation runs; stopAnimation sets it back to null so
     * setCalendarVisible can start a new one.
     */
    private Timer animationTimer;
    private TextView monthTextView;
    /**
     * Zero-based month at the grid's snap position, written by onScroll and read by playTapVoice.
     */
    private int currentMonth = 0;
    /**
     * Filled either by PageAdapter.getItem or by onCalendarReady, and told about month changes
     * from onScroll.
     */
    private CalendarCallback calendarFragment;

    /**
     * Grid top plus the height of six rows when open or one row when closed, with a row taken as a
     * seventh of the pager width. In the open case the width is divided as an int before the
     * multiply: width 1080 and grid top 100 give 100 + 154 * 6 = 1024 open and 100 + 154 = 254
     * closed.
     */
    private int getCalendarOffset(Boolean visible) {
        return calendarGrid.getTop() + (int)(visible ? pager.getWidth() / 7 * 6f : pager.getWidth() / 7f);
    }

    private Map<Integer, String> getHolidays(int year, int month) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The id that requestCalendarIds stores; -1 for a missing key yields an empty map, so
        // cells show no holidays.
        long calendarId = prefs.getLong("HolidayCalendarId", -1);
        if (calendarId == -1) {
            return new HashMap<>();
        }
        return CalendarUtil.getEventTitlesByDay(this, calendarId, year, month);
    }

    private ArrayList<CalendarUtil.CalendarEvent> getEvents(int year, int month) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same scheme under EventCalendarId; no method in this class writes that key.
        long calendarId = prefs.getLong("EventCalendarId", -1);
        if (calendarId == -1) {
            return new ArrayList<>();
        }
        return CalendarUtil.getEvents(this, calendarId, year, month);
    }


    /**
     * Does nothing off the Calendar page. The target is recomputed from calendarEnabled on every
     * tick, so a call made while a timer already runs only flips the flag and the grid's enabled
     * state, and the running timer retargets. The period is 1000 / 60 = 16 ms in integer math.
     */
    private void setCalendarVisible(final Boolean visible) {
        Log.d("MainActivity", "openCalendar: ");
        if (pager.getCurrentItem() != PageType.Calendar.ordinal()) {
            return;
        }
        calendarEnabled = visible;
        if (calendarGrid != null) calendarGrid.setEnabled(visible);

        if (animationTimer == null) {
            animating = true; // avoid drawing heavy calendar
            animationTimer = new Timer();
            animationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, so each tick hands the view
                    // work to the UI thread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int current = floatingContainer.getTop();
                            // Resting top for the panel: pager height minus the calendar area's
                            // top minus the open or closed offset.
                            int dst = pager.getHeight() - calendarArea.getTop() - getCalendarOffset(calendarEnabled);
                            double dis = Math.abs(dst - current);
                            // Moves 1/6 of the remaining distance per tick, rounded up to whole
                            // pixels. For example, 120 px away moves 20, and 4 px away moves 1.
                            current += Math.ceil((1 / 6.0) * dis) * (current < dst ? 1 : -1);

                            // The distance is measured before the step; under 2 px the panel is
                            // placed exactly on dst and stopAnimation ends the timer, which also
                            // lets the grid bind month data again.
                            if (dis < 2) {
                                current = dst; // damping because of float
                                stopAnimation();
                            }
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pager.getHeight());
                            lp.setMargins(0, current, 0, 0);
                            floatingContainer.setLayoutParams(lp);
                        }
                    });
                }
            }, 0, 1000 / 60);
        }
    }

    /**
     * Lets the user drag the panel by its calendar area; releasing the finger toggles between open
     * and closed.
     */
    public class FloatingTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float offset = event.getRawY();
            if (pager.getCurrentItem() == PageType.Clock.ordinal()) {
                return false; // disable dragging if clock mode
            }
            // Raw screen Y is compared with the panel top plus the calendar area's top inside it.
            if (offset < floatingContainer.getTop() + calendarArea.getTop()) {
                return false; // touch above the calendar area
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The offset is fixed at touch-down, and any running slide is stopped so the timer
                // does not overwrite the drag position.
                dragOffset = floatingContainer.getTop() - offset;
                stopAnimation();
            }

            // Each event puts the panel top at finger Y plus the grab offset, at twice the pager
            // height.
            offset += dragOffset;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pager.getHeight() * 2);
            lp.setMargins(0, (int) offset, 0, 0);
            floatingContainer.setLayoutParams(lp);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Animates to the open or closed resting place; off the Calendar page
                // setCalendarVisible returns at once and the panel stays where it was dropped.
                setCalendarVisible(!calendarEnabled);
            }

            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        public PageChangeListener() {
            super();
        }


        /**
         * Dragging cancels the slide animation so the timer and the pager do not both set the
         * container's layout params.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            if (state == ViewPager.SCROLL_STATE_DRAGGING) stopAnimation();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // On every scroll frame the panel is moved between the resting places of the two pages
            // involved.
            updateFloatingPosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int selectedItem) {
            super.onPageSelected(selectedItem);

            PagerAdapter adapter = pager.getAdapter();
            int position = pager.getCurrentItem();
            // For a FragmentPagerAdapter this returns the fragment already held for the position
            // instead of building a new one.
            Fragment fragment = (Fragment) adapter.instantiateItem(pager, position);
            if (fragment instanceof CalendarFragment) {
                scrollToCurrentMonth();
            } else {
                // Leaving the calendar marks it closed, so later position updates use the closed
                // offset.
                calendarEnabled = false;
            }
        }
    }

    private void scrollToCurrentMonth() {
        if (calendarGrid == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        // Example: March 2024 gives (2024 - 1970) * 12 + 2 = 650.
        final int position = (now.get(Calendar.YEAR) - baseYear) * 12 + now.get(Calendar.MONTH);
        final Runnable r = new Runnable() {
            public void run() {
                calendarGrid.setSelection(position);
            }
        };
        // Posts the same selection four times, at 0, 300, 600 and 900 ms.
        for (int ii = 0; ii < 1000; ii += 300) {
            calendarGrid.postDelayed(r, ii);
        }
    }

    /**
     * Cancels and drops the slide timer and clears animating, which lets CalendarAdapter bind
     * month data again.
     */
    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer.purge();
            animationTimer = null;
        }
        animating = false;
    }

    private void scheduleInitialPage() {
        // reposition the floating calendar after a delay
        final Handler handler = new Handler(Looper.getMainLooper());
        // Sleeps 1.5 s on a worker thread, then posts the update to the main looper, since views
        // may only be changed there; an interrupt is logged and the update still runs.
        Thread activeNotifier = new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(1500); // millisec
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFloatingPosition(pager.getCurrentItem(), 0);
                    }
                });
            }
        });

        activeNotifier.start();

    }

    /**
     * position + positionOffset runs from 0 (album) to 2 (calendar). Up to 1 the panel rises from
     * the pager height by the background's top, and past 1 it rises further by the calendar
     * offset. Example: height 1800, background top 300, offset 400 and 1.5 give 1800 - (300 + 200)
     * = 1300. The two formulas meet at 1, so a swipe moves the panel without a jump.
     */
    public void updateFloatingPosition(final int position, final float positionOffset) {
        float offset = position + positionOffset;
        float current;
        float topOffset = pager.getHeight();
        float bottomOffset = pager.getHeight() * 2;

        if (offset <= 1) {
            current = topOffset - (calendarBackground.getTop() * offset);
        } else {
            current = topOffset - (calendarBackground.getTop() + getCalendarOffset(calendarEnabled) * (offset - 1));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) bottomOffset);
        lp.setMargins(0, (int) current, 0, 0);

        floatingContainer.setLayoutParams(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AlarmHelper.initialize(this);
        AlarmHelper.loadAlarmsIfEmpty(this);
        PurchaseManager.init(this);

        int index = getIntent().getIntExtra("alarm_index", -1);
        if (index != -1) {
            // Removing the extra keeps later reads of this intent from seeing the alarm again.
            getIntent().removeExtra("alarm_index");
            AlarmHelper.setRingingAlarmIndex(index);
            alarmLaunch = true;
        }
        Log.d("MainActivity", "alarm_index: " + index);

        index = getIntent().getIntExtra("timer", -1);
        getIntent().getIntExtra("voice", -1);
        if (index != -1) {
            getIntent().removeExtra("timer");
            timerLaunch = true;
        }

        final PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new PageChangeListener());

        settingButton = (ImageButton) findViewById(R.id.button);
        settingButton.setOnClickListener(this);

        actionButton = (ImageButton) findViewById(R.id.button2);
        actionButton.setOnClickListener(this);

        timerButton = (ImageButton) findViewById(R.id.button_timer);
        timerButton.setOnClickListener(this);

        floatingContainer = (FrameLayout) findViewById(R.id.floatingContainer);
        floatingContainer.setOnTouchListener(new FloatingTouchListener());

        calendarArea = (LinearLayout) floatingContainer.findViewById(R.id.calendarArea);
        calendarBackground = (ImageView) floatingContainer.findViewById(R.id.imageView);

        monthTextView = (TextView) calendarArea.findViewById(R.id.monthText);
        calendarAdapter = new CalendarAdapter();

        calendarGrid = (CustomGridView) calendarArea.findViewById(R.id.gridView);
        // Stays disabled until setCalendarVisible opens the panel.
        calendarGrid.setEnabled(false);
        calendarGrid.setSmoothScrollbarEnabled(true);
        calendarGrid.setAdapter(calendarAdapter);
        calendarGrid.setOnScrollListener(new CalendarScrollListener());

        LinearLayout week = (LinearLayout) calendarArea.findViewById(R.id.week);
        List<Integer> weekdayIds = Arrays.asList(
                R.id.week0, R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6);
        List<String> weekdayNames = AlarmHelper.getWeekdayNames();
        List<Integer> weekdayColors = AlarmHelper.getWeekdayColors(this);
        // Expects at least seven names and colors, in the same order as week0 to week6.
        for (int ii = 0; ii < weekdayIds.size(); ii++) {
            TextView weekday = (TextView) week.findViewById(weekdayIds.get(ii));
            weekday.setText(weekdayNames.get(ii));
            weekday.setTextColor(weekdayColors.get(ii));
        }

        // Opens on the clock page without a scroll animation.
        pager.setCurrentItem(PageType.Clock.ordinal(), false);

        requestCalendarIds();
    }

    private void requestCalendarIds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Looks up only when no id is saved yet; when no holiday calendar is found nothing is
        // stored, so the lookup repeats on the next onCreate or after permission request 1 is
        // granted.
        if (!prefs.contains("HolidayCalendarId")) {
            CalendarUtil.CalendarEvent holidays = CalendarUtil.findHolidayCalendar(this);
            if (holidays != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("HolidayCalendarId", holidays.calendarId);
                editor.apply();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back puts the whole task in the background instead of finishing this activity.
            return moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty playback callbacks; playVoice receives this activity as its listeners, and nothing
     * happens when playback ends.
     */
    @Override
    public void onMarkerReached(AudioTrack track) { }

    @Override
    public void onPeriodicNotification(AudioTrack track) { }

    @Override
    public void onCompletion(MediaPlayer mp) { }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice playback is switched off while paused and back on at the end of onResume.
        AlarmHelper.setVoiceEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (alarmLaunch) {
            // Each flag is cleared before its screen starts, so returning here does not start it
            // again; a ringing alarm wins over a timer, and a plain resume only schedules the
            // panel repositioning.
            alarmLaunch = false;
            Intent intent = new Intent(this, RingActivity.class);
            startActivity(intent);
        } else if (timerLaunch) {
            timerLaunch = false;
            Intent intent = new Intent(this, TimerActivity.class);
            intent.putExtra("timer", 1);
            // Voice and illustration choices come from the launch intent, defaulting to 0.
            int index = getIntent().getIntExtra("voice", 0);
            AlarmHelper.setSelectedVoice(index);
            index =  getIntent().getIntExtra("illust", 0);
            AlarmHelper.setSelectedIllust(index);
            startActivity(intent);
        } else {
            scheduleInitialPage();
        }
        AlarmHelper.setVoiceEnabled(true);
    }

    /**
     * Stops any current sound, then plays the clock voice or the voice for the current month
     * (passed as 1 to 12), depending on the page.
     */
    public void playTapVoice() {
        AlarmHelper.stopSound();
        int position = pager.getCurrentItem();

        int soundRes = 0;
        if (position == PageType.Clock.ordinal()) {
            soundRes = AlarmHelper.getClockVoiceResourceId(this);
            if (clockFragment != null) {
                clockFragment.playTapAnimation();
            }
        } else if (position == PageType.Calendar.ordinal()) {
            soundRes = AlarmHelper.getCalendarVoiceResourceId(this, currentMonth + 1);
        }
        // 0 means no sound was picked, which is always the case on the album page.
        if (soundRes == 0) {
            return;
        }
        AlarmHelper.playVoice(soundRes, this, this);
    }


    public class PageAdapter extends FragmentPagerAdapter {
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PageType type = PageType.fromIndex(position);
            Fragment fragment = type.createFragment();
            if (fragment instanceof CalendarCallback) {
                calendarFragment = (CalendarCallback) fragment;
            }
            if (fragment instanceof ClockFragment) {
                clockFragment = (ClockFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PageType.values().length;
        }

    }

    /**
     * Ordinals must equal the pager positions; fromIndex maps any unknown index to Album.
     */
    enum PageType {
        Album, Clock, Calendar;

        public static PageType fromIndex(int index) {
            switch (index) {
                case 0:
                    return Album;
                case 1:
                    return Clock;
                case 2:
                    return Calendar;
                default:
                    return Album;
            }
        }

        public Fragment createFragment() {
            switch (this) {
                case Album:
                    return new AlbumFragment();
                case Clock:
                    return new ClockFragment();
                case Calendar:
                    return new CalendarFragment();
                default:
                    return null;
            }
        }
    }

    @Override
    public void onCalendarReady(Fragment fragment) {
        if (fragment instanceof CalendarCallback) {
            calendarFragment = (CalendarCallback) fragment;
        }
        if (fragment instanceof ClockFragment) {
            clockFragment = (ClockFragment) fragment;
        }
    }

    @Override
    public void onItemSelected(int position) {
        Log.d("MainActivity", "onAlbumItemClicked: " + position);
        // Illustrations that are not free open nothing here.
        if (AlarmHelper.isIllustFree(position)) {
            Intent intent = new Intent(this, FullscreenActivity.class);
            intent.putExtra("index", position);
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On regaining focus the panel snaps to the resting place of the current page and the grid
        // redraws.
        if (hasFocus) {
            int position = pager.getCurrentItem();
            updateFloatingPosition(position, 0);
            CalendarAdapter calendarAdapter = (CalendarAdapter) calendarGrid.getAdapter();
            if (calendarAdapter != null) {
                calendarAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 redraws the grid and code 1 retries the holiday calendar lookup; only the
        // first grant result is checked.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                calendarGrid.deferNotifyDataSetChanged(); //force gridview updates
            }
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCalendarIds();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(settingButton)) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (v.equals(actionButton)) {
            playTapVoice();
        } else if (v.equals(timerButton)) {
            Intent intent = new Intent(this, TimerActivity.class);
            startActivity(intent);
        } else if (v instanceof CalendarView) {
            // Cell taps count only while the panel is open.
            if (!calendarEnabled) return;

            // With the panel open the row height is the open offset / 7. Example: width 1080 and
            // grid top 100 give 1024 / 7 ≈ 146.3, so touch Y 300 is row 2; a 1080 px area gives
            // 154.3 px columns, so touch X 500 is column 3.
            float height = getCalendarOffset(calendarEnabled) / (calendarEnabled ? 7f : 1);
            float width = calendarArea.getWidth() / 7f;
            // The coordinates are the ones the adapter stored at the last touch-down on any cell.
            int y = (int)Math.floor(calendarAdapter.getTouchY() / height);
            int x = (int)Math.floor(calendarAdapter.getTouchX() / width);
            if (v instanceof CalendarView) {
                CalendarView cv = (CalendarView)v;
                int day = cv.getDay(x, y);
                Log.i("MonthView:Onclick", "pos x:"+x+" y:"+y+" day:"+day);
                // Values outside 1 to 31 mean the tapped cell has no day.
                if (day <= 0) { return; }
                if (day > 31) { return; }

                Intent intent = new Intent(this, DayViewActivity.class);
                intent.putExtra("DATE", cv.getDay(x, y));
                // CalendarView months are 1-based and are turned into a zero-based month here.
                intent.putExtra("MONTH", cv.getMonth() - 1);
                intent.putExtra("YEAR", cv.getYear());
                startActivity(intent);
            }
        }
    }

    /**
     * Feeds the grid one CalendarView per month, loading holidays and events from the device
     * calendar when the bound month changes.
     */
    public class CalendarAdapter extends BaseAdapter {
        /**
         * Shared by all cells and written at each cell's touch-down, read by onClick.
         */
        public float touchX, touchY;

        public float getTouchX() {
            return touchX;
        }

        public float getTouchY() {
            return touchY;
        }

        private ArrayList<CalendarUtil.CalendarEvent> events;
        private int lastPosition = -1;
        public int year;
        public int month;
        private Map<Integer, String> holidays =  new HashMap<>();
        @Override
        public int getCount() {
            // Twice the months since baseYear; in 2024 that is 54 * 12 * 2 = 1296 rows.
            return ((Calendar.getInstance().get(Calendar.YEAR) - baseYear) * 12) * 2;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling rows keeps the grid's own item clicks off; taps reach onClick through each
            // CalendarView's click listener.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resultView;
            CalendarView grid = (CalendarView) convertView;
            // Listeners are attached only to new cells; recycled cells keep theirs. The touch
            // listener returns false so the tap still becomes a click.
            if (grid == null) {
                grid = new CalendarView(getApplicationContext());
                grid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchX = event.getX();
                            touchY = event.getY();
                        }
                        return false;
                    }
                });
                grid.setOnClickListener(MainActivity.this);
            }
            resultView = grid;

            // While the panel slides, cells are returned without new data, keeping whatever they
            // last showed.
            if (animating) {
                return resultView;
            }

            year = baseYear + position / 12;
            month = position % 12;

            // Data reloads only when the position differs from the last one loaded; position 0
            // never loads and reuses the previous lists.
            if (position != 0 &&  position != lastPosition) {
                holidays = getHolidays(year, month);
                events = getEvents(year, month);

                lastPosition = position;
            }

            // Months are passed 1-based.
            grid.setYearMonth(year, month + 1);
            grid.setHolidays(holidays);
            grid.setColors(AlarmHelper.getWeekdayTextColors(getApplicationContext()));
            grid.setEvents(events);

            Point point = getCellSize();
            resultView.setLayoutParams(new AbsListView.LayoutParams(point.x, point.y));

            grid.invalidate();
            return resultView;
        }
    }

    public Point getCellSize() {
        // Full grid width by six rows of width / 7 each; 1080 gives 1080 x 924.
        return new Point(calendarGrid.getWidth(), calendarGrid.getWidth() / 7 * 6);
    }


    /**
     * Snaps the grid to whole rows after a scroll and keeps the month title in step with the row
     * it settles on.
     */
    public class CalendarScrollListener implements AbsListView.OnScrollListener {
        private int lastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        private boolean settling = false;


        /**
         * Divides the scroll offset by 100 into an integer part and a fraction. Any forward move
         * goes one row on; a backward move stays put below a 0.6 fraction. Examples: 12.3 with
         * delta 0.5 gives 13, 12.3 with delta -0.5 gives 12, and 12.7 with delta -0.2 gives 13.
         */
        public int computeTargetPosition(double deltaPosition) {
            double top = calendarGrid.getScrollOffset();
            double ratio = top / 100.0;
            int now =  (int) ratio;
            double diff = ratio - now; // diff in height

            int dst = now;
            if (deltaPosition == 0) {
                // still
            } else if (0 < deltaPosition && 0.4 < diff) {
                // shift to bottom
                dst = now + 1;
            } else if (!(deltaPosition < 0 && diff < 0.6)) {
                // any other movement except a small shift to top advances one row
                dst = now + 1;
            }
            return dst;
        }

        private double scrollStart = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            double top = calendarGrid.getScrollOffset();
            double ratio = top / 100.0;

            if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                    scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // The start is recorded when a drag begins from rest.
                scrollStart = ratio;
            } else if (!settling && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // The first idle posts the snap; the idle that ends the 300 ms smooth scroll then
                // only clears the flag, so a snap never triggers another snap.
                settling = true;
                final double offset = ratio;
                calendarGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        double deltaPosition = offset - scrollStart;
                        int dst = computeTargetPosition(deltaPosition);
                        calendarGrid.smoothScrollToPositionFromTop(dst, 0, 300);
                    }
                });
            } else if (settling && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                settling = false;
            }

            lastScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            // A zero delta yields the integer part of the scroll ratio, and that row is turned
            // into a year and month set to day 1.
            int dst = computeTargetPosition(0);
            Calendar c = Calendar.getInstance();
            int year = baseYear + dst / 12;
            int month = dst % 12;
            c.set(year, month, 1);

            // The title text and the fragment are updated only when the month number changes.
            if (month != currentMonth) {
                monthTextView.setText(AlarmHelper.formatMonthYear(c));

                // inform title status to fragment
                if (calendarFragment != null) {
                    calendarFragment.onMonthChanged(month);
                }
            }
            currentMonth = month;
        }
    }

}
