package com.evsaren.alarm.enterprise;

import static org.junit.Assert.assertEquals;

import com.evsaren.alarm.enterprise.view.CalendarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CalendarViewTest extends AppTest {

    @Test
    public void dayGridStartsOnTheFirstWeekdayAndLeavesOtherCellsEmpty() {
        CalendarView view = new CalendarView(RuntimeEnvironment.getApplication());
        view.setYearMonth(2026, 8); // August 2026 begins on a Saturday and needs six rows
        assertEquals(0, view.getDay(5, 0));
        assertEquals(1, view.getDay(6, 0));
        assertEquals(2, view.getDay(0, 1));
        assertEquals(31, view.getDay(1, 5));
        assertEquals(0, view.getDay(2, 5));

        view.setYearMonth(2026, 2); // February 2026 begins on a Sunday and fills four rows
        assertEquals(1, view.getDay(0, 0));
        assertEquals(28, view.getDay(6, 3));
        assertEquals(0, view.getDay(0, 4));
    }
}
