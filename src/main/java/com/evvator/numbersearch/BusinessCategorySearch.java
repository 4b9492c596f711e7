/*
 * An Android screen that searches for businesses by category, either in a typed city and state or
 * around the device's last known location. onCreate loads the layout and the location manager,
 * then setupForm binds the shared views and fills the city and state from saved settings or a
 * reverse-geocoded location. It also wires the category field's listeners, which call
 * updateSearchButton and onBusCatSearch. Each search path sets categoryName and categoryLabel, and
 * then buildSearch turns them into an EvvatorBuisnessByCategoryRequest. buildSearch saves that
 * request as a recent before onSearch runs it. The inherited flags locationRequested and
 * lastLocation together decide whether the request carries coordinates or the city and state text.
 */
package com.evvator.numbersearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BusinessCategorySearch extends EvvatorSearch {
    /**
     * Internal category name sent as the request's category, taken from categoryNames at the index
     * where the chosen label sits in categoryLabels.
     */
    String categoryName = "";
    /**
     * Label the user saw or typed, sent as the request's keyword.
     */
    String categoryLabel = "";
    /**
     * Parallel to categoryLabels: index i of one matches index i of the other, so lookups run
     * indexOf on one array and read the other at that index.
     */
    public String[] categoryNames = null;
    public String[] categoryLabels = null;
    /**
     * City suggestions for the city autocomplete, loaded from a string array resource in
     * setupForm.
     */
    public String[] cityNames = null;
    public String placeholderText = "";
    public String separatorText = "  ";

    // Enables the search button only when a category and a location (current or city/state) are given
    private void updateSearchButton() {
        // Every listener calls this, and categoryInput may not be bound yet during the first
        // setupForm pass; the null check makes those early calls do nothing.
        if (categoryInput != null) {

            boolean categoryText = false;
            if (categoryInput != null) {
                categoryText = categoryInput.getText().toString().length() > 0;
            }

            boolean useLocation = false;
            if (currentLocationCheckBox != null) {
                useLocation = currentLocationCheckBox.isChecked();
            }

            boolean city = false;
            if (cityInput != null) {
                city = cityInput.getText().toString().length() > 0;
            }

            boolean state = false;
            if (stateButton != null) {
                state = stateButton.getText().toString().trim().length() > 0;
            }

            int sdk = android.os.Build.VERSION.SDK_INT;
            if (searchButton != null) {
                // Example: category "Restaurant", location box unchecked, city "Austin" and state
                // blank gives false, so the button stays disabled. With the box checked, the city
                // and state are not needed here.
                if (categoryText && (useLocation || (city && state))) {
                    searchButton.setEnabled(true);
                    // Below API 16 only setBackgroundDrawable exists. From API 16 to 20
                    // setBackground is used with the single-argument getDrawable. From API 21 the
                    // themed getDrawable overload is used.
                    if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                        searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
                    } else if(sdk < Build.VERSION_CODES.LOLLIPOP)
                        searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
                    else
                        searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape, context.getTheme()));
                } else {
                    searchButton.setEnabled(false);
                    if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                        searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
                    } else if(sdk < Build.VERSION_CODES.LOLLIPOP)
                        searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
                    else
                        searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape, context.getTheme()));
                }
            }
        }
    }

    private void useCurrentLocation() {
        // Set before any check; each branch below that returns to manual entry, and unchecking the
        // location box, clear it again.
        locationRequested = true;
        if(locationManager == null){
            checkLocationSettings();
        }

        // Either the network or the GPS provider is enough to try the current location. With
        // neither enabled, the form goes back to manual entry with saved values.
        boolean provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(provider == false) {
            if (currentLocationCheckBox != null) {
                currentLocationCheckBox.setChecked(false);
            }
            if (cityInput != null) {
                cityInput.setEnabled(true);
            }
            if (stateButton != null) {
                stateButton.setEnabled(true);
            }

            // Falls back to the "city" and "state" settings stored through DatabaseHelper.
            DatabaseHelper db = new DatabaseHelper(context);
            Setting city = db.getSetting("city");
            Setting state = db.getSetting("state");
            cityInput.setText(city.value);
            // getPosition returns -1 for a value the adapter does not hold, so a saved state
            // outside the list leaves the state button's text unchanged.
            int position = stateAdapter.getPosition(state.value);
            if (stateAdapter.getPosition(state.value) >= 0) {
                String s = null;
                if (position >= 0) {
                    s = stateAdapter.getItem(position);
                } else {
                    s = stateAdapter.getItem(0);
                }

                if (stateButton != null) {
                    stateButton.setText(s);
                }
            }
            locationRequested = false;
            updateSearchButton();
        } else {
            locationRequested = true;
            // lastLocation is only queried while it is null, so a fix found earlier is reused.
            // getLastKnownLocation can throw without a location permission, and the catch below
            // then returns the form to manual entry.
            try {
                if (lastLocation == null) {
                    // GPS is tried first only once the GPS provider has been checked;
                    // otherwise the network provider is used. Either way a null result falls back
                    // to the network provider's last fix.
                    if (SearchState.locationCheckStage == SearchState.gpsProviderChecked) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } else {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (lastLocation == null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            } catch (Exception e) {
                if (currentLocationCheckBox != null) {
                    currentLocationCheckBox.setChecked(false);
                }
                if (cityInput != null) {
                    cityInput.setEnabled(true);
                }
                if (stateButton != null) {
                    stateButton.setEnabled(true);
                }
                updateSearchButton();
                e.printStackTrace();
                return;
            }
            // Reached with or without a fix: the box is checked and manual entry is locked. The
            // branches below unlock it again when no city can be found.
            if (currentLocationCheckBox != null) {
                currentLocationCheckBox.setChecked(true);
            }
            if (cityInput != null) {
                cityInput.setEnabled(false);
            }
            if (stateButton != null) {
                stateButton.setEnabled(false);
            }

            if (lastLocation != null) {
                // Reverse geocodes the fix and asks for at most one address. The locality becomes
                // the city.
                Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
                List<Address> addresses;
                try {
                    addresses = gcd.getFromLocation(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), 1);
                    String city = null;
                    if (addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        city = addresses.get(0).getLocality();
                    }
                    if (cityInput != null) {
                        cityInput.setText(city);
                    }

                    String state = null;
                    if (addresses.size() > 0) {
                        // The admin area name is mapped to the form used by stateAdapter through
                        // SearchState.stateAbbreviations. A name missing from the map gives null,
                        // and the button is only changed when getPosition finds the value.
                        state = SearchState.stateAbbreviations.get(addresses.get(0).getAdminArea());
                    }
                    int position = stateAdapter.getPosition(state);
                    if (stateAdapter.getPosition(state) >= 0) {
                        String s = null;
                        if (position >= 0) {
                            s = stateAdapter.getItem(position);
                        } else {
                            s = stateAdapter.getItem(0);
                        }

                        if (stateButton != null) {
                            stateButton.setText(s);
                        }
                    }
                    updateSearchButton();
                } catch (Exception e) {
                    if (currentLocationCheckBox != null) {
                        currentLocationCheckBox.setChecked(false);
                    }
                    if (cityInput != null) {
                        cityInput.setEnabled(true);
                    }
                    if (stateButton != null) {
                        stateButton.setEnabled(true);
                    }
                    locationRequested = false;
                    updateSearchButton();
                    e.printStackTrace();
                }
            }else {
                // No fix from either provider: shows the bc_loc_ref message, clears
                // locationRequested and restores the saved city and state.
                Toast toast = Toast.makeText(context, getString(R.string.bc_loc_ref), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
                locationRequested = false;
                if (currentLocationCheckBox != null) {
                    currentLocationCheckBox.setChecked(false);
                }
                if (cityInput != null) {
                    cityInput.setEnabled(true);
                }
                if (stateButton != null) {
                    stateButton.setEnabled(true);
                }

                DatabaseHelper db = new DatabaseHelper(context);
                Setting city = db.getSetting("city");
                Setting state = db.getSetting("state");
                if (cityInput != null) {
                    cityInput.setText(city.value);
                }
                int position = stateAdapter.getPosition(state.value);
                if (stateAdapter.getPosition(state.value) >= 0) {
                    String s = null;
                    if (position >= 0) {
                        s = stateAdapter.getItem(position);
                    } else {
                        s = stateAdapter.getItem(0);
                    }

                    if (stateButton != null) {
                        stateButton.setText(s);
                    }
                }
                updateSearchButton();
            }
        }
    }

    public void doCategorySearch (View view) {
        try {
            // City and state text are required even when current location is checked; in that case
            // useCurrentLocation normally fills them from the geocoder.
            if (cityInput.getText().toString().trim().length() == 0) {
                // Every message here is chosen by the default locale: Spanish when the language is
                // "es", English otherwise.
                String lang = Locale.getDefault().getLanguage();
                String errMsg = "City is required.";
                if (lang.equalsIgnoreCase("es")) {
                    errMsg = "La ciudad es necesaria.";
                }
                Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
            } else if (stateButton.getText().toString().trim().length() == 0){
                String lang = Locale.getDefault().getLanguage();
                String errMsg = "State is required.";
                if (lang.equalsIgnoreCase("es")) {
                    errMsg = "Estado es necesario.";
                }
                Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
                toast.show();
            } else {
                // Each preset category button carries a tag from "1" to "6" that picks a fixed
                // category name. The label is found by locating that name in categoryNames and
                // reading categoryLabels at the same index.
                ImageButton ib = (ImageButton)view;
                if (ib.getTag().equals("1")) {
                    categoryName = "Restaurant";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Restaurant")];
                }
                if (ib.getTag().equals("2")) {
                    categoryName = "Coffee Shop Restaurant";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Coffee Shop Restaurant")];
                }
                if (ib.getTag().equals("3")) {
                    categoryName = "Gasoline Stations";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Gasoline Stations")];
                }
                if (ib.getTag().equals("4")) {
                    categoryName = "Automotive and Car Repair Shops and Service Stations";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Automotive and Car Repair Shops and Service Stations")];
                }
                if (ib.getTag().equals("5")) {
                    categoryName = "Pharmacies and Drug Stores";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Pharmacies and Drug Stores")];
                }
                if (ib.getTag().equals("6")) {
                    categoryName = "Hotels Motels and Lodging";
                    categoryLabel = categoryLabels[Arrays.asList(categoryNames).indexOf("Hotels Motels and Lodging")];
                }
                // buildSearch runs first and stores the request in recents before onSearch
                // receives it.
                this.onSearch(view, this.buildSearch());
            }
        }catch(Exception e){
            // Any exception in the try, not only a permission error, ends with this permissions
            // message and a stack trace.
            String lang = Locale.getDefault().getLanguage();
            String errMsg = "Application was not granted required permissions.";
            if (lang.equalsIgnoreCase("es")) {
                errMsg = "Aplicaci\u00f3n no obtuvo necesario permisos.";
            }
            Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
            e.printStackTrace();
        }
    }

    /**
     * Builds the request from categoryName and categoryLabel, so callers set both first. It stores
     * the request with saveRecent on every call.
     */
    public search buildSearch() {
        search recent = null;
        EvvatorBuisnessByCategoryRequest busCatRequest = new EvvatorBuisnessByCategoryRequest ();
        busCatRequest.category = categoryName;
        busCatRequest.keyword = categoryLabel;
        // Both the organic count and the result size are capped at 50.
        busCatRequest.maxOrganicCount = 50;
        busCatRequest.resultSize = 50;

        // Coordinates are used only when both a fix exists and locationRequested is set. Example:
        // a cached lastLocation with the box unchecked still sends the city and state text.
        if (lastLocation != null && locationRequested) {
            busCatRequest.geoCode = new SearchArea();
            busCatRequest.geoCode.latitude = lastLocation.getLatitude();
            busCatRequest.geoCode.longitude = lastLocation.getLongitude();
            // The search area is a 15 mile radius around the fix.
            busCatRequest.geoCode.radius = 15;
            busCatRequest.geoCode.label = "miles";
        } else {
            try {
                busCatRequest.city = cityInput.getText().toString();
                busCatRequest.state = stateButton.getText().toString();
            } catch (Exception e) {

            }
        }
        DatabaseHelper db = new DatabaseHelper(context);
        recent = new search (busCatRequest);
        db.saveRecent(recent);

        return recent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.businesscategorysearch);
        // Records the layout in the shared SearchState.
        SearchState.contentLayoutId = R.layout.businesscategorysearch;
        // Sets a custom title bar layout through the window's custom title feature.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.businesscdnumbersearchos);
        backButton = (ImageView)findViewById(R.id.backbooksearch);
        backButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        onBackPressed();

                    }
                }
        );

        // locationManager must be assigned before setupForm, which may read the last
        // known location right away.
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        setupForm();
    }

    /**
     * Runs from onCreate, onResultsBack and onClear. Each run rebinds the static views to this
     * activity's layout, rebuilds the adapters and fills in the location again.
     */
    public void setupForm (){
        searchButton = (Button) findViewById(R.id.searchBut);
        // Locking Search button
        int sdk = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable. The
        // button starts with the disabled look until updateSearchButton decides its state.
        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
            searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
        } else {
            searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
        }
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        currentLocationCheckBox = (CheckBox)findViewById(R.id.bclc);
        stateButton = (Button)findViewById(R.id.statebutton);
        // State choices for the state button. useCurrentLocation and onPSUserCurrentLocation read
        // this adapter, so it must exist before either of them runs below.
        stateAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_dropdown_item, LocationList.getStates());
        cityInput = (CustomAutoCompleteTextView)findViewById(R.id.cityadd);
        categoryLabels = getResources().getStringArray(R.array.businesscategorynames);
        cityNames = getResources().getStringArray(R.array.cities);
        ArrayAdapter cityAdapter = new ArrayAdapter(this, R.layout.dropdown_item, cityNames);
        cityInput.setAdapter(cityAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check Permissions Now
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (currentLocationCheckBox != null) {
                    currentLocationCheckBox.setChecked(false);
                }
                if (cityInput != null) {
                    cityInput.setEnabled(true);
                }
                if (stateButton != null) {
                    stateButton.setEnabled(true);
                }

                DatabaseHelper db = new DatabaseHelper(context);
                Setting city = db.getSetting("city");
                Setting state = db.getSetting("state");
                // Unlike useCurrentLocation, null settings are skipped here, so an unset city or
                // state leaves the field as it is.
                if (city.value != null) {
                    if (cityInput != null) {
                        cityInput.setText(city.value);
                    }
                }
                if (state.value != null) {
                    int position = stateAdapter.getPosition(state.value);
                    if (stateAdapter.getPosition(state.value) >= 0) {
                        String s = null;
                        if (position >= 0) {
                            s = stateAdapter.getItem(position);
                        } else {
                            s = stateAdapter.getItem(0);
                        }

                        if (stateButton != null) {
                            stateButton.setText(s);
                        }
                    }
                }

                updateSearchButton();
            } else {
                useCurrentLocation();
            }
        } else {
            // Below API 23 permissions are granted at install time, so the current location is
            // tried directly.
            useCurrentLocation();
        }

        setDrawerItemListener(null);
        // categoryNames is first loaded here, after the location setup, so the category lookups
        // below depend on this line.
        categoryNames = getResources().getStringArray(R.array.businesscategories);
        categoryInput = (CustomAutoCompleteTextView)findViewById(R.id.inputregular);
        categoryLabels = getResources().getStringArray(R.array.businesscategorynames);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.dropdown_item, categoryLabels);
        categoryInput.setAdapter(adapter);
        // On the keyboard's search action, the typed text must exactly match a label. For example,
        // "Restaurants" when the list holds "Restaurant" gives -1 and no search runs. Returning
        // false lets the default editor handling continue.
        categoryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    updateSearchButton();

                    int position = 0;
                    if (categoryInput != null) {
                        position = Arrays.asList(categoryLabels).indexOf(categoryInput.getText().toString());
                    }
                    if(position >= 0) {
                        categoryName = categoryNames[position];
                        categoryLabel = categoryInput.getText().toString();
                        InputMethodManager imm = (InputMethodManager)getSystemService(BusinessCategorySearch.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        onBusCatSearch(v);
                    }
                }
                updateSearchButton();
                return false;
            }
        });
        categoryInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 					   //When user clicks on AutoCompleteTextView
                try {
                    // The dropdown is only forced open once at least two characters are typed.
                    if(categoryInput.getText().length() >= 2) {  //If there is inputed text
                        categoryInput.showDropDown();    //show the drop down
                        updateSearchButton();
                    }
                }catch(Exception e){ }
            }
        });
        categoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                ((Filterable)categoryInput.getAdapter()).getFilter().filter(s,
                        new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                if(count == 0){
                                    String lang = Locale.getDefault().getLanguage();
                                    String errMsg = "No match.";
                                    if (lang.equalsIgnoreCase("es")) {
                                        errMsg = "no coincide con.";
                                    }
                                    Toast toast = Toast.makeText(context, errMsg,
                                            Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
                                    toast.show();
                                    updateSearchButton();
                                }
                            }
                        });

                updateSearchButton();
            }
        });
        categoryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                updateSearchButton();

                // A picked suggestion starts a search right away, but only when the current city
                // and state (or location box) have enabled the button.
                if (searchButton.isEnabled()) {
                    categoryName = categoryNames[Arrays.asList(categoryLabels)
                            .indexOf(categoryInput.getText().toString())];
                    categoryLabel = categoryInput.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getSystemService(BusinessCategorySearch.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    onBusCatSearch(view);
                }
            }

        });
        categoryInput.setDrawableClickListener(
                new EdgeListener() {
                    @Override
                    public void onEdgeReached(EdgeListener.Edge edge) {
                        // Only a touch reported at the right edge clears the field. Other edges
                        // only refresh the button state.
                        switch (edge) {
                            case RIGHT:
                                categoryInput.setText("");
                                updateSearchButton();
                                break;
                        }
                        updateSearchButton();
                    }
                }
        );

        cityInput.setDrawableClickListener(
                new EdgeListener() {
                    @Override
                    public void onEdgeReached(EdgeListener.Edge edge) {
                        switch (edge) {
                            case RIGHT:
                                cityInput.setText("");
                                updateSearchButton();
                                break;
                        }
                    }
                }
        );

        // City edits, and the state picked in onState, can change whether the search button is
        // enabled.
        TextWatcher locationWatcher = new TextWatcher() {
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
        cityInput.addTextChangedListener(locationWatcher);
        // The state button's text is set by onState and the location code, so watching it keeps
        // the button state current when the state changes.
        stateButton.addTextChangedListener(locationWatcher);

        updateSearchButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the location requests made in onPSUserCurrentLocation. Only the first
        // result is checked, since a single permission is requested.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    useCurrentLocation();

                }
                break;
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                }
                break;
        }
    }

    /**
     * Handler for the current-location checkbox. Unchecking restores the saved city and state and
     * clears locationRequested. Checking locks manual entry; when no location permission is held,
     * it unchecks the box again and asks for permission. A grant arrives in
     * onRequestPermissionsResult with code 2, which calls useCurrentLocation and checks the
     * box again.
     */
    public void onPSUserCurrentLocation(View view) {
        if (!currentLocationCheckBox.isChecked()) {
            if (cityInput != null) {
                cityInput.setEnabled(true);
            }
            if (stateButton != null) {
                stateButton.setEnabled(true);
            }

            DatabaseHelper db = new DatabaseHelper(context);
            Setting city = db.getSetting("city");
            Setting state = db.getSetting("state");

            if (city.value != null) {
                if (cityInput != null) {
                    cityInput.setText(city.value);
                }
            }

            if (state.value != null) {
                int position = stateAdapter.getPosition(state.value);
                if (stateAdapter.getPosition(state.value) >= 0) {
                    String s = null;
                    if (position >= 0) {
                        s = stateAdapter.getItem(position);
                    } else {
                        s = stateAdapter.getItem(0);
                    }

                    if (stateButton != null) {
                        stateButton.setText(s);
                    }
                }
            }

            locationRequested = false;
            updateSearchButton();
        } else {

            if (cityInput != null) {
                cityInput.setEnabled(false);
            }
            if (stateButton != null) {
                stateButton.setEnabled(false);
            }

            // Below API 23 no runtime check is needed, so the location is read at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check Permissions Now
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (currentLocationCheckBox != null) {
                        currentLocationCheckBox.setChecked(false);
                    }
                    if (cityInput != null) {
                        cityInput.setEnabled(true);
                    }
                    if (stateButton != null) {
                        stateButton.setEnabled(true);
                    }

                    // Should we show an explanation?
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // When the system says a rationale should be shown, a dialog asks first.
                        // The same string serves as title and message. Allow requests fine
                        // location with code 2, and Deny leaves the box unchecked with manual
                        // entry open.
                        new AlertDialog.Builder(BusinessCategorySearch.this)
                                .setTitle(getString(R.string.bc_use_cur_loc))
                                .setMessage(getString(R.string.bc_use_cur_loc))
                                .setPositiveButton(getString(R.string.allow_action), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(BusinessCategorySearch.this, new String[]{
                                                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                2);

                                    }
                                })
                                .setNegativeButton(getString(R.string.deny_action), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User cancelled the dialog

                                    }
                                })
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                2);
                    }

                    // The box was unchecked above, so the button reflects manual entry until a
                    // grant arrives.
                    updateSearchButton();
                } else {
                    useCurrentLocation();
                }
            } else {
                useCurrentLocation();
            }
        }
    }

    /**
     * The checks run in order: category, then city, then state. The first empty field shows its
     * message and stops the search. City and state are required even when the location box is
     * checked.
     */
    public void onBusCatSearch(View view) {
        updateSearchButton();

        if (categoryInput != null && categoryInput.getText().toString().trim().length() == 0) {
            String lang = Locale.getDefault().getLanguage();
            String errMsg = "Category must be input or selected below.";
            if (lang.equalsIgnoreCase("es")) {
                errMsg = "Categor\u00eda debe ser o seleccionada a continuaci\u00f3n.";
            }
            Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        } else if (cityInput != null && cityInput.getText().toString().trim().length() == 0) {
            String lang = Locale.getDefault().getLanguage();
            String errMsg = "City is required.";
            if (lang.equalsIgnoreCase("es")) {
                errMsg = "La ciudad es necesaria.";
            }
            Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        } else if (stateButton != null && stateButton.getText().toString().trim().length() == 0) {
            String lang = Locale.getDefault().getLanguage();
            String errMsg = "State is required.";
            if (lang.equalsIgnoreCase("es")) {
                errMsg = "Estado es necesario.";
            }
            Toast toast = Toast.makeText(context, errMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 200);
            toast.show();
        } else {
            // A label from the list maps to its internal name. Free text not in the list makes
            // indexOf return -1, and the array access throws, so the typed text becomes the
            // category. For example, "bakery" is then sent as both category and keyword.
            try {categoryName = categoryNames[Arrays.asList(categoryLabels).indexOf(categoryInput.getText().toString())];
            } catch (Exception e) {
                if (categoryInput != null) {
                    categoryName = categoryInput.getText().toString();
                }
            }
            if (categoryInput != null) {
                categoryLabel = categoryInput.getText().toString();
            }
            InputMethodManager imm = (InputMethodManager)getSystemService(BusinessCategorySearch.INPUT_METHOD_SERVICE);
            if (categoryInput != null) {
                imm.hideSoftInputFromWindow(categoryInput.getWindowToken(), 0);
            }
            // Like doCategorySearch, buildSearch saves the recent before onSearch receives it.
            onSearch(view, this.buildSearch());
        }
    }

    /**
     * Handler for the state button: lists the states of stateAdapter and writes the pick onto the
     * button.
     */
    @Override
    public void onState(final View view) {
        CallHelper.onState(this, stateButton, stateAdapter);
    }

    public void onResultsBack(View view) {
        // Rebuilds the whole form, including the location fill and listeners, when returning from
        // results.
        this.setupForm();
    }

    /**
     * setupForm runs before the city and state are reset below. Any city or state it
     * fills in from settings or the geocoder is cleared again, and the state button ends up
     * showing the placeholder string.
     */
    public void onClear(View v) {
        if (categoryInput != null) {
            categoryInput.setText("");
            categoryInput.dismissDropDown();
            InputMethodManager imm = (InputMethodManager)getSystemService(BusinessCategorySearch.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(categoryInput.getWindowToken(), 0);
            // setupForm only runs when categoryInput is already bound.
            this.setupForm();
        }

        if (cityInput != null) {
            cityInput.setText("");
            cityInput.dismissDropDown();
        }

        if (stateButton != null) {
            stateButton.setText("");
        }

    }

    /**
     * Static, so all instances of this screen share these views. setupForm rebinds them
     * to the current layout, and updateSearchButton reads them.
     */
    public static Button searchButton;
    public static CheckBox currentLocationCheckBox;
    public static CustomAutoCompleteTextView cityInput;
    public static Button stateButton;
    /**
     * Hidden in setupForm and not otherwise used in this class.
     */
    private ProgressBar progressBar;
    public static CustomAutoCompleteTextView categoryInput;
    /**
     * Instance field, unlike the shared views, so each screen builds its own adapter in setupForm.
     */
    ArrayAdapter<String> stateAdapter;
}
