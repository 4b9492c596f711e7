/*
 * Drives a residential people-search form made of first and last name fields, a city autocomplete,
 * a state picker button and a checkbox that switches to location mode. setupForm wires the views
 * and picks the starting city and state, either from the device's last known location through
 * reverse geocoding in useCurrentLocation or from the saved "city" and "state" settings. The
 * inherited fields locationRequested and lastLocation are shared state: useCurrentLocation and the
 * checkbox handler set them, and buildSearch reads them to decide between sending coordinates and
 * sending city and state. onSearch checks that city and state are present, then buildSearch
 * creates the request, saves it as recent and passes it to the inherited two-argument onSearch.
 * stateAdapter must exist before any location or saved-setting lookup, and setupForm creates it
 * first.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * Extends EvvatorSearch, and uses these inherited members: context, locationManager, lastLocation,
 * locationRequested, backButton and checkLocationSettings.
 */
public class PeopleSearch extends EvvatorSearch {
    /**
     * Holds the names from LocationList.getStateNames(), serves as the list in the state dialog,
     * and maps a geocoded or saved state name to the item shown on stateButton.
     */
    ArrayAdapter<String> stateAdapter;

    CheckBox locationCheckBox;

    private CustomEditText firstNameField;
    private CustomEditText lastNameField;
    private CustomAutoCompleteTextView cityField;
    private Button stateButton;
    private Button searchButton;
    /**
     * City suggestions, loaded from the search_cities_listing array resource on each setupForm run
     * and given to cityField's adapter.
     */
    public String[] cityNames = null;

    // Enables the search button only when a first or last name has been entered.
    private void updateSearchButton(){
        // The button starts disabled with the disabled shape and changes only if the name check
        // below passes. A call made while the name fields are still null therefore leaves it
        // disabled.
        searchButton.setEnabled(false);

        // The same drawable is set three ways: setBackgroundDrawable below Jelly Bean,
        // setBackground with the unthemed getDrawable below Lollipop, and the themed getDrawable
        // from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
        }else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
        }else{
            searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape, context.getTheme()));
        }

        // Either name is enough. For example, last name "Lee" with an empty first name enables the
        // button, while two empty fields keep it disabled. City and state are checked later, in
        // onSearch.
        if (lastNameField!=null && firstNameField !=null) {
            if (lastNameField.getText().toString().length() > 0 || firstNameField.getText().toString().length() > 0) {
                searchButton.setEnabled(true);

                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
                }else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
                }else{
                    searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape, context.getTheme()));
                }
            }
        }
    }

    /**
     * Tries to put the form into location mode. It needs an enabled provider and a cached fix,
     * then fills city from reverse geocoding and state through SearchState.stateAbbreviations.
     * When any step fails, it restores editable city and state, mostly from saved settings. Every
     * branch ends by calling updateSearchButton, so the button reflects the final name fields.
     */
    private void useCurrentLocation(){
        // Marks that the user's location should drive the search. buildSearch reads this
        // flag together with lastLocation.
        locationRequested=true;

        if (locationManager ==null){
            checkLocationSettings();
        }

        // Either provider being enabled is enough to look for a fix. With both off, the final else
        // branch restores manual mode from saved settings and clears locationRequested.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            locationRequested=true;

            try {
                // A fix already held is reused. Only cached last-known fixes are read here and no
                // updates are requested. Once the GPS provider has been checked, GPS is tried
                // first, and a missing GPS fix falls back to the network provider.
                if (lastLocation == null) {
                    if (SearchState.locationCheckStage == SearchState.gpsProviderChecked) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (lastLocation == null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }catch (Exception e){
                // When reading a fix throws, the form goes back to manual mode with the checkbox
                // unticked and city and state editable, and returns without changing
                // locationRequested.
                if (locationCheckBox != null) {
                    locationCheckBox.setChecked(false);
                }

                if (this.cityField != null) {
                    this.cityField.setEnabled(true);
                }

                if (stateButton!=null) {
                    stateButton.setEnabled(true);
                }
                updateSearchButton();
                e.printStackTrace();
                return;
            }

           // Location mode locks city and state, because buildSearch sends coordinates
           // instead of them while lastLocation is set and locationRequested is true.
           if (locationCheckBox != null) {
                locationCheckBox.setChecked(true);
            }

            if (this.cityField!=null) {
                this.cityField.setEnabled(false);
            }

            if (stateButton!=null) {
                stateButton.setEnabled(false);
            }

            // Reaching here with no fix means neither provider had a cached location, which the
            // else branch handles with a toast and the saved settings.
            if (lastLocation != null) {
                String cityName = null;
                String stateName = null;

                // Get city from location and set it to the city field
                Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> addresses;
                try {
                    // Asks the Geocoder for at most one address. Its locality becomes the city,
                    // and with no address cityName stays null and is still written into the city
                    // field.
                    addresses = gcd.getFromLocation(lastLocation.getLatitude(), lastLocation
                            .getLongitude(), 1);
                    if (addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        cityName = addresses.get(0).getLocality();
                    }
                    if (this.cityField != null) {
                        this.cityField.setText(cityName);
                    }

                    // State from location
                    if (addresses.size() > 0) {
                        // The admin area is the lookup key into SearchState.stateAbbreviations. A
                        // key with no entry leaves stateName null.
                        String stateCode = addresses.get(0).getAdminArea();
                        stateName = SearchState.stateAbbreviations.get(stateCode);
                    }

                    // stateButton changes only when the mapped name is an item of stateAdapter. A
                    // null or unknown name leaves the button's current text.
                    if (stateAdapter.getPosition(stateName) >= 0) {
                        String item = "";
                        int position = stateAdapter.getPosition(stateName);
                        if (position >= 0) {
                            item = stateAdapter.getItem(position);
                        } else {
                            item = stateAdapter.getItem(0);
                        }

                        if (stateButton != null) {
                            stateButton.setText(item);
                        }
                    }

                    updateSearchButton();
                }catch(Exception e){
                    // Any geocoding or lookup error undoes location mode: the checkbox is
                    // unticked, city and state become editable and locationRequested is cleared,
                    // so buildSearch sends city and state.
                    if (locationCheckBox != null) {
                        locationCheckBox.setChecked(false);
                    }

                    if (this.cityField != null) {
                        this.cityField.setEnabled(true);
                    }

                    if (stateButton!=null) {
                        stateButton.setEnabled(true);
                    }

                    locationRequested=false;
                    updateSearchButton();
                    e.printStackTrace();
                }

            } else {
                // No cached fix from either provider. A toast appears near the top, then the form
                // falls back to the saved "city" and "state" settings, as the provider-off branch
                // does.
                Toast toast = Toast.makeText(context, getString(R.string.location_service_not_available), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
                locationRequested=false;

                if (locationCheckBox != null) {
                    locationCheckBox.setChecked(false);
                }

                if (this.cityField != null) {
                    this.cityField.setEnabled(true);
                }

                if (stateButton!=null) {
                    stateButton.setEnabled(true);
                }

                DatabaseHelper databaseHelper = new DatabaseHelper(context);

                Setting city = databaseHelper.getSetting("city");
                Setting state = databaseHelper.getSetting("state");

                if (this.cityField!=null) {
                    this.cityField.setText(city.value);
                }

                if (stateAdapter.getPosition(state.value)>=0) {
                    String item = "";
                    int position = stateAdapter.getPosition(state.value);
                    if (position >= 0) {
                        item = stateAdapter.getItem(position);
                    } else {
                        item = stateAdapter.getItem(0);
                    }

                    if (stateButton != null) {
                        stateButton.setText(item);
                    }
                }

                updateSearchButton();
            }

        } else {
            // Neither provider is enabled. The form returns to manual mode with saved settings, as
            // in the no-fix branch but without a toast.
            if (locationCheckBox != null) {
                locationCheckBox.setChecked(false);
            }

            if (this.cityField != null) {
                this.cityField.setEnabled(true);
            }

            if (stateButton!=null) {
                stateButton.setEnabled(true);
            }

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            Setting city = databaseHelper.getSetting("city");
            Setting state = databaseHelper.getSetting("state");

            this.cityField.setText(city.value);

            if (stateAdapter.getPosition(state.value)>=0) {
                String item = "";
                int position = stateAdapter.getPosition(state.value);
                if (position >= 0) {
                    item = stateAdapter.getItem(position);
                } else {
                    item = stateAdapter.getItem(0);
                }

                if (stateButton != null) {
                    stateButton.setText(item);
                }
            }

            locationRequested=false;
            updateSearchButton();

        }
    }

    /**
     * Wires up the form and is rerun by onClear and onResultsBack. Each run looks up the views
     * again, builds new adapters and listeners, and then decides city and state from the location
     * permission and location availability.
     */
    public void setupForm() {
        // Asks for the soft keyboard to be shown when the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Created before any location or saved-setting logic below, because useCurrentLocation
        // and the saved-state branch look up state names in this adapter without a null check.
        stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, LocationList.getStateNames());
        locationCheckBox = (CheckBox) findViewById(R.id.people_search_location_checkbox);
        stateButton = (Button) findViewById(R.id.people_search_state_spinner);
        searchButton=(Button)findViewById(R.id.btnPeopleSearch);
        // On the first run the name fields have not been looked up yet, so this call leaves the
        // button disabled. The call after the listeners are attached re-evaluates it.
        updateSearchButton();

        cityField = (CustomAutoCompleteTextView) findViewById(R.id.people_search_city_autocomplete);
        cityNames = getResources().getStringArray(R.array.search_cities_listing);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.auto_complete_dropdown_box,cityNames);

        cityField.setAdapter(adapter);

        // From Android 6 (API 23) on, runtime permission decides the start. With neither fine nor
        // coarse location granted, the form starts in manual mode with the saved city and state.
        // With either one granted, or on older versions, useCurrentLocation decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (locationCheckBox != null) {
                    locationCheckBox.setChecked(false);
                }

                if (this.cityField != null) {
                    this.cityField.setEnabled(true);
                }

                if (stateButton != null) {
                    stateButton.setEnabled(true);
                }

                DatabaseHelper databaseHelper = new DatabaseHelper(context);

                Setting city = databaseHelper.getSetting("city");
                Setting state = databaseHelper.getSetting("state");

                // Saved values are applied only when they are non-null. A saved state that is not
                // in stateAdapter leaves the button text unchanged.
                if (city.value != null && this.cityField != null) {
                    this.cityField.setText(city.value);
                }

                if (state.value != null) {
                    if (stateAdapter.getPosition(state.value) >= 0) {
                        String item = "";
                        int position = stateAdapter.getPosition(state.value);
                        if (position >= 0) {
                            item = stateAdapter.getItem(position);
                        } else {
                            item = stateAdapter.getItem(0);
                        }

                        if (stateButton != null) {
                            stateButton.setText(item);
                        }
                    }
                }

                updateSearchButton();
            } else {
                useCurrentLocation();
            }
        }else{
            useCurrentLocation();
        }

        this.firstNameField=(CustomEditText)findViewById(R.id.people_search_first_name);
        this.lastNameField=(CustomEditText)findViewById(R.id.people_search_last_name);

        // Pressing the keyboard's search action in either name field runs the same checks as the
        // search button. Returning false leaves the action unconsumed, so default handling still
        // runs.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(textView);
                }

                return false;
            }
        };

        lastNameField.setOnEditorActionListener(onEditorActionListener);

        firstNameField.setOnEditorActionListener(onEditorActionListener);

        // Tapping the right-edge drawable of a field clears that field, and taps on other edges
        // are ignored. The same pattern repeats for the first-name and city fields.
        lastNameField.setDrawableClickListener(new EdgeListener() {
            @Override
            public void onEdgeReached(EdgeListener.Edge edge) {
                switch (edge) {
                    case RIGHT:
                        lastNameField.setText("");
                        break;
                    default:
                        break;
                }
            }
        });

        firstNameField.setDrawableClickListener(new EdgeListener() {
            @Override
            public void onEdgeReached(EdgeListener.Edge edge) {
                switch (edge) {
                    case RIGHT:
                        firstNameField.setText("");
                        break;
                    default:
                        break;
                }
            }
        });

        cityField.setDrawableClickListener(new EdgeListener() {
            @Override
            public void onEdgeReached(Edge edge) {
                switch (edge) {
                    case RIGHT:
                        cityField.setText("");
                        break;
                    default:
                        break;
                }
            }
        });

        // Both onTextChanged and afterTextChanged re-evaluate the button, so it follows every edit
        // to either name field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSearchButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSearchButton();
            }
        };

        lastNameField.addTextChangedListener(textWatcher);
        firstNameField.addTextChangedListener(textWatcher);

        // By now both name fields are found, so this is the first call that can enable the button
        // for prefilled names.
        updateSearchButton();

        setDrawerItemListener(null);
    }

    // Builds the residential search request and stores it in the recent searches.
    public search buildSearch(){
        EditText firstNameEditText = (EditText)findViewById(R.id.people_search_first_name);
        EditText lastNameEditText = (EditText)findViewById(R.id.people_search_last_name);
        AutoCompleteTextView cityTextView = (AutoCompleteTextView)findViewById(R.id.people_search_city_autocomplete);

        EvvatorResidentialRequest residentialRequest = new EvvatorResidentialRequest();

        residentialRequest.firstName = firstNameEditText.getText().toString();
        residentialRequest.lastName = lastNameEditText.getText().toString();
        // The request always asks for 50 listings and a result size of 50, whatever the form
        // holds.
        residentialRequest.maxListings = 50;
        residentialRequest.resultSize = 50;

        // Coordinates replace city and state only when a fix is held and location mode is on. For
        // example, a user who ticked and then unticked the checkbox still has lastLocation, but
        // locationRequested is false, so city and state are sent.
        if ( lastLocation!=null && locationRequested){
            residentialRequest.geoCode = new SearchArea();
            try {
                residentialRequest.geoCode.latitude = lastLocation.getLatitude();
                residentialRequest.geoCode.longitude = lastLocation.getLongitude();
            }catch(Exception e){
                // If reading the fix throws, the area is centred at latitude 0 and longitude 0
                // instead of dropping the geo code.
                residentialRequest.geoCode.latitude=0;
                residentialRequest.geoCode.longitude=0;
            }
            // The search area is a radius of 5, labelled "miles", around the fix.
            residentialRequest.geoCode.radius = 5;
            residentialRequest.geoCode.label = "miles";
        }else {
            // City is sent exactly as typed. State is sent as the button's label, which may still
            // be the all_states text that onClear set.
            residentialRequest.city=cityTextView.getText().toString();
            residentialRequest.state=stateButton.getText().toString();
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        search query = new search(residentialRequest);

        // The query is saved to recents before the caller receives it.
        databaseHelper.saveRecent(query);
        return query;

    }

    /**
     * Empties the inputs and then reruns setupForm, which may refill city and state from
     * location or saved settings. With both names empty, the search button ends disabled.
     */
    public void onClear(View view){
        if (firstNameField!=null){
            firstNameField.setText("");
        }

        if (lastNameField!=null){
            lastNameField.setText("");
        }

        if (cityField!=null){
            cityField.setText("");
        }

        if (stateButton!=null){
            Resources res = getResources();
            stateButton.setText(res.getString(R.string.all_states));
        }

        setupForm();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people_search_layout);
        // Records the layout now showing in the shared SearchState.
        SearchState.contentLayoutId=R.layout.people_search_layout;
        // Sets the custom title bar layout, which holds the back button looked up next.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_back);

        // backButton is inherited, and its click runs onBackPressed.
        backButton = (ImageView) findViewById(R.id.titlebar_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupForm();
    }

    /**
     * Click handler for the location checkbox, acting on its new checked state. Ticking it locks
     * city and state and tries location mode, while unticking makes them editable and restores the
     * saved settings.
     */
    public void onPSUserCurrentLocation(View v) {
        if (locationCheckBox.isChecked()){
            if (this.cityField!=null){
                this.cityField.setEnabled(false);
            }

            if (stateButton!=null) {
                stateButton.setEnabled(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only fine location counts here, whereas setupForm also accepts coarse.
                // The checkbox is unticked before asking, and a grant arrives in
                // onRequestPermissionsResult under request code 2.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (locationCheckBox != null) {
                        locationCheckBox.setChecked(false);
                    }

                    if (this.cityField != null) {
                        this.cityField.setEnabled(true);
                    }

                    if (stateButton != null) {
                        stateButton.setEnabled(true);
                    }

                    // When Android reports that a rationale should be shown, a dialog explains the
                    // request and asks for the permission only if the user accepts, and cancelling
                    // leaves manual mode. Otherwise the permission is requested directly.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                        alertDialogBuilder.setTitle(getString(R.string.access_fine_location_permission_title));
                        alertDialogBuilder
                                .setMessage(getString(R.string.location_permission))
                                .setPositiveButton(getString(R.string.accept),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        ActivityCompat.requestPermissions(PeopleSearch.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                    }})
                                .setNegativeButton(getString(R.string.alert_dialog_cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                    }
                                }).show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    }

                    // The form stays in manual mode while the request is pending, so the button is
                    // re-evaluated for that state.
                    updateSearchButton();
                } else {
                    useCurrentLocation();
                }
            }else{
                useCurrentLocation();
            }
        } else {
            if (this.cityField!=null){
                this.cityField.setEnabled(true);
            }

            if (stateButton!=null) {
                stateButton.setEnabled(true);
            }

            DatabaseHelper databaseHelper = new DatabaseHelper(context);

            Setting city = databaseHelper.getSetting("city");
            Setting state = databaseHelper.getSetting("state");

            if (city.value!=null && this.cityField!=null) {
                this.cityField.setText(city.value);
            }

            if (state.value!=null) {
                String item = "";
                int position = stateAdapter.getPosition(state.value);
                if (position >= 0) {
                    item = stateAdapter.getItem(position);
                } else {
                    // A saved state that is not in stateAdapter selects the adapter's first item
                    // here.
                    item = stateAdapter.getItem(0);
                }

                if (stateButton != null) {
                    stateButton.setText(item);
                }
            }

            // Makes buildSearch send city and state even if lastLocation is still held.
            locationRequested=false;

            updateSearchButton();
        }

    }

    /**
     * Request code 2 comes from the fine-location request in onPSUserCurrentLocation, and a grant
     * enters location mode through useCurrentLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    useCurrentLocation();
                    break;
                }
            }

            case 4:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                    }

                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns to the form from the results: it inflates the layout again, which creates new views,
     * records the layout in SearchState and reruns setupForm so the fields and listeners refer to
     * the new views.
     */
    public void onResultsBack(View view){
        setContentView(R.layout.people_search_layout);
        SearchState.contentLayoutId=R.layout.people_search_layout;
        setupForm();
    }

    public void onSearch(View view){
        String message="";

        // City is required even in location mode, where it is filled by reverse geocoding. The
        // checks use trimmed text, while buildSearch sends the text untrimmed. Messages
        // are Spanish when the default language is "es" and English otherwise.
        if (cityField.getText().toString().trim().length()==0){
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                message="La ciudad es necesaria.";
            }else{
                message="City is required.";
            }
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        }else if (stateButton.getText().toString().trim().length()==0){
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                message="Estado es necesario.";
            }else{
                message="State is required.";
            }
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        }else {
            // Passes the built search to the inherited onSearch(View, search).
            onSearch(view, buildSearch());
        }

    }

    /**
     * Opens a dialog listing stateAdapter's items under the all_states title. Picking an entry
     * sets the button's label, which buildSearch later sends as the state.
     */
    @Override
    public void onState(final View anchor) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        Resources res = getResources();
        alert.setTitle(res.getText(R.string.all_states));
        alert.setAdapter(stateAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The soft input is toggled and then hidden from the window that holds anchor
                // before the chosen name is applied.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);

                String stateName = stateAdapter.getItem(which);

                stateButton.setText(stateName);
                dialog.dismiss();
            }
        }).create().show();
    }

}
