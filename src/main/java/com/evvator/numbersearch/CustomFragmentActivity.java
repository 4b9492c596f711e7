/*
 * Holds handlers that this activity's layouts bind to: a right-side navigation drawer, a state
 * picker, and actions on search listings that open directions or place a call. Layouts need the
 * ids read here (drawer_layout, drawer, search_dropdown, search_dropdown_search,
 * fragment_location_dropdown). Directions and calls each call
 * RequestScheduler.getInstance().dispatch(), start an outside activity, then finish this one. If
 * location permission is missing, the listing is kept in pendingListing and request code 2 is
 * sent, so onRequestPermissionsResult can resume the directions once it is granted. Results for
 * codes 1 and 4 either read the device line number or schedule a restart.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomFragmentActivity extends FragmentActivity {

    /**
     * Listing waiting for a location permission answer; it is set only when a permission check
     * fails in doDirections.
     */
    public listing pendingListing;
    /**
     * Always this activity, kept so anonymous listeners and callbacks can reach it without a
     * qualified this.
     */
    FragmentActivity activity;
    /**
     * A single state list shared by onFragmentState and onState, so both pickers show the same
     * entries.
     */
    ArrayAdapter<String> drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The new object is not kept; only its constructor's work on this activity matters here.
        new EvvatorBuisnessByCategoryRequest(this);

        this.activity = this;

        this.drawerAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, LocationList.getStates());

        // Runs before any setContentView in this class; a window feature request must come before
        // content is set, so setContentView has to be called after this onCreate returns.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On Honeycomb and later the super call is skipped, so the framework stores nothing in
        // outState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.onSaveInstanceState(outState);
        }
    }

    @SuppressWarnings("unused")
    public void onFragmentState(View view)
    {
        CallHelper.onState(this, (Button) this.findViewById(R.id.fragment_location_dropdown),
                this.drawerAdapter);
    }

    public void onState(final View view) {

        ((InputMethodManager) this.getSystemService(
                Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(
                InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        ((InputMethodManager) this.getSystemService(
                Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                view.getWindowToken(), 0);

       // The drawer picker writes its choice into the search_dropdown button through
       // CallHelper.onState, using the shared drawerAdapter.
       CallHelper.onState(this, (Button) this.findViewById(R.id.search_dropdown),
               this.drawerAdapter);

        // The drawer's search button is enabled and given its shape drawable every time the picker
        // opens.
        Button drawerSearchButton = (Button) this.findViewById(R.id.search_dropdown_search);
        drawerSearchButton.setEnabled(true);
        // Below API 16 only setBackgroundDrawable exists; from 16 to 20 setBackground takes the
        // one-argument getDrawable; from 21 on, getDrawable also takes this activity's theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            drawerSearchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
        else
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                drawerSearchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
            else
                drawerSearchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape, this.activity.getTheme()));
    }

    public void doNavDrawer(View view)
    {
        DrawerLayout drawer = (DrawerLayout)this.findViewById(R.id.drawer_layout);

        // The drawer opens from the end edge; the keyboard is hidden only when opening, not when
        // closing.
        if (drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawer(GravityCompat.END);
        else {
            ((InputMethodManager) this.getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
            drawer.openDrawer(GravityCompat.END);
        }
    }

    private void doPendingDirections()
    {
        if (pendingListing!=null)
            doDirections(pendingListing);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes are fixed numbers: 2 is the one sent from doDirections, and any other code
        // falls through unhandled.
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults array, which comes back when the request is interrupted,
                // counts as a denial, so the activity finishes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr = (TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE);
                    // The line number is stored in shared SearchState, where doCallBusiness reads
                    // it to choose between a listing's two numbers.
                    SearchState.lineNumber = tMgr.getLine1Number();
                } else {
                    this.finish();
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Directions resume from pendingListing only if the first permission asked for
                    // was granted; on denial nothing happens and the listing stays pending.
                    doPendingDirections();
                }
                break;
            }
            case 4:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String message = "Application must restart to access new permissions.  Please restart.";
                    // The message is in Spanish only when the default locale's language is "es";
                    // every other language gets English.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                        message = "Debe reiniciar la aplicación para acceder a nuevos permisos.  Reinicie.";
                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                    toast.show();
                    // Schedule a relaunch shortly, then exit so the new permissions take effect.
                    Intent mStartActivity = getIntent();
                    int mPendingIntentId = 0;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // With RTC the alarm fires about 1000 ms after now and starts the
                    // PendingIntent even after this process exits.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, mPendingIntent);
                    finish();
                    // The process is killed right away, so the toast and the alarm are the only
                    // things that survive.
                    System.exit(0);
                }

                break;
            }
        }
    }

    @SuppressWarnings("unused")
    public void doRecents(View view)
    {
        Intent intent = new Intent(this, FavoritesRecents.class);
        Bundle b = new Bundle();
        // The "selected" extra tells FavoritesRecents which list to open; doFavorites sends
        // "favorites" the same way.
        b.putString("selected", "recents");
        intent.putExtras(b);
        this.startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void doFavorites(View view)
    {
        Intent intent = new Intent(this, FavoritesRecents.class);
        Bundle b = new Bundle();
        b.putString("selected", "favorites");
        intent.putExtras(b);
        this.startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void doPeopleSearch(View view)
    {
        startActivity(new Intent(this, PeopleSearch.class));
    }

    @SuppressWarnings("unused")
    public void doTelephoneSearch(View view)
    {
        startActivity(new Intent(this, TelephoneSearch.class));
    }

    @SuppressWarnings("unused")
    public void doBuisnessGovtSearch(View view)
    {
        startActivity(new Intent(this, BuisnessGovtSearch.class));
    }

    @SuppressWarnings("unused")
    public void doBusisnessCategorySearch(View view)
    {
        startActivity(new Intent(this, BusinessCategorySearch.class));
    }

    @SuppressWarnings("unused")
    public void doTermsOfUse(View view)
    {
        startActivity(new Intent(this, TermsOfUse.class));
    }

    @SuppressWarnings({"unused", "ConstantConditions"})
    public void doDirections(View view, List<listing> listings)
    {
        // The view's tag must be an Integer index into listings; an untagged view does nothing.
        if (view.getTag() != null) {
            int position = ((Integer) view.getTag()).intValue();
            listing l = listings.get(position);
            // The pending request's listing at the same position is marked saved, which assumes
            // both lists share the same order.
            if (RequestScheduler.getInstance().getPendingRequest() != null)
                RequestScheduler.getInstance().getPendingRequest().getListings().get(position).isSaved = true;
            doDirections(l);
        }
    }

    public void doDirections(listing listing)
    {

        // A position of exactly 0,0 is taken to mean that no location is known.
        if (listing.latitude == 0 && listing.longitude == 0) {
            Toast.makeText(getApplicationContext(), "No location available for this listing.", Toast.LENGTH_SHORT)
                    .show();
        }
        else {

            // From API 23 on, both fine and coarse location must already be granted, but only fine
            // location is asked for, with request code 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (CustomFragmentActivity.this.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ||
                        CustomFragmentActivity.this.checkSelfPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    pendingListing = listing;
                    // When the system says a rationale should be shown, a dialog comes first and
                    // the request is sent only if the user taps allow; declining leaves
                    // pendingListing set and sends nothing.
                    if (CustomFragmentActivity.this.shouldShowRequestPermissionRationale(
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new AlertDialog.Builder(CustomFragmentActivity.this)
                                .setTitle(getString(R.string.location_permission))
                                .setMessage(getString(R.string.location_permission))
                                .setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(
                                                CustomFragmentActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                2);
                                    }
                                })
                                .setNegativeButton(getString(R.string.not_allow), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // nothing
                                    }
                                })
                                .show();
                    } else {
                        CustomFragmentActivity.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    }
                    // Directions continue from onRequestPermissionsResult once granted.
                    return;
                }
            }
            String latitudeString = "";
            String longitudeString = "";
            LocationManager locationManager = (LocationManager) this.getSystemService(
                    Context.LOCATION_SERVICE);
            // Only the network provider's cached fix is read; no new fix is requested, so the
            // result may be stale or null.
            Location currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            latitudeString = Double.toString(listing.latitude);
            longitudeString = Double.toString(listing.longitude);
            Uri gmmIntentUri;
            // With a known current location the URL has both a start and a destination, for
            // example saddr=40.7,-74.0&daddr=41.8,-87.6; without one it carries only daddr and the
            // maps app picks the start.
            if (currentLocation != null) {
                String fromLatitude = Double.toString(currentLocation.getLatitude());
                String fromLongitude = Double.toString(currentLocation.getLongitude());
                gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&saddr=" + fromLatitude + ","
                        + fromLongitude + "&daddr=" + latitudeString + "," + longitudeString);
            } else {
                gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + latitudeString
                        + "," + longitudeString);
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // The intent is pinned to one maps app component, so it only resolves when that app is
            // installed.
            mapIntent.setComponent(new ComponentName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"));
            // The pending request is dispatched before leaving, and this activity is finished
            // after starting the maps app.
            RequestScheduler.getInstance().dispatch();
            this.startActivity(mapIntent);
            this.finish();
        }
    }

    public void setDrawerItemListener(AdapterView.OnItemClickListener listener)
    {
        // Menu text comes from drawer_menu_array, and its order must match the positions handled
        // in the default listener below.
        final ArrayList<String> drawerItems = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(R.array.drawer_menu_array)));

        final DrawerLayout drawer =
                (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView drawerList = (ListView)findViewById(R.id.drawer);
        drawerList.setAdapter(new MenuAdapter(this, drawerItems));

        // A caller-supplied listener fully replaces the default position handling below.
        if (listener != null)
            drawerList.setOnItemClickListener(listener);
        else
            drawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        // Positions map to menu entries by index, not in numeric order in the code
                        // (5 is checked before 3 and 4); any position above 8 does nothing.
                        if (position == 0) {
                            Intent intent = new Intent(activity, MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and
                            // closes the activities stacked above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else if (position == 1) {
                            drawer.closeDrawer(GravityCompat.END);
                            doFavorites(view);
                        }
                        else if (position == 2) {
                            drawer.closeDrawer(GravityCompat.END);
                            doRecents(view);
                        }
                        else if (position == 5) {
                            drawer.closeDrawer(GravityCompat.END);
                            doPeopleSearch(view);
                        }
                        else if (position == 3) {
                            drawer.closeDrawer(GravityCompat.END);
                            doBuisnessGovtSearch(view);
                        }
                        else if (position == 4) {
                            drawer.closeDrawer(GravityCompat.END);
                            doBusisnessCategorySearch(view);
                        }
                        else if (position == 6) {
                            drawer.closeDrawer(GravityCompat.END);
                            doTelephoneSearch(view);
                        }
                        else if (position == 7) {
                            drawer.closeDrawer(GravityCompat.END);
                            FragmentManager fm = CustomFragmentActivity.this.getSupportFragmentManager();
                            // Position 7 opens the city and state dialog on top of this activity
                            // instead of starting a new one.
                            CustomDialogFragment dialog = new CustomDialogFragment();
                            dialog.show(fm, "SetLocationDialog");
                        }
                        else if (position == 8) {
                            drawer.closeDrawer(GravityCompat.END);
                            doTermsOfUse(view);
                        }
                    }
                }
        );
    }

    @SuppressWarnings("unused")
    public void doCallBusiness(View view, List<listing> listings)
    {
        // The index comes from shared SearchState rather than from the view, so callIndex has to
        // be set before this handler runs.
        final int index = SearchState.callIndex;
        final listing target = listings.get(index);

        // With one number, for example [A], primary and secondary are both A; with [A, B, C],
        // primary is A and secondary is B, and C is ignored.
        if (target.phoneNumbers.size() > 0) {
            if (target.phoneNumbers.size() == 1) {
                SearchState.secondaryPhone = target.phoneNumbers.get(0);
                SearchState.primaryPhone = target.phoneNumbers.get(0);
            }
            if (target.phoneNumbers.size() > 1) {
                SearchState.secondaryPhone = target.phoneNumbers.get(1);
                SearchState.primaryPhone = target.phoneNumbers.get(0);
            }
        }
        else
        {
            // With no numbers, the shared primary and secondary values are inserted at positions 0
            // and 1, so the call below dials whatever SearchState held, even null.
            target.phoneNumbers.add(0, SearchState.primaryPhone);
            target.phoneNumbers.add(1, SearchState.secondaryPhone);
        }

        new AlertDialog.Builder(this)
                .setMessage("Call " + target.displayName + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // On confirm, the listing at the same index in the pending request is
                        // marked both saved and hidden.
                        if (RequestScheduler.getInstance().getPendingRequest() != null) {
                            RequestScheduler.getInstance().getPendingRequest().getListings().get(index).isSaved = true;
                            RequestScheduler.getInstance().getPendingRequest().getListings().get(index).isHidden = true;
                        }

                        long now = new Date().getTime();
                        // Whole seconds since phoneStartTime, truncated by integer division:
                        // 45,900 ms elapsed gives 45.
                        long diff = (now - SearchState.phoneStartTime.getTime()) / 1000;
                        // The second number is dialed only when lineNumber is set, at most
                        // phoneTimeoutSeconds have passed, and the listing has two or more
                        // numbers. Otherwise the first number is used. ACTION_CALL needs the
                        // CALL_PHONE permission.
                        Intent callIntent = (SearchState.lineNumber == null || diff > SearchState.phoneTimeoutSeconds || target.phoneNumbers.size() <= 1) ?
                                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + target.phoneNumbers.get(0))) :
                                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + target.phoneNumbers.get(1)));

                        RequestScheduler.getInstance().dispatch();

                        CustomFragmentActivity.this.startActivity(callIntent);

                        // The shared phone numbers are cleared after the call starts, so the next
                        // call has to set them again before use.
                        SearchState.secondaryPhone = null;
                        SearchState.primaryPhone = null;

                        CustomFragmentActivity.this.finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                })
                .show();
    }
}
