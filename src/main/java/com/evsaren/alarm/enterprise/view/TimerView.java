/*
 * Shows a millisecond time as image digits: two of minutes, a point, then two of seconds.
 * Construction decodes eleven images and sets a UTC calendar to 0. layoutDigits needs the view's
 * size and maps a region of a reference image into rectToDisplay. setTimer stores a time and asks
 * for a redraw, and onDraw sizes and centres the digits inside rectToDisplay; until layoutDigits
 * runs the rectangle is empty and digits draw at zero size.
 */
package com.evsaren.alarm.enterprise.view;

import android.annotation.TargetApi;
import android.content.Context;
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
import java.util.TimeZone;

public class TimerView extends View {

    private Paint paint;
    private Rect rectToDisplay;
    private List<Bitmap> digitBitmaps;
    private Calendar calendar;

    private Rect srcRect;
    private Rect dstRect;

    public TimerView(Context context) {
        super(context);
        initialize();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        digitBitmaps = new ArrayList<>();
        srcRect = new Rect();
        dstRect = new Rect();
        rectToDisplay = new Rect();

        // List order is the lookup key: index n holds digit n and index 10 the point, which onDraw
        // relies on.
        List<Integer> ids = Arrays.asList(R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3,
                R.drawable.number_4, R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8,
                R.drawable.number_9, R.drawable.number_point);

        for (int id : ids) {
            digitBitmaps.add(BitmapFactory.decodeResource(getResources(), id));
        }

        // UTC keeps a zone's offset out of the fields. The minutes are counted from the whole
        // time, so an hour or more shows as 60 minutes and up.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Starting at 0 makes the view show zero minutes and seconds until setTimer is called.
        calendar.setTimeInMillis(0);
    }

    // Maps a region given in the coordinates of a displaySize-sized image onto this view.
    public void layoutDigits(List<Integer> pixelBorder, Point displaySize) {
        // Entries are read as left, top, third, fourth in reference-image pixels; the third and
        // fourth are added to left and top below, so they act as width and height.
        double pixelLeft = pixelBorder.get(0);
        double pixelTop = pixelBorder.get(1);
        double pixelRight = pixelBorder.get(2);
        double pixelBottom = pixelBorder.get(3);

        double viewWidth = getWidth();
        double viewHeight = getHeight();

        // The reference image is scaled to the view's height. With a 1000x500 view and a 1920x1080
        // reference, the scale is about 0.463 and the image about 889 wide, so deltaX = (1000 -
        // 889) / 2 = 55 centres it. In a 500x1000 view the same offset comes out as -638, cropping
        // the wider image equally on both sides.
        double scalingHeight = viewHeight / (double) displaySize.y;
        int deltaX;
        if (viewHeight < viewWidth) {
            double widthOnDisplay = (displaySize.x / (double) displaySize.y) * viewHeight;
            deltaX = (int) ((getWidth() - widthOnDisplay) / 2.0);
        } else {
            deltaX = (int) ((displaySize.x * scalingHeight) - viewWidth) / -2;
        }

        int leftPosition = (int) (deltaX + (pixelLeft * scalingHeight));
        // Equal to pixelTop times scalingHeight, written as a fraction of the reference height.
        int topPosition = (int) ((pixelTop / displaySize.y) * viewHeight);
        int rightPosition = (int) (pixelRight * scalingHeight);
        int bottomPosition = topPosition + (int) ((pixelBottom / displaySize.y) * viewHeight);

        rectToDisplay.set(leftPosition, topPosition, leftPosition + rightPosition, bottomPosition);
    }

    /**
     * Returns the field itself, so a caller changing it moves where digits are drawn.
     */
    public Rect getRectToDisplay() {
        return rectToDisplay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = rectToDisplay.left;
        int top = rectToDisplay.top;

        // Minutes come from the whole time, not the MINUTE field: 3,723,000 ms gives 62 minutes
        // and SECOND 3.
        int minutes = (int) (calendar.getTimeInMillis() / 60000);
        int seconds = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);

        // The pickers allow at most 99 minutes, so each tens index stays a single digit.
        Bitmap bitmapTenMin = digitBitmaps.get(minutes / 10);
        Bitmap bitmapMin = digitBitmaps.get(minutes % 10);
        Bitmap bitmapPoint = digitBitmaps.get(10);
        Bitmap bitmapTenSec = digitBitmaps.get(seconds / 10);
        Bitmap bitmapSec = digitBitmaps.get(seconds % 10);
        Bitmap bitmapHundredMillis = digitBitmaps.get(millis % 1000 / 100);
        Bitmap bitmapTenMillis = digitBitmaps.get(millis % 100 / 10);

        // The width of digit 0 is the advance used for every digit, while each image is still
        // drawn at its own width.
        int size = digitBitmaps.get(0).getWidth();

        final double visualMultiplier = 1.25;
        // Width of the whole row, four digits plus the point widened by 1.25, used only to centre
        // it horizontally.
        double totalWidth = 4 * size + visualMultiplier * bitmapPoint.getWidth();
        // Halving makes digits half the rectangle's height: a 200-pixel rectangle and 100-pixel
        // images give a scale of 1.0, then the top offset is (200 - 100) / 2 = 50, plus 6 more
        // pixels down.
        double displayScale = (rectToDisplay.bottom - rectToDisplay.top) / (double) bitmapTenMin.getHeight();
        displayScale *= .5;
        totalWidth *= displayScale;
        left = (int) (left + (rectToDisplay.right - rectToDisplay.left - totalWidth) / 2.0);
        top = top + (rectToDisplay.bottom - rectToDisplay.top - (int) (bitmapTenMin.getHeight() * displayScale)) / 2;
        top += 6;

        int xTracker = left;

        //draw minutes tens digit
        srcRect.set(0, 0, bitmapTenMin.getWidth(), bitmapTenMin.getHeight());
        dstRect.set(xTracker, top, xTracker + (int) (bitmapTenMin.getWidth() * displayScale), top + (int) (bitmapTenMin.getHeight() * displayScale));
        canvas.drawBitmap(bitmapTenMin, srcRect, dstRect, paint);

        //draw minutes units digit
        xTracker += size * displayScale;

        srcRect.set(0, 0, bitmapMin.getWidth(), bitmapMin.getHeight());
        dstRect.set(xTracker, top, xTracker + (int) (bitmapMin.getWidth() * displayScale), top + (int) (bitmapMin.getHeight() * displayScale));
        canvas.drawBitmap(bitmapMin, srcRect, dstRect, paint);

        //draw point between minutes and seconds
        xTracker += size * displayScale;
        srcRect.set(0, 0, bitmapPoint.getWidth(), bitmapPoint.getHeight());
        dstRect.set(xTracker, top, xTracker + (int) (bitmapPoint.getWidth() * displayScale), top + (int) (bitmapPoint.getHeight() * displayScale));
        canvas.drawBitmap(bitmapPoint, srcRect, dstRect, paint);

        //draw seconds tens digit
        xTracker += bitmapPoint.getWidth() * displayScale * visualMultiplier;
        // xTracker now sits past the point by 1.25 times its scaled width, the same widening
        // counted in totalWidth.
        srcRect.set(0, 0, bitmapTenSec.getWidth(), bitmapTenSec.getHeight());
        dstRect.set(xTracker, top, xTracker + (int) (bitmapTenSec.getWidth() * displayScale), top + (int) (bitmapTenSec.getHeight() * displayScale));
        canvas.drawBitmap(bitmapTenSec, srcRect, dstRect, paint);

        //draw seconds units digit
        xTracker += size * displayScale;
        srcRect.set(0, 0, bitmapSec.getWidth(), bitmapSec.getHeight());
        dstRect.set(xTracker, top, xTracker + (int) (bitmapSec.getWidth() * displayScale), top + (int) (bitmapSec.getHeight() * displayScale));
        canvas.drawBitmap(bitmapSec, srcRect, dstRect, paint);
    }

    /**
     * Stores the time in the UTC calendar and invalidates so onDraw reads the new fields.
     */
    public void setTimer(long millis) {
        calendar.setTimeInMillis(millis);
        invalidate();
    }
}
