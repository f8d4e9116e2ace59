/*
 * Draws one month as a grid of seven weekday columns, Sunday first, and up to six week rows.
 * setYearMonth fills dayGrid and weekRows by walking a Calendar from the 1st. onDraw repeats the
 * same walk to paint each day's number in its column's color, a gray circle behind today, holiday
 * labels and a red dot per event. The listener fires on every touch release, and a handler can
 * read getYear, getMonth and getDay.
 */
package com.evsaren.alarm.enterprise.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.evsaren.alarm.enterprise.calendar.CalendarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends View {

    /**
     * indexOf on this list turns a Calendar weekday constant into its column, 0 for Sunday through
     * 6 for Saturday.
     */
    private static final List<Integer> WEEK_DAYS = Arrays.asList(Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY);

    private Paint paint;
    private Integer year = 0;
    private Integer month = 0;
    private Integer weekRows = 0;

    private Map<Integer, String> holidays;
    private ArrayList<CalendarUtil.CalendarEvent> events;
    private OnClickListener clickListener;
    /**
     * Indexed [column][row]; only rows 0 to 5 are filled, and 0 marks a cell holding no day of the
     * shown month.
     */
    private int[][] dayGrid;
    private List<Integer> colors;

    public CalendarView(Context context) {
        super(context);
        paint = new Paint();
        dayGrid = new int[7][7];
        holidays = new HashMap<>();
        events = new ArrayList<>();
        setupPaint();
    }

    private void setupPaint() {
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        setClickable(true);
    }

    /**
     * Month is 1-based, as the month - 1 in calendar.set shows. If the 1st is a Wednesday,
     * firstDay is 3, so columns 0 to 2 of row 0 stay 0 and day 1 lands in dayGrid[3][0];
     * next-month days are walked past but left 0. weekRows is the last row holding a day plus one:
     * a 31-day month starting on Saturday ends in row 5, giving 6.
     */
    public void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar calendar = Calendar.getInstance();
        calendar.set(this.year, this.month - 1, 1);
        int firstDay = WEEK_DAYS.indexOf(calendar.get(Calendar.DAY_OF_WEEK));
        int totalWeeks = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                dayGrid[j][i] = 0;
                // Leading cells are skipped before the calendar moves, so the first cell that
                // reads it gets the 1st.
                if (i <= 0 && firstDay > j) continue;
                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                if (currentMonth == this.month) {
                    dayGrid[j][i] = currentDay;
                    totalWeeks = i;
                }
                calendar.add(Calendar.DATE, 1);
            }
        }

        weekRows = totalWeeks+1;
    }

    /**
     * x is the weekday column and y the week row, each 0 to 6; the result is 0 for a blank cell or
     * before setYearMonth.
     */
    public int getDay(int x, int y) {
        return dayGrid[x][y];
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fires on any ACTION_UP, before normal dispatch; the overridden setOnClickListener never
        // hands the listener to View, so View's own click handling does not call it.
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null)
            clickListener.onClick(this);
        return super.dispatchTouchEvent(event);
    }

    public int getMonth() {
        return month;
    }

    public int getYear() { return year; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both start at 0, so nothing is drawn until setYearMonth has set them.
        if (year == 0 || month == 0) return;

        float rectWidth = getWidth() / 7f;
        float rectHeight = getHeight() / 7f;

        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        int startPos = WEEK_DAYS.indexOf(calendar.get(Calendar.DAY_OF_WEEK));

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                float xPos = rectWidth * (j + 0.5f);
                float yPos = rectWidth * (i + 0.5f);
                if (i > 0 || startPos <= j) {

                    int currentMonth = calendar.get(Calendar.MONTH) + 1;
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                    if (currentMonth == month) {

                        // mark today's date
                        boolean isThisMonth = currentMonth == (now.get(Calendar.MONTH) + 1)
                                && calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR);
                        if (isThisMonth) {
                            boolean isToday = calendar.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
                            if (isToday) {
                                paint.setColor(Color.LTGRAY);
                                canvas.drawCircle(xPos, yPos - rectWidth / 8f, rectWidth / 4f, paint);
                            }
                        }

                        paint.setTextSize((int) (rectWidth / 3f));

                        // One color per column, so setColors needs at least seven entries before a
                        // month is drawn.
                        paint.setColor(colors.get(j));
                        canvas.drawText(String.valueOf(currentDay), xPos, yPos, paint);

                        // Holidays are keyed by day of the month alone and drawn in red below the
                        // number.
                        if (holidays.containsKey(currentDay)) {
                            paint.setTextSize((int) (rectWidth / 7f));
                            paint.setColor(Color.RED);
                            canvas.drawText(holidays.get(currentDay), xPos, yPos + rectWidth * 0.25f, paint);
                        }

                        if (events != null && events.size() > 0) {
                            for (CalendarUtil.CalendarEvent event : events) {
                                int eventYear = event.startTime.get(Calendar.YEAR);
                                int eventMonth = event.startTime.get(Calendar.MONTH) + 1;
                                int eventDay = event.startTime.get(Calendar.DAY_OF_MONTH);
                                // Every event whose start falls on this day draws a dot; several
                                // on one day overlap in the same spot.
                                if (eventYear == year && eventMonth == month && eventDay == currentDay) {
                                    paint.setColor(Color.RED);
                                    canvas.drawCircle(xPos, yPos - rectHeight / 2f, 8, paint);
                                }
                            }
                        }
                    }
                    calendar.add(Calendar.DATE, 1);
                } else {
                    dayGrid[j][i] = 0;
                }
            }
        }
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * These setters only store the reference and none calls invalidate, so changes show at the
     * next redraw.
     */
    public void setEvents(ArrayList<CalendarUtil.CalendarEvent> events) {
        this.events = events;
    }

    public void setHolidays(Map<Integer, String> holidays) {
        this.holidays = holidays;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }



}
