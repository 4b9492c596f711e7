package com.evvator.numbersearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.searchservice.SearchServiceStub;

/** Drives the app's screens the way a user does, against the search-service stand-in. */
class Driver {

    /**
     * Starts the stand-in, grants the phone permission every screen asks for at its start, and
     * clears what SearchState kept from an earlier test.
     */
    static SearchServiceStub service() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SearchState.primaryPhone = null;
        SearchState.secondaryPhone = null;
        SearchState.callIndex = -1;
        SearchState.responseCode = 0;
        SearchState.lastQuery = null;
        RequestScheduler.getInstance().schedule(null);
        return SearchServiceStub.start();
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Draws frames for a second, so that animations such as the drawer's run to their end. */
    static void drawFrames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Sets up the screen that the activity started last, with the intent it started it with. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The views on the screen that show this text. */
    static List<View> showing(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static boolean shows(Activity activity, String text) {
        return !showing(activity, text).isEmpty();
    }

    /** Taps the view that shows this text. */
    static void tap(Activity activity, String text) {
        List<View> found = showing(activity, text);
        assertTrue("nothing shows " + text, found.size() > 0);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field one character at a time. */
    static void type(TextView field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Taps the button that opens a state picker, then the state in the list it shows. */
    static void pickState(TextView button, String state) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).equals(state)) {
                shadowOf(dialog.getListView()).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no state " + state);
    }

    /** Waits until SearchResults has its reply, and returns the lines of its list. */
    static List<String> results(SearchResults screen) throws InterruptedException {
        View loading = screen.findViewById(R.id.result_loading);
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        return lines((ListView) screen.findViewById(R.id.result_list));
    }

    static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            lines.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return lines;
    }
}
