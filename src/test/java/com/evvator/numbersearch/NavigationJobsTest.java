/*
 * Tests the moves between screens: recent searches, the location dialog and each drawer entry.
 * setUp calls Driver.service(), which resets SearchState and starts SearchServiceStub. It keeps
 * the instance so a test can read the queries the service received. Each test sets up activities
 * directly with Robolectric and drives them through Driver's type, pickState, tap and next.
 */
package com.evvator.numbersearch;

import static com.evvator.numbersearch.Driver.next;
import static com.evvator.numbersearch.Driver.pickState;
import static com.evvator.numbersearch.Driver.results;
import static com.evvator.numbersearch.Driver.tap;
import static com.evvator.numbersearch.Driver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import stubs.searchservice.SearchServiceStub;

/** Recents, the location dialog and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
    SearchServiceStub service;

    @Before
    public void setUp() throws Exception {
        service = Driver.service();
    }

    @Test
    public void searchesLandInRecentsNewestFirstAndRunAgainWithTheirOwnType() throws Exception {
        PeopleSearch people = Robolectric.setupActivity(PeopleSearch.class);
        type((TextView) people.findViewById(R.id.people_search_last_name), "Doe");
        type((TextView) people.findViewById(R.id.people_search_city_autocomplete), "Springfield");
        pickState((TextView) people.findViewById(R.id.people_search_state_spinner), "IL");
        // The search is clicked but its results screen is never built. The test relies on the
        // search being kept as recent when the button is clicked.
        people.findViewById(R.id.btnPeopleSearch).performClick();
        TelephoneSearch phone = Robolectric.setupActivity(TelephoneSearch.class);
        type((TextView) phone.findViewById(R.id.et_search), "5551234567");
        phone.findViewById(R.id.btn_search).performClick();

        // MainActivity is set up after both searches, so Recent Searches lists both of them.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tap(main, "Recent Searches");
        FavoritesRecents recents = next(main, FavoritesRecents.class);
        ListView list = (ListView) recents.findViewById(R.id.listView1);
        // Newest first: the phone search, shown formatted with its area code, comes before the
        // people search made earlier. Position 1 is therefore the Doe search.
        assertEquals(Arrays.asList("(555) 123-4567", "Doe, Springfield IL"), Driver.lines(list));

        shadowOf(list).performItemClick(1);
        // The residential element in the first query the service received shows that rerunning the
        // recent entry sent a people search again.
        assertEquals(Arrays.asList("Jane Doe", "John Doe", "Pat Doe"), results(next(recents, SearchResults.class)));
        assertTrue(service.queries.get(0).contains("<residential>"));
    }

    /**
     * Native graphics give text layouts real widths, which the fit check on the two fields needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLocationDialogSavesCityAndStateForTheSearchScreens() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.pinIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SetLocationDialog");
        type((TextView) dialog.getDialog().findViewById(R.id.city_input), "Austin");
        pickState((TextView) dialog.getDialog().findViewById(R.id.state_button), "TX");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is wide enough to show both whole.
        for (int id : new int[] {R.id.city_input, R.id.state_button}) {
            TextView field = (TextView) dialog.getDialog().findViewById(id);
            // The first line of text must fit inside the field's width minus its padding, so that
            // neither Austin nor TX is cut off.
            assertTrue(field.getText().toString(), field.getLayout().getLineWidth(0) <= field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight());
        }
        dialog.getDialog().findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking search dismisses the dialog, and idling completes the removal, so isAdded is
        // false.
        assertTrue(!dialog.isAdded());

        // Both search screens are set up only after the dialog has closed, so the test checks that
        // they start with the saved city and state.
        PeopleSearch people = Robolectric.setupActivity(PeopleSearch.class);
        assertEquals("Austin", ((TextView) people.findViewById(R.id.people_search_city_autocomplete)).getText().toString());
        assertEquals("TX", ((TextView) people.findViewById(R.id.people_search_state_spinner)).getText().toString());
        BuisnessGovtSearch business = Robolectric.setupActivity(BuisnessGovtSearch.class);
        assertEquals("Austin", ((TextView) business.findViewById(R.id.city_field)).getText().toString());
        assertEquals("TX", ((TextView) business.findViewById(R.id.state)).getText().toString());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // One expected screen per drawer position. A null entry marks the position that shows the
        // location dialog instead of starting an activity.
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, FavoritesRecents.class,
                FavoritesRecents.class, BuisnessGovtSearch.class, BusinessCategorySearch.class, PeopleSearch.class,
                TelephoneSearch.class, null, TermsOfUse.class);
        // Nine matches the drawer's entry count. Positions 1 and 2 both start FavoritesRecents and
        // differ only in the selected extra.
        for (int position = 0; position < 9; position++) {
            shadowOf(drawer).performItemClick(position);
            shadowOf(Looper.getMainLooper()).idle();
            if (screens.get(position) == null) {
                assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SetLocationDialog"));
                continue;
            }
            // getNextStartedActivity removes the intent from the shadow's queue, so each pass sees
            // only what its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens.get(position).getName(), started.getComponent().getClassName());
            if (position == 1 || position == 2) {
                assertEquals(position == 1 ? "favorites" : "recents", started.getStringExtra("selected"));
            }
            if (position == 8) {
                // The terms screen is built from the started intent to check that it shows the
                // terms string.
                TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class, started).setup().get();
                assertTrue(Driver.shows(terms, main.getString(R.string.terms_of_use)));
            }
        }
    }
}
