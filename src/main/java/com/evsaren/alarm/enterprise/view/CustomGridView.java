/*
 * GridView that adds only getScrollOffset, which makes the protected computeVerticalScrollOffset
 * callable from outside. The constructors pass straight to GridView, and the four-argument one
 * needs API 21 (LOLLIPOP).
 */
package com.evsaren.alarm.enterprise.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
