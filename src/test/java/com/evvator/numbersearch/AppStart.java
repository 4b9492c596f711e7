/*
 * Runs the app's start as one Robolectric test. Driver.service() resets the shared search state
 * and starts SearchServiceStub. The activity named by the package's launch intent is then built
 * through setup(), and the main looper is idled before anything is drawn. show() renders the
 * window into a PNG and prints every visible, non-empty text in tree order. Only when the search
 * system property is set does the test go on to drive PeopleSearch through Driver and show
 * SearchResults the same way.
 */
package com.evvator.numbersearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.searchservice.SearchServiceStub;

/**
 * The app's start on the Robolectric host (README: how to start it): starts the search-service
 * stand-in and points the app at it, launches the manifest's launcher activity through its
 * lifecycle, saves a picture of the first screen to target/start-screen.png and prints the texts
 * that screen shows. With -Dsearch=LAST_NAME -Dcity=CITY -Dstate=CODE it then runs that people
 * search as a user would and shows the results screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SearchServiceStub service = Driver.service();
        System.out.println("Search service stand-in at " + service.base);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest marks as launcher. asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs the work the activity posted during setup, so the picture and printed texts
        // show the settled first screen.
        shadowOf(Looper.getMainLooper()).idle();

        show(activity, "target/start-screen.png");

        String lastName = System.getProperty("search");
        if (lastName != null) {
            Driver.tap(activity, "People Search");
            PeopleSearch people = Driver.next(activity, PeopleSearch.class);
            Driver.type((TextView) people.findViewById(R.id.people_search_last_name), lastName);
            Driver.type((TextView) people.findViewById(R.id.people_search_city_autocomplete), System.getProperty("city", ""));
            // When the properties are absent, city defaults to empty and state to IL. pickState
            // throws AssertionError if the picker lists no such state.
            Driver.pickState((TextView) people.findViewById(R.id.people_search_state_spinner), System.getProperty("state", "IL"));
            people.findViewById(R.id.btnPeopleSearch).performClick();
            // next() asserts that the click started SearchResults and builds it from that intent.
            // Driver.results then waits until the loading view is invisible, so the list is filled
            // before the picture is taken.
            SearchResults results = Driver.next(people, SearchResults.class);
            Driver.results(results);
            System.out.println("Sent to the stand-in: " + service.queries);
            show(results, "target/results-screen.png");
        }
    }

    /**
     * Draws at the decor view's current size, so the activity must already be laid out, because
     * createBitmap rejects a zero width or height. The quality argument of 100 has no effect for
     * lossless PNG.
     */
    private static void show(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shows (picture: " + file + "):");
        printTexts(screen);
    }

    /**
     * An invisible or gone view is skipped together with its whole subtree, so only texts a user
     * could see are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
