/*
 * Checks the app's core rules under Robolectric. It tests which of a listing's two numbers
 * CallHelper dials, depending on how long ago a reply came, and how DatabaseHelper trims recents
 * and replaces favorites. It also checks that requests and listings come back equal from a Parcel,
 * and that a saved search keeps its type and its display line. Several tests assign static
 * SearchState fields just before calling app code, because that code reads this shared state. Each
 * test builds its own DatabaseHelper on the Robolectric application.
 */
package com.evvator.numbersearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on: which number is dialed, and what the store keeps. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a listing with a name, street, zip, city, state and coordinates; the other arguments
     * are passed as shown. The phones varargs become the listing's phone list, so calling it with
     * no phones gives an empty list, as the favorites test does for its last entry.
     */
    private static listing listingWithPhones(String street, String... phones) {
        return new listing(-1, null, null, null, "Doe", "Jane", null, street, "62701",
                new ArrayList<String>(Arrays.asList(phones)), "Springfield", "IL", 39.5f, -89.25f, "");
    }

    /**
     * Dials through CallHelper.doCallBusiness on a fresh MainActivity and returns the URI of the
     * activity it started. phoneStartTime is set secondsSinceReply seconds in the past, so for 100
     * it is 100000 ms before now.
     */
    private static String dialed(long secondsSinceReply) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SearchState.searchEnabled = true;
        // Both phones are cleared so a value left by an earlier test cannot decide which number is
        // dialed.
        SearchState.primaryPhone = null;
        SearchState.secondaryPhone = null;
        SearchState.phoneStartTime = new Date(System.currentTimeMillis() - secondsSinceReply * 1000);
        CallHelper.doCallBusiness(activity, listingWithPhones("12 Main St", "2175550301", "8005550301"), 0, true);
        // The next started activity is the dial intent, and its data is the tel: URI that names
        // the chosen number.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void theSecondNumberIsDialedWithinTheTimeoutAndTheFirstAfterIt() {
        // At 100 seconds after the reply the listing's second number is dialed, and at 300 seconds
        // its first; the cut-off lies somewhere between the two.
        assertEquals("tel:8005550301", dialed(100));
        assertEquals("tel:2175550301", dialed(300));
    }

    @Test
    public void recentsKeepTheFiveNewest() {
        DatabaseHelper store = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Seven searches are saved in order, with phone numbers ending 1 through 7.
        for (int i = 1; i <= 7; i++) {
            EvvatorTelephoneRequest request = new EvvatorTelephoneRequest();
            request.phoneNumber = "555000000" + i;
            request.formattedPhone = "(555) 000-000" + i;
            store.saveRecent(new search(request));
        }
        List<String> kept = new ArrayList<String>();
        for (search s : store.getRecents()) {
            kept.add(s.phoneNumber);
        }
        // Only the five newest survive, so numbers ending 1 and 2 are gone, and getRecents lists
        // the kept ones oldest first.
        assertEquals(Arrays.asList("5550000003", "5550000004", "5550000005", "5550000006", "5550000007"), kept);
    }

    @Test
    public void aFavoriteReplacesOneWithTheSameNumber() {
        DatabaseHelper store = new DatabaseHelper(RuntimeEnvironment.getApplication());
        store.saveFavorite(listingWithPhones("12 Main St", "2175550101"));
        store.saveFavorite(listingWithPhones("40 Oak Ave", "2175550102"));
        // This favorite has the same number as the first one, so the first is dropped and this one
        // is appended at the end rather than put in its place.
        store.saveFavorite(listingWithPhones("14 New St", "2175550101"));
        // The phoneless listing below is saved while primaryPhone holds a number that no other
        // favorite has, and the expected list shows it is kept as its own entry.
        SearchState.primaryPhone = "2175550109";
        store.saveFavorite(listingWithPhones("9 Elm St"));

        List<String> kept = new ArrayList<String>();
        for (listing favorite : store.getFavorites()) {
            // A listing's toString gives "first last: street", which is the form the expected list
            // uses.
            kept.add(favorite.toString());
        }
        assertEquals(Arrays.asList("Jane Doe: 40 Oak Ave", "Jane Doe: 14 New St", "Jane Doe: 9 Elm St"), kept);
    }

    /** Writes the request into a Parcel and reads it back, as an Intent's extra is. */
    private static <T extends Parcelable> T throughAParcel(T request, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // Rewinds the Parcel so the creator reads from the first written byte; without it, reading
        // would start after the data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void requestsAndListingsKeepTheirFieldsThroughAParcelAndRequestsAskForTheirPage() {
        listing jane = listingWithPhones("12 Main St", "2175550101");
        jane.displayName = "Jane Doe";
        // This relies on listing.equals comparing field values, since the restored object is a new
        // instance.
        assertEquals(jane, throughAParcel(jane, listing.CREATOR));

        EvvatorBuisnessByCategoryRequest category = new EvvatorBuisnessByCategoryRequest();
        category.businessName = "Acme";
        category.street = "Main St";
        EvvatorBuisnessByCategoryRequest restored = throughAParcel(category, EvvatorBuisnessByCategoryRequest.CREATOR);
        assertEquals("Acme, Main St", restored.businessName + ", " + restored.street);
        // An unset geoCode is still null after the round trip.
        assertNull(restored.geoCode);

        EvvatorResidentialRequest people = new EvvatorResidentialRequest();
        people.lastName = "Doe";
        assertNull(throughAParcel(people, EvvatorResidentialRequest.CREATOR).geoCode);
        people.pageNumber = 3;
        people.resultSize = 100;
        // Page 3 with 100 results per page skips 200 listings, which is (3 − 1) × 100.
        assertTrue(people.buildRequest().contains("<skip-listings>200</skip-listings>"));

        // A business request with no name builds.
        EvvatorBuisnessGovtRequest business = new EvvatorBuisnessGovtRequest();
        business.city = "Springfield";
        assertNull(throughAParcel(business, EvvatorBuisnessGovtRequest.CREATOR).geoCode);
        // The shared searchEnabled flag is set before the build, as the dial test also does before
        // its call.
        SearchState.searchEnabled = true;
        assertTrue(business.buildRequest().contains("<city>Springfield</city>"));
    }

    @Test
    public void aSearchKeepsItsTypeThroughRecents() {
        EvvatorResidentialRequest people = new EvvatorResidentialRequest();
        people.lastName = "Doe";
        people.city = "Springfield";
        people.state = "IL";
        EvvatorBuisnessGovtRequest business = new EvvatorBuisnessGovtRequest();
        business.businessName = "Acme";
        business.geoCode = new SearchArea();
        business.geoCode.latitude = 39.5;
        business.geoCode.longitude = -89.25;
        business.geoCode.radius = 15;
        business.geoCode.label = "miles";
        EvvatorBuisnessByCategoryRequest category = new EvvatorBuisnessByCategoryRequest();
        category.category = "Restaurant";
        category.keyword = "Restaurants";
        category.city = "Austin";
        category.state = "TX";
        EvvatorTelephoneRequest phone = new EvvatorTelephoneRequest();
        phone.phoneNumber = "5551234567";
        phone.formattedPhone = "(555) 123-4567";

        DatabaseHelper store = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Saved in the order people, business, category, phone, and getRecents returns them in
        // that same order.
        for (search s : Arrays.asList(new search(people), new search(business), new search(category), new search(phone))) {
            store.saveRecent(s);
        }
        List<String> types = new ArrayList<String>();
        List<String> lines = new ArrayList<String>();
        for (search s : store.getRecents()) {
            types.add(s.type);
            lines.add(s.toString());
        }
        assertEquals(Arrays.asList("people", "business", "category", "phone"), types);
        // Each type renders its own line. People give "last, city state"; a business with a
        // geoCode gives "name, radius label"; a category shows its keyword rather than its
        // category; a phone search shows its formatted number.
        assertEquals(Arrays.asList("Doe, Springfield IL", "Acme, 15 miles", "Restaurants, Austin TX", "(555) 123-4567"), lines);
        search reloaded = store.getRecents().get(1);
        // The geoCode latitude is stored and reloaded as a float. 39.5 is exact in float, so a
        // delta of 0 holds.
        assertEquals(39.5f, reloaded.latitude, 0);
        // The category (Restaurant) is kept apart from the keyword (Restaurants) that the display
        // line uses.
        assertEquals("Restaurant", store.getRecents().get(2).category);
    }
}
