/*
 * Tests that each request class parses the service's two reply forms into listing objects.
 * Residential and phone requests read a response document with listing elements, and business
 * requests read a results document with business elements. The fixed XML strings RESPONSE and
 * RESULTS are passed straight to parseResponse, without any network. The last test also sets
 * SearchState flags and uses RequestScheduler with SearchServiceStub to check when a callback is
 * sent.
 */
package com.evvator.numbersearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import stubs.searchservice.SearchServiceStub;

/** Each form of the service's replies, parsed into listings. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    /**
     * One residential listing with two phones. The available and listed counts (7 and 1) differ,
     * so each field can be told apart. The coordinates 39.5 and -89.25 are exact in float, so
     * zero-tolerance compares hold.
     */
    static final String RESPONSE = "<response><available-listings>7</available-listings><number-of-listings>1</number-of-listings>"
            + "<listing><indent>4</indent><listing-type>residential</listing-type><publish-type>listed</publish-type>"
            + "<last-name>Doe</last-name><first-name>Jane</first-name><address>12 Main St</address><city>Springfield</city>"
            + "<state>IL</state><zip>62701</zip><phones><phone>2175550101</phone><phone>2175550199</phone></phones>"
            + "<latitude>39.5</latitude><longitude>-89.25</longitude></listing>"
            + "<return-code><name>OK</name><count>1</count></return-code></response>";

    /**
     * Two businesses: a sponsored one with a distance and an href but no phone, and an organic one
     * with a phone and coordinates.
     */
    static final String RESULTS = "<results><sponsored>1</sponsored><organic>1</organic>"
            + "<business><type>Sponsored</type><name>Best Pizza</name><address>77 Wabash Ave</address><city>Springfield</city>"
            + "<state>IL</state><distance>1.25</distance><href>http://127.0.0.1/ppc/16</href></business>"
            + "<business><type>Organic</type><name>Lincoln Diner</name><city>Springfield</city><state>IL</state>"
            + "<phone>2175550203</phone><latitude>39.5</latitude><longitude>-89.25</longitude></business></results>";

    @Test
    public void residentialResponseFillsListingsAndCounts() {
        EvvatorResidentialRequest request = new EvvatorResidentialRequest();
        request.parseResponse(RESPONSE);

        assertEquals(7, request.availableListings);
        assertEquals(1, request.numberOfListings);
        listing jane = request.getListings().get(0);
        assertEquals(4, jane.id);
        assertEquals("residential", jane.category);
        // The test expects publish-type to be stored in middleName, and toString to give the first
        // name followed by the last name.
        assertEquals("listed", jane.middleName);
        assertEquals("Jane Doe", jane.toString());
        assertEquals("12 Main St", jane.street);
        assertEquals("62701", jane.zip);
        assertEquals(Arrays.asList("2175550101", "2175550199"), jane.phoneNumbers);
        assertEquals(39.5f, jane.latitude, 0);
        assertEquals(-89.25f, jane.longitude, 0);
        // A residential reply carries no link: takeHref is expected to return an empty string and
        // buildCallbackXml to return null.
        assertEquals("", request.takeHref());
        assertNull(request.buildCallbackXml());
    }

    @Test
    public void phoneResponseFillsListings() {
        EvvatorTelephoneRequest request = new EvvatorTelephoneRequest();
        request.parseResponse(RESPONSE);

        assertEquals(1, request.getListings().size());
        assertEquals(Arrays.asList("2175550101", "2175550199"), request.getListings().get(0).phoneNumbers);
        assertEquals("Springfield", request.getListings().get(0).city);
    }

    @Test
    public void businessResultsKeepTheLinkOfAPayPerCallListingUntilTaken() {
        EvvatorBuisnessGovtRequest request = new EvvatorBuisnessGovtRequest();
        request.parseResponse(RESULTS);

        assertEquals(2, request.getListings().size());
        listing pizza = request.getListings().get(0);
        assertEquals("Sponsored", pizza.category);
        assertEquals("77 Wabash Ave", pizza.street);
        assertEquals(1.25f, pizza.distanceMiles, 0);
        assertTrue(pizza.phoneNumbers.isEmpty());
        assertEquals(Arrays.asList("2175550203"), request.getListings().get(1).phoneNumbers);

        // callIndex selects whose link takeHref returns; index 0 is the sponsored pizza listing.
        // The second call returns null, so each link is handed out once.
        SearchState.callIndex = 0;
        assertEquals("http://127.0.0.1/ppc/16", request.takeHref());
        assertNull(request.takeHref());
    }

    @Test
    public void categoryResultsAreReadFromResultsWhenSearchIsOffAndSelectedListingsGoIntoTheCallback() throws Exception {
        // With searchEnabled false, the category request is expected to read the results form,
        // putting the sponsored href in note and the name in displayName.
        SearchState.searchEnabled = false;
        EvvatorBuisnessByCategoryRequest request = new EvvatorBuisnessByCategoryRequest();
        request.parseResponse(RESULTS);

        assertEquals(2, request.getListings().size());
        assertEquals("Best Pizza", request.getListings().get(0).displayName);
        assertEquals("http://127.0.0.1/ppc/16", request.getListings().get(0).note);
        assertEquals(Arrays.asList("2175550203"), request.getListings().get(1).phoneNumbers);

        request.getListings().get(1).isSelected = true;
        String callback = request.buildCallbackXml();
        // Only the selected listing appears in the callback, and its position is counted from 1,
        // so the second listing is position 2.
        assertTrue(callback, callback.contains("<presented-name position=\"2\""));
        assertTrue(callback, !callback.contains("position=\"1\""));

        // The scheduler sends the callback once the phone timeout has passed, not before.
        SearchServiceStub service = Driver.service();
        // searchEnabled is turned back on before the request is scheduled.
        SearchState.searchEnabled = true;
        RequestScheduler.getInstance().schedule(request);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The real sleep gives any background send time to reach the service, so an empty callback
        // list means nothing was sent in the first second.
        Thread.sleep(500);
        assertTrue(service.callbacks.isEmpty());
        // Advancing the looper clock by the full phone timeout passes the deadline. waitFor then
        // polls until exactly one callback has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SearchState.phoneTimeoutSeconds));
        Driver.waitFor(() -> service.callbacks.size() == 1);
        // Scheduling null, as Driver.service() does when it resets, leaves no request pending for
        // later tests.
        RequestScheduler.getInstance().schedule(null);
    }
}
