/*
 * Base for the Robolectric tests. Before each test it swaps the AlarmHelper and PurchaseManager
 * singletons for new instances and revokes all purchases. Its helpers start MainActivity, follow
 * the activities a screen starts, find the page a ViewPager shows, and drive animations and
 * background work. They do this by sleeping real time and then idling the main looper.
 */
package com.evsaren.alarm.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;
import com.evsaren.alarm.enterprise.alarmstore.PurchaseManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: every test starts as a fresh install would, with new singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() {
        // Replacing the static instance field through reflection drops whatever an earlier test
        // loaded into each singleton.
        ReflectionHelpers.setStaticField(AlarmHelper.class, "instance", ReflectionHelpers.callConstructor(AlarmHelper.class));
        ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", ReflectionHelpers.callConstructor(PurchaseManager.class));
        BillingClient.revokeAll();
    }

    /** Starts the app the way the launcher does. */
    protected static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs the activity through create, start and resume; idling then runs the work
        // those steps posted to the main looper.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The next activity that the given one started, passing over permission requests. */
    protected static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Permission request intents are skipped, so callers see the screen the app meant to open;
        // null means nothing else was started.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Runs the activity that the given one started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // The started activity is built from that same intent, so it sees the extras the app
        // passed.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The page that the pager shows, or scrolls to. */
    protected static View shownPage(ViewPager pager) {
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Example: with scrollX 1080 and pages at left 0 and 1080, the second page is picked.
            // Pages of width 0 have not been laid out and are passed over.
            if (page.getWidth() > 0 && (shown == null
                    || Math.abs(page.getLeft() - pager.getScrollX()) < Math.abs(shown.getLeft() - pager.getScrollX()))) {
                shown = page;
            }
        }
        return shown;
    }

    /** Lets a real-time animation run frame by frame for the given time. */
    protected static void animate(long millis) {
        // A 17 ms step is about one 60 fps frame; 100 ms gives 6 steps, t = 0 to 85.
        for (long t = 0; t < millis; t += 17) {
            settle(17);
            // After settle has run work that was already due, the looper clock moves 17 ms so that
            // delayed frame callbacks come due.
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits for the app's background threads (scheduling, timers), then runs what they posted. */
    protected static void settle(long millis) {
        try {
            // This is a real sleep because background threads run on real time, not on the
            // looper's clock.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
