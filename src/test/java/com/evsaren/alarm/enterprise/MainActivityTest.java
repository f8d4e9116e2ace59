/*
 * Starts the app and checks the main screen's first state: a pager of three pages resting on the
 * Clock page, all three buttons shown, and a floating month grid whose first weekday header reads
 * Sun. It then answers the permission request made at start with empty arrays and expects the
 * activity to keep running.
 */
package com.evsaren.alarm.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void opensOnTheClockPageWithButtonsAndMonthGrid() {
        MainActivity activity = startApp();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        // The Clock constant's ordinal is the expected index, so reordering PageType changes which
        // page this requires at start.
        assertEquals(MainActivity.PageType.Clock.ordinal(), pager.getCurrentItem());
        for (int id : new int[]{R.id.button, R.id.button2, R.id.button_timer}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        View floating = activity.findViewById(R.id.floatingContainer);
        assertEquals("Sun", ((TextView) floating.findViewById(R.id.week0)).getText().toString());

        // The calendar request that the start makes is cancelled, with nothing in the result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }
}
