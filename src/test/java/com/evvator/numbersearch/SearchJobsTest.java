/*
 * Drives each search screen end to end under Robolectric. A test fills fields through the Driver
 * helpers, clicks search, and reads the next started SearchResults activity back as a list of
 * names. The SearchServiceStub fetched in setUp records every query sent in its queries list, so
 * tests can check what a query carried or that nothing was sent. The SpringfieldGeocoder shadow,
 * registered through @Config, makes location flows fixed: fixAt grants location permission and
 * plants a last known network fix, and the shadow turns that fix into a place. Some tests also
 * change saved settings or a system property that app code reads.
 */
package com.evvator.numbersearch;

import static com.evvator.numbersearch.Driver.next;
import static com.evvator.numbersearch.Driver.pickState;
import static com.evvator.numbersearch.Driver.results;
import static com.evvator.numbersearch.Driver.tap;
import static com.evvator.numbersearch.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.searchservice.SearchServiceStub;

/** Each search screen, from the fields a user fills to the list the stand-in's reply fills. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchJobsTest.SpringfieldGeocoder.class)
public class SearchJobsTest {
    /**
     * Assigned in setUp; the tests read queries.get(0) as the first query their search sent.
     */
    SearchServiceStub service;

    /** The host's geocoder, answering every fix with Springfield, Illinois. */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available to app code that checks Geocoder.isPresent.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            // A latitude of exactly 0 throws, so fixAt(0, 0) makes reverse geocoding fail. Any
            // other fix resolves to locality Springfield and admin area Illinois.
            if (latitude == 0) {
                throw new IOException("Service not Available");
            }
            Address address = new Address(Locale.US);
            address.setLocality("Springfield");
            address.setAdminArea("Illinois");
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Lookups by name always return an empty list, so a typed place never resolves to
            // coordinates.
            return Collections.emptyList();
        }
    }

    @Before
    public void setUp() throws Exception {
        service = Driver.service();
    }

    /**
     * Types the first name, last name and city, and picks a state only when it is non-null, then
     * clicks search. An empty string leaves that field empty, which the refusal test relies on.
     */
    private PeopleSearch peopleSearch(String first, String last, String city, String state) {
        PeopleSearch screen = Robolectric.setupActivity(PeopleSearch.class);
        type((TextView) screen.findViewById(R.id.people_search_first_name), first);
        type((TextView) screen.findViewById(R.id.people_search_last_name), last);
        type((TextView) screen.findViewById(R.id.people_search_city_autocomplete), city);
        if (state != null) {
            pickState((TextView) screen.findViewById(R.id.people_search_state_spinner), state);
        }
        screen.findViewById(R.id.btnPeopleSearch).performClick();
        return screen;
    }

    @Test
    public void peopleSearchByNameCityAndStateListsTheMatches() throws Exception {
        PeopleSearch screen = peopleSearch("", "Doe", "Springfield", "IL");
        SearchResults results = next(screen, SearchResults.class);

        assertEquals(Arrays.asList("Jane Doe", "John Doe", "Pat Doe"), results(results));
        // A search by city sends the typed city as a city element of the query.
        assertTrue(service.queries.get(0).contains("<city>Springfield</city>"));
        // A first name alone will do.
        assertEquals(Arrays.asList("Orla Brackenridge"), results(next(peopleSearch("Orla", "", "Fargo", "ND"), SearchResults.class)));
    }

    /** Grants the location permission and gives the network provider a last fix there. */
    private static LocationManager fixAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        return locationManager;
    }

    @Test
    public void peopleSearchByCurrentLocationListsTheMatchesNearby() throws Exception {
        // The geocoder shadow turns this fix into Springfield, Illinois, which the screen shows as
        // city Springfield and state IL.
        fixAt(39.80, -89.64);

        PeopleSearch screen = Robolectric.setupActivity(PeopleSearch.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.people_search_location_checkbox)).isChecked());
        assertEquals("Springfield", ((TextView) screen.findViewById(R.id.people_search_city_autocomplete)).getText().toString());
        assertEquals("IL", ((Button) screen.findViewById(R.id.people_search_state_spinner)).getText().toString());

        type((TextView) screen.findViewById(R.id.people_search_last_name), "Doe");
        screen.findViewById(R.id.btnPeopleSearch).performClick();

        // Pat Doe has no coordinates and Alan Doe lives in Portland.
        assertEquals(Arrays.asList("Jane Doe", "John Doe"), results(next(screen, SearchResults.class)));
        // With the location box checked, the query carries a geo-code element and no city element.
        assertTrue(service.queries.get(0).contains("<geo-code") && !service.queries.get(0).contains("<city>"));
    }

    @Test
    public void locationUpdatesComeFromTheEnabledProviderAndStopWhileTheScreenIsAway() throws Exception {
        LocationManager locationManager = fixAt(39.80, -89.64);
        // The network provider enabled by fixAt is switched off, and the assertion shows the
        // screen then registers one listener on the GPS provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<PeopleSearch> screen = Robolectric.buildActivity(PeopleSearch.class).setup();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        screen.pause();
        // Pausing removes every location listener. Resuming registers exactly one again, so a
        // resume does not add a second listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        screen.resume();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void businessSearchByNameListsTheBusiness() throws Exception {
        BuisnessGovtSearch screen = Robolectric.setupActivity(BuisnessGovtSearch.class);
        type((TextView) screen.findViewById(R.id.businessname_field), "Acme");
        type((TextView) screen.findViewById(R.id.city_field), "Springfield");
        pickState((TextView) screen.findViewById(R.id.state), "IL");
        screen.findViewById(R.id.address_search_button).performClick();

        assertEquals(Arrays.asList("Acme Hardware"), results(next(screen, SearchResults.class)));
    }

    @Test
    public void aBusinessSearchWhoseFixCannotBePlacedSendsTheTypedCity() throws Exception {
        // A fix at latitude 0 makes the geocoder throw, so the GPS box stays unchecked and the
        // search uses the typed city and state.
        fixAt(0, 0);
        BuisnessGovtSearch screen = Robolectric.setupActivity(BuisnessGovtSearch.class);
        assertFalse(((CheckBox) screen.findViewById(R.id.gps_checkbox)).isChecked());
        type((TextView) screen.findViewById(R.id.businessname_field), "Acme");
        type((TextView) screen.findViewById(R.id.city_field), "Springfield");
        pickState((TextView) screen.findViewById(R.id.state), "IL");
        screen.findViewById(R.id.address_search_button).performClick();

        assertEquals(Arrays.asList("Acme Hardware"), results(next(screen, SearchResults.class)));
    }

    private BusinessCategorySearch categoryScreenInSpringfield() {
        // City and state are saved as settings before the screen is created, so the screen starts
        // with that location.
        DatabaseHelper settings = new DatabaseHelper(RuntimeEnvironment.getApplication());
        settings.saveSetting(new Setting("city", "Springfield"));
        settings.saveSetting(new Setting("state", "IL"));
        return Robolectric.setupActivity(BusinessCategorySearch.class);
    }

    @Test
    public void categorySearchByTypedLabelListsSponsoredAndOrganicBusinesses() throws Exception {
        BusinessCategorySearch screen = categoryScreenInSpringfield();
        ((TextView) screen.findViewById(R.id.inputregular)).setText("Restaurants");
        screen.findViewById(R.id.searchBut).performClick();

        assertEquals(Arrays.asList("Best Pizza Delivery", "Lincoln Diner"), results(next(screen, SearchResults.class)));
        // The typed label Restaurants is sent as category Restaurant, followed by the saved city
        // and state in query-string form.
        assertTrue(service.queries.get(0).contains("Category=Restaurant&City=Springfield&State=IL"));
    }

    @Test
    public void categorySearchWithoutASavedLocationTakesTheStatePickedOnItsButton() throws Exception {
        BusinessCategorySearch screen = Robolectric.setupActivity(BusinessCategorySearch.class);
        ((TextView) screen.findViewById(R.id.inputregular)).setText("Restaurants");
        type((TextView) screen.findViewById(R.id.cityadd), "Fargo");
        // With no saved location, the button stays disabled until a state is picked on the state
        // button.
        assertFalse(screen.findViewById(R.id.searchBut).isEnabled());
        pickState((TextView) screen.findViewById(R.id.statebutton), "ND");
        assertTrue(screen.findViewById(R.id.searchBut).isEnabled());
        screen.findViewById(R.id.searchBut).performClick();

        assertEquals(Arrays.asList("Red River Grill"), results(next(screen, SearchResults.class)));
    }

    @Test
    public void categorySearchAfterTheProvidersGoOffSendsTheTypedCity() throws Exception {
        LocationManager locationManager = fixAt(39.80, -89.64);
        BusinessCategorySearch screen = categoryScreenInSpringfield();
        CheckBox box = (CheckBox) screen.findViewById(R.id.bclc);
        assertTrue(box.isChecked());
        // The first click unchecks the box. Both providers are then switched off, so the second
        // click leaves it unchecked and the typed city is sent.
        box.performClick();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        box.performClick();
        assertFalse(box.isChecked());
        ((TextView) screen.findViewById(R.id.inputregular)).setText("Restaurants");
        ((TextView) screen.findViewById(R.id.cityadd)).setText("Fargo");
        pickState((TextView) screen.findViewById(R.id.statebutton), "ND");
        screen.findViewById(R.id.searchBut).performClick();

        assertEquals(Arrays.asList("Red River Grill"), results(next(screen, SearchResults.class)));
    }

    @Test
    public void categorySearchByQuickButtonSendsThatCategory() throws Exception {
        BusinessCategorySearch screen = categoryScreenInSpringfield();
        // The quick button with tag "3" sends the Gasoline Stations category; the "+" in the query
        // is an encoded space.
        screen.findViewById(R.id.drawer_layout).findViewWithTag("3").performClick();

        assertEquals(Arrays.asList("Capitol Gas"), results(next(screen, SearchResults.class)));
        assertTrue(service.queries.get(0).contains("Category=Gasoline+Stations"));
    }

    @Test
    public void telephoneSearchFormatsTheNumberAndFindsItsListing() throws Exception {
        TelephoneSearch screen = Robolectric.setupActivity(TelephoneSearch.class);
        TextView field = (TextView) screen.findViewById(R.id.et_search);
        type(field, "5551234567");
        // Ten typed digits are shown as "(555) 123-4567".
        assertEquals("(555) 123-4567", field.getText().toString());
        // A digit typed over, and a selection deleted, change the number the same way.
        ((EditText) field).getText().replace(13, 14, "8");
        assertEquals("(555) 123-4568", field.getText().toString());
        ((EditText) field).getText().delete(6, 14);
        assertEquals("555", screen.digits);
        // Typing the remaining seven digits completes the number again, which enables the search
        // button.
        type(field, "1234567");
        assertTrue(screen.findViewById(R.id.btn_search).isEnabled());

        screen.findViewById(R.id.btn_search).performClick();
        SearchResults results = next(screen, SearchResults.class);

        assertEquals(Arrays.asList("Mary Smith"), results(results));
        // The results header shows the number in its formatted form.
        assertEquals("(555) 123-4567", ((TextView) results.findViewById(R.id.result_header_text)).getText().toString());
    }

    @Test
    public void aTouchOnTheClearIconEmptiesTheField() {
        TelephoneSearch screen = Robolectric.setupActivity(TelephoneSearch.class);
        TextView field = (TextView) screen.findViewById(R.id.et_search);
        type(field, "5551234567");
        // An ACTION_UP 4 px from the right edge, at half the height, lands on the clear icon. It
        // empties the field and the digits and disables search.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 4, field.getHeight() / 2, 0));

        assertEquals("", field.getText().toString());
        assertEquals("", screen.digits);
        assertTrue(!screen.findViewById(R.id.btn_search).isEnabled());
    }

    @Test
    public void anEmptyReplyShowsNoListings() throws Exception {
        PeopleSearch screen = peopleSearch("", "Nobody", "Springfield", "IL");

        assertEquals(Collections.emptyList(), results(next(screen, SearchResults.class)));
        // An empty reply still opens the results screen, which shows the noListings toast.
        assertEquals(screen.getString(R.string.noListings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpErrorShowsTheMessageForItsStatus() throws Exception {
        // At a path the stand-in does not serve, the query is answered with 404.
        System.setProperty("numbersearch.service", service.base + "/moved?");
        PeopleSearch screen = peopleSearch("", "Doe", "Springfield", "IL");

        assertEquals(Collections.emptyList(), results(next(screen, SearchResults.class)));
        // The 404 status is kept in the shared SearchState.responseCode, and the screen maps it to
        // the reachRequestLimit message.
        assertEquals(404, SearchState.responseCode);
        assertEquals(screen.getString(R.string.reachRequestLimit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchWithoutCityOrStateIsRefusedAndSendsNothing() throws Exception {
        // An empty city with a picked state is refused with a toast, and no results screen is
        // started.
        PeopleSearch screen = peopleSearch("", "Doe", "", "IL");

        assertEquals("City is required.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // After Clear the state buttons show their prompt, which is no state.
        BuisnessGovtSearch business = Robolectric.setupActivity(BuisnessGovtSearch.class);
        // Tapping the button labelled Clear resets the state to its prompt, so the search is then
        // refused for its missing state.
        tap(business, "Clear");
        type((TextView) business.findViewById(R.id.businessname_field), "Acme");
        type((TextView) business.findViewById(R.id.city_field), "Springfield");
        business.findViewById(R.id.address_search_button).performClick();
        assertEquals("State is required.", ShadowToast.getTextOfLatestToast());
        BusinessCategorySearch category = categoryScreenInSpringfield();
        tap(category, "Clear");
        ((TextView) category.findViewById(R.id.inputregular)).setText("Restaurants");
        type((TextView) category.findViewById(R.id.cityadd), "Springfield");
        // On the category screen a cleared state keeps the button disabled. Across the whole test,
        // no query reached the service.
        assertFalse(category.findViewById(R.id.searchBut).isEnabled());
        assertTrue(service.queries.isEmpty());
    }
}
