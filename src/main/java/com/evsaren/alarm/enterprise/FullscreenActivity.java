/*
 * Shows one illustration full screen in a zoomable ImageViewTouch. onResume reads the "index"
 * extra (0 if absent), maps it to a drawable resource through AlarmHelper, decodes that drawable
 * on a background thread and posts the bitmap back to the UI thread.
 */
package com.evsaren.alarm.enterprise;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evsaren.alarm.enterprise.alarmstore.AlarmHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class FullscreenActivity extends AppCompatActivity {

    private ImageViewTouch imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        AlarmHelper.loadAlarmsIfEmpty(this);
        imageView = (ImageViewTouch)findViewById(R.id.imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle args = getIntent().getExtras();
        // The image is reloaded on every resume, not only on creation.
        int selectedIllustIndex = args.getInt("index", 0);
        if(imageView != null) {
            final int resourceId = AlarmHelper.getIllustResourceId(selectedIllustIndex,
                    getApplicationContext());

            // Decoding a full-size resource can be slow, so it runs through AsyncTask's executor,
            // and only the view update goes back to the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeResource(
                            getResources(), resourceId);

                    FullscreenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Matrix m = new Matrix();
                            // Identity matrix, with zoom limited to between 1x and 2x.
                            imageView.setImageBitmap(bitmap, m, 1f, 2f);
                        }
                    });
                }
            });
        }
    }
}
