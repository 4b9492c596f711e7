/*
 * Checks MainActivity's start screen in one test: the version label's text, that doNavDrawer opens
 * the drawer at the end edge with nine entries, and that the pin icon shows the SetLocationDialog
 * fragment.
 */
package com.evvator.numbersearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import java.time.Duration;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenShowsVersionOpensDrawerAndLocationDialog() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("V1.2.53 ", ((TextView) activity.findViewById(R.id.tvApplicationVersion)).getText().toString());

        activity.doNavDrawer(activity.findViewById(R.id.tvApplicationVersion));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms, about one second, let the drawer's opening animation run to its
        // end before isDrawerOpen is checked. Each frame is drawn so the animation advances.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        assertEquals(9, ((ListView) activity.findViewById(R.id.drawer)).getAdapter().getCount());

        activity.findViewById(R.id.pinIcon).performClick();
        // Idling runs the pending fragment transaction, so findFragmentByTag can find the dialog
        // and it is visible.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("SetLocationDialog");
        assertTrue(dialog != null && dialog.isVisible());
    }
}
