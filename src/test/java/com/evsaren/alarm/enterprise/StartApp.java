/*
 * Runs the launcher screen headlessly from a plain main method. main hands the nested Screen test
 * to JUnitCore, whose RobolectricTestRunner supplies the Android environment, then prints any
 * failure traces and exits with 0 or 1. Screen registers a calendar provider, grants the calendar
 * permissions and builds MainActivity through its full lifecycle. It waits for the delayed layout
 * to finish, prints every visible non-empty text depth-first and draws the decor view into a PNG
 * file.
 */
package com.evsaren.alarm.enterprise;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.calendar.CalendarProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, the
 * app's host here, prints the texts on its screen and writes a picture of the screen.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code lets a build script tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws Exception {
            // The device's calendar provider is a stand-in here; the user has allowed calendar access.
            Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // MainActivity places its floating month grid 1.5 s after resuming, from a thread.
            Thread.sleep(1700);
            // Sleeping only lets the background thread run. Idling the paused main looper then
            // runs what was posted to it, including messages delayed up to two seconds.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            printTexts(root);
            // NATIVE graphics mode makes draw produce real pixels. createBitmap throws if layout
            // left the root with a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The output path can be changed with -Dscreen.
            String file = System.getProperty("screen", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file);
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE, or is clipped completely off screen, is skipped together
            // with all of its children.
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return;
            }
            // Texts are printed in layout order, parents before children, and empty texts are left
            // out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
