/*
 * Replaces TextView drawing with one line of text centred in the view at 80% of the text size. The
 * text is drawn twice: a 6 px white stroke, then a black fill on top. super.onDraw is not called,
 * so the view's own text color, gravity and wrapping do not apply. The colors and the thickness
 * come from the fields, not from layout attributes.
 */
package com.evsaren.alarm.enterprise.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    Paint outlineBrush = new Paint();
    Paint textBrush = new Paint();

    int fillColor = Color.BLACK;

    int outlineColor = Color.WHITE;

    int outlineThickness = 6;

    @Override
    protected void onDraw (Canvas canvas) {
        float textSize = getTextSize() * 0.8f;
        float centerX = getWidth() * 0.5f;
        // centerY is passed as the text baseline, so the glyphs sit above the vertical middle
        // rather than around it.
        float centerY = getHeight() * 0.5f;
        String text = "";
        if(getText() != null) {
            text = getText().toString();
        }

        outlineBrush.setStyle(Paint.Style.STROKE);
        outlineBrush.setStrokeWidth(outlineThickness);
        outlineBrush.setTextSize(textSize);
        outlineBrush.setTextAlign(Paint.Align.CENTER);
        outlineBrush.setColor(outlineColor);
        outlineBrush.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The stroke is drawn before the fill so the fill covers the inner half of the stroke,
        // leaving only an outline outside the glyphs.
        canvas.drawText(text, centerX, centerY, outlineBrush);

        textBrush.setTextSize(textSize);
        textBrush.setTextAlign(Paint.Align.CENTER);
        textBrush.setColor(fillColor);
        textBrush.setFlags(Paint.ANTI_ALIAS_FLAG);

        canvas.drawText(text, centerX, centerY, textBrush);
    }
}
