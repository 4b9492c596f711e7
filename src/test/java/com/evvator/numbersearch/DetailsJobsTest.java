/*
 * Tests the details screen of a search result end to end. Each test reaches ResultDetails by
 * filling a search screen, clicking its button and tapping a row of SearchResults. It then checks
 * the map, the dial and maps intents, the permission prompt path and the favorites list. setUp
 * starts SearchServiceStub through Driver.service() and grants call and location permissions;
 * tests that need the prompt deny the call permission again. openResult keeps the SearchResults
 * screen in a field so that tests can go back to its list.
 */
package com.evvator.numbersearch;

import static com.evvator.numbersearch.Driver.next;
import static com.evvator.numbersearch.Driver.results;
import static com.evvator.numbersearch.Driver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** From a result to its details: the map, a call, directions and favorites. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
    /**
     * Set by openResult and read by tests that keep working on the results list after a details
     * screen has opened.
     */
    SearchResults results;

    @Before
    public void setUp() throws Exception {
        Driver.service();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Searches Springfield, IL from the screen given, then taps the result at that position. */
    private ResultDetails openResult(Class<? extends EvvatorSearch> screenClass, int field, String text, int button, int position) throws Exception {
        // City and state are saved as settings before the screen is set up, so the search it sends
        // is for Springfield, IL without typing either.
        DatabaseHelper settings = new DatabaseHelper(RuntimeEnvironment.getApplication());
        settings.saveSetting(new Setting("city", "Springfield"));
        settings.saveSetting(new Setting("state", "IL"));
        // setText puts the whole value in at once, unlike Driver.type, which appends one character
        // at a time.
        EvvatorSearch screen = Robolectric.setupActivity(screenClass);
        ((TextView) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        results = next(screen, SearchResults.class);
        // Waits for the reply; without this wait the list could still be empty when
        // performItemClick picks a position.
        results(results);
        shadowOf((ListView) results.findViewById(R.id.result_list)).performItemClick(position);
        return next(results, ResultDetails.class);
    }

    private ResultDetails openJaneDoe() throws Exception {
        return openResult(PeopleSearch.class, R.id.people_search_last_name, "Doe", R.id.btnPeopleSearch, 0);
    }

    @Test
    public void tappingAResultShowsItsAddressAndCentresTheMapOnIt() throws Exception {
        ResultDetails details = openJaneDoe();

        assertEquals("Jane Doe\n12 Main St\nSpringfield, IL 62701",
                ((TextView) details.findViewById(R.id.result_details_address)).getText().toString());
        GoogleMap map = details.googleMap;
        // The expected values are the float literals widened to double and compared with zero
        // tolerance. The listing's coordinates must therefore reach the camera as exactly those
        // float values.
        assertEquals((double) 39.799f, map.camera.target.latitude, 0);
        assertEquals((double) -89.644f, map.camera.target.longitude, 0);
        assertEquals(15f, map.camera.zoom, 0);
        assertEquals(1, map.markers.size());
        assertEquals((double) 39.799f, map.markers.get(0).position.latitude, 0);
        // The map is expected to be static: one marker at the listing, zoom 15 and all gestures
        // off.
        assertFalse(map.getUiSettings().allGesturesEnabled);
    }

    @Test
    public void callDialsTheListingsNumber() throws Exception {
        ResultDetails details = openJaneDoe();
        tap(details, "Call");

        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed. The
        // number appears in the URI as bare digits.
        assertEquals("tel:2175550101", dial.getData().toString());
    }

    /** Grants the permission that the screen asked for last, as the system's prompt does. */
    private static void grantAsked(Activity screen) {
        // Reads what the screen's last permission request asked for and grants it in the shadow
        // application. It then delivers a granted result, as the system prompt would. If the
        // screen requested nothing, asked is null and this throws NullPointerException.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Only one grant result is passed, so this fits a request for a single permission.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void aCallAskedWithoutThePermissionIsPlacedOnceItIsGranted() throws Exception {
        // The permission is denied before the screen opens, so Call from details has to prompt. It
        // is denied again further down, so the list row's own call button must prompt as well.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ResultDetails details = openJaneDoe();
        tap(details, "Call");
        grantAsked(details);
        assertEquals("tel:2175550101", shadowOf(details).getNextStartedActivity().getData().toString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        ListView list = (ListView) results.findViewById(R.id.result_list);
        // The row view is built straight from the adapter instead of being taken from the laid-out
        // list. Its call button can therefore be clicked without layout or scrolling.
        list.getAdapter().getView(0, null, list).findViewById(R.id.call_this).performClick();
        grantAsked(results);
        assertEquals("tel:2175550101", shadowOf(results).getNextStartedActivity().getData().toString());
    }

    @Test
    public void callingAPayPerCallListingDialsTheNumberItsLinkGives() throws Exception {
        // The sponsored Best Pizza Delivery has no phone, only a link; opening it follows the link.
        ResultDetails details = openResult(BusinessCategorySearch.class, R.id.inputregular, "Restaurants", R.id.searchBut, 0);
        // The listing holds both numbers before the tap. The test checks that Call dials the
        // second number and leaves the list unchanged afterwards.
        assertEquals(Arrays.asList("2175550301", "8005550301"), details.listing.phoneNumbers);

        tap(details, "Call");
        assertEquals("tel:8005550301", shadowOf(details).getNextStartedActivity().getData().toString());
        assertEquals(Arrays.asList("2175550301", "8005550301"), details.listing.phoneNumbers);
    }

    @Test
    public void aListingOpenedAfterAPayPerCallOneKeepsAndDialsItsOwnNumber() throws Exception {
        // Opening the sponsored Rapid Rooter Plumbing follows its link, which gives other numbers.
        openResult(BusinessCategorySearch.class, R.id.inputregular, "Plumbers", R.id.searchBut, 0);
        // openResult has already opened the sponsored listing at position 0. Position 1 is
        // therefore opened after a pay-per-call listing whose link gave other numbers.
        shadowOf((ListView) results.findViewById(R.id.result_list)).performItemClick(1);
        ResultDetails details = next(results, ResultDetails.class);

        tap(details, "Make Favorite");
        // The saved favorite must carry this listing's own number, not a number left over from the
        // link followed for the sponsored listing.
        assertEquals("8025550132", new DatabaseHelper(details).getFavorites().get(0).phoneNumbers.get(0));
        tap(details, "Call");
        assertEquals("tel:8025550132", shadowOf(details).getNextStartedActivity().getData().toString());
    }

    @Test
    public void directionsOpenTheMapsAppAtTheListing() throws Exception {
        ResultDetails details = openJaneDoe();
        tap(details, "Directions");

        Intent maps = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // Double.toString of the widened floats gives the exact digits the URI must end with. The
        // message argument shows the whole URI if the check fails.
        assertTrue(maps.getDataString(), maps.getDataString().endsWith(
                "daddr=" + Double.toString(39.799f) + "," + Double.toString(-89.644f)));
    }

    @Test
    public void aFavoriteIsListedOpensItsDetailsAndGoesOnALongPress() throws Exception {
        ResultDetails details = openJaneDoe();
        tap(details, "Make Favorite");
        // Drawer position 1 opens FavoritesRecents with the favorites selection.
        shadowOf((ListView) details.findViewById(R.id.drawer)).performItemClick(1);
        FavoritesRecents favorites = next(details, FavoritesRecents.class);
        ListView list = (ListView) favorites.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("Jane Doe: 12 Main St"), Driver.lines(list));

        shadowOf(list).performItemClick(0);
        ResultDetails again = next(favorites, ResultDetails.class);
        assertTrue(((TextView) again.findViewById(R.id.result_details_address)).getText().toString().contains("12 Main St"));

        // The long-click listener is called directly on the first row. Its dialog's positive
        // button removes the favorite, and idling lets the list refresh before it is read.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Driver.lines(list));
        assertTrue(new DatabaseHelper(favorites).getFavorites().isEmpty());
    }
}
