/*
 * Draws the current hour and minute as HH:MM from eleven bitmap glyphs, scaled and centred inside
 * a target rectangle. The glyphs load in every constructor. The target rectangle starts empty and
 * must be set after the view has a size, either by resizeToView for the whole view or by
 * layoutDigits for a digit area inside a clock image. onDraw reads the time whenever it runs, and
 * nothing in the class schedules a redraw, so the time shown changes only when something else
 * invalidates the view.
 */
package com.evsaren.alarm.enterprise.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evsaren.alarm.enterprise.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DigitalClockView extends View {
    public DigitalClockView(Context context) {
        super(context);
        loadDigitBitmaps();
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDigitBitmaps();
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDigitBitmaps();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DigitalClockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadDigitBitmaps();
    }

    private List<Bitmap> digitBitmaps = new ArrayList<>();

    private Paint paint = new Paint();

    private Calendar calendar;

    private Rect sourceRect = new Rect();

    private Rect destRect = new Rect();

    private Rect displayRect = new Rect();

    /**
     * List order is the lookup key: onDraw fetches digits by their value 0 to 9 and the separator
     * glyph at index 10.
     */
    private void loadDigitBitmaps() {
        Resources resources = getResources();
        List<Integer> ids = Arrays.asList(
                R.drawable.number_0,
                R.drawable.number_1,
                R.drawable.number_2,
                R.drawable.number_3,
                R.drawable.number_4,
                R.drawable.number_5,
                R.drawable.number_6,
                R.drawable.number_7,
                R.drawable.number_8,
                R.drawable.number_9,
                R.drawable.number_point);
        for (Integer id : ids) {
            digitBitmaps.add(BitmapFactory.decodeResource(resources, id));
        }
    }

    /**
     * getWidth and getHeight are 0 before layout, so calling this earlier leaves an empty
     * rectangle and onDraw then draws zero-size glyphs.
     */
    public void resizeToView() {
        displayRect.set(0, 0, getWidth(), getHeight());
    }

    // Maps the digit area, given in clock-image coordinates, onto this view
    // with the clock image scaled to the view height and centred horizontally.
    public void layoutDigits(List<Integer> position, Point clockSize) {
        // position holds x, y, width and height in that order, in clock-image pixels; clockSize.y
        // must be nonzero for the ratio below.
        double x = position.get(0);
        double y = position.get(1);
        double width = position.get(2);
        double height = position.get(3);

        double widthView = getWidth();
        double heightView = getHeight();

        double ratio = heightView / clockSize.y;

        double newWidth = width * ratio;
        int offsetLeft;
        // Both branches compute (viewWidth - clockWidth * ratio) / 2, the offset that centres the
        // scaled image; it is negative when the image is wider than the view, and the else branch
        // truncates before halving. Example: a 400x200 clock in a 300x100 view gives ratio 0.5 and
        // offset (300 - 200) / 2 = 50, so a digit area of 40,60,200,80 maps to 70,30 through
        // 170,70.
        if (heightView < widthView) {
            offsetLeft = (int) ((getWidth() - (double) clockSize.x / clockSize.y * heightView) / 2.0);
        } else {
            offsetLeft = (int) (clockSize.x * ratio - widthView) / -2;
        }

        int left = (int) (offsetLeft + (x * ratio));
        int top = (int) (y / clockSize.y * heightView);
        int newHeight = (int) (height / clockSize.y * heightView);
        int right = left + (int) (newWidth);
        int bottom = top + newHeight;

        displayRect.set(left, top, right, bottom);
    }

    public Rect getRectToDisplay() {
        return displayRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        calendar = Calendar.getInstance();

        int left = displayRect.left;
        int top = displayRect.top;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        Bitmap bitmapTenHour = digitBitmaps.get(hour / 10);
        Bitmap bitmapHour = digitBitmaps.get(hour % 10);
        Bitmap bitmapColon = digitBitmaps.get(10);
        Bitmap bitmapTenMin = digitBitmaps.get(minute / 10);
        Bitmap bitmapMin = digitBitmaps.get(minute % 10);

        // The separator counts 1.25 times its width, the same extra quarter gap that the x advance
        // after it adds, so the centring matches what is drawn.
        double widthCombined = bitmapTenHour.getWidth() + bitmapHour.getWidth() + bitmapColon.getWidth() * 1.25 + bitmapTenMin.getWidth() + bitmapMin.getWidth();
        // All heights come from the tens-of-hours glyph, so every glyph is assumed to share its
        // height. scale makes the digits half the rectangle height: a 100 px rectangle with 50 px
        // glyphs gives ratio 2 and scale 1, so the digits are 50 px tall, offsetTop is (100 - 50)
        // / 2 = 25, and the row then moves 6 px lower.
        double ratio = (displayRect.bottom - displayRect.top) / (double) bitmapTenHour.getHeight();
        double scale = ratio * 0.5;

        left = (int) (left + (displayRect.right - displayRect.left - (widthCombined * scale)) / 2.0);
        
        int offsetTop = (displayRect.bottom - displayRect.top - (int) (bitmapTenHour.getHeight() * scale)) / 2;
        top += offsetTop;

        top += 6;

        int x = left;
        int y = top;

        sourceRect.set(0, 0, bitmapTenHour.getWidth(), bitmapTenHour.getHeight());
        destRect.set(x, y, x + (int) (bitmapTenHour.getWidth() * scale), y + (int) (bitmapTenHour.getHeight() * scale));
        canvas.drawBitmap(bitmapTenHour, sourceRect, destRect, paint);
        // Each advance is truncated to whole pixels, so the row can end a few pixels short of
        // widthCombined * scale.
        x = (int) (x + bitmapTenHour.getWidth() * scale);

        sourceRect.set(0, 0, bitmapHour.getWidth(), bitmapHour.getHeight());
        destRect.set(x, y, x + (int) (bitmapHour.getWidth() * scale), y + (int) (bitmapHour.getHeight() * scale));
        canvas.drawBitmap(bitmapHour, sourceRect, destRect, paint);
        x = (int) (x + bitmapHour.getWidth() * scale);

        sourceRect.set(0, 0, bitmapColon.getWidth(), bitmapColon.getHeight());
        destRect.set(x, y, x + (int) (bitmapColon.getWidth() * scale), y + (int) (bitmapColon.getHeight() * scale));
        canvas.drawBitmap(bitmapColon, sourceRect, destRect, paint);
        x = (int) (x + bitmapColon.getWidth() * scale * 1.25);

        sourceRect.set(0, 0, bitmapTenMin.getWidth(), bitmapTenMin.getHeight());
        destRect.set(x, y, x + (int) (bitmapTenMin.getWidth() * scale), y + (int) (bitmapTenMin.getHeight() * scale));
        canvas.drawBitmap(bitmapTenMin, sourceRect, destRect, paint);
        x = (int) (x + bitmapTenMin.getWidth() * scale);

        sourceRect.set(0, 0, bitmapMin.getWidth(), bitmapMin.getHeight());
        destRect.set(x, y, x + (int) (bitmapMin.getWidth() * scale), y + (int) (bitmapMin.getHeight() * scale));
        canvas.drawBitmap(bitmapMin, sourceRect, destRect, paint);
    }
}
