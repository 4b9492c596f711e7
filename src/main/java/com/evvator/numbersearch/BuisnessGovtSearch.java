/*
 * Runs a search form for a business name plus a city and state. The city and state come either
 * from the device's last known location, turned into an address by a Geocoder, or from the saved
 * "city" and "state" settings. onCreate sets the layout, then setupForm finds the views, fills the
 * location fields and attaches listeners; a "searchText" extra fills the name and searches at
 * once. useCurrentLocation and onGSUserCurrentLocation share the inherited locationRequested flag
 * and lastLocation, which buildSearch reads to choose between coordinates and the typed city and
 * state. updateSearchButton runs after almost every change to keep the search button in step with
 * the fields.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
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
 * Class BuisnessGovtSearch
 * Search screen for a business or government listing by name, city and state
 */
public class BuisnessGovtSearch extends EvvatorSearch
{
	// fields ------------------------------------------------------------------------------------
	
	private CustomAutoCompleteTextView cityField;
	/**
	 * Looked up again by id in updateSearchButton, setupForm and buildSearch, so it follows
	 * whichever layout is currently set.
	 */
	private CustomEditText businessNameField;

	private Button stateButton;
	private Button searchButton;
	private CheckBox gpsCheckBox;
	
	/**
	 * Matched by exact item text through getPosition, which returns -1 for text not in the list;
	 * most paths then leave the state button unchanged, while onGSUserCurrentLocation falls back
	 * to the first item.
	 */
	ArrayAdapter<String> stateAdapter;
	/**
	 * Filled from the cities_array resource in setupForm and used as the city field's autocomplete
	 * suggestions.
	 */
	public String[] cityNames = null;


	/**
	 * Sets the layout before setupForm, because that method finds every form view by id
	 * and would get null without it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.businessgovtsearch);
		SearchState.contentLayoutId = R.layout.businessgovtsearch;

		// Puts the custom_back_title layout in the window's title area; the back button found
		// right below lives in that layout.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_back_title);

		//link title to components
		backButton = (ImageView) findViewById(R.id.title_back_button);

		//set back button handler
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(View v)
	        {
				onBackPressed();
				return;
	        }
		});

		setupForm();
		
		//get the extras passed with the intent
		Bundle bundle = getIntent().getExtras();
		
		//search right away if a search text was passed
		if(bundle != null)
		{
			// The "searchText" extra becomes the business name, and the search runs at once
			// without forcing the keyboard open.
			String businessName 	= bundle.getString("searchText");
			
			EditText businessNameView = (EditText) findViewById(R.id.businessname_field);
			businessNameView.setText(businessName);
		
			// buildSearch runs first as an argument, so the request is built and saved as a recent
			// search before the inherited two-argument onSearch gets it; the required-field checks
			// of onSearch(View) are not applied on this path.
			onSearch(businessNameView, buildSearch());

		}
		else
		{
			//show the keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Disables the button with the disabled background, then re-enables it with the normal
	 * background when the business name or the city holds any text, e.g. an empty name with city
	 * "Austin" enables it. The API branches pick the drawable call each level allows:
	 * setBackgroundDrawable below Jelly Bean, setBackground below Lollipop, and the theme-aware
	 * getDrawable from Lollipop on. One filled field is enough here, while onSearch(View) still
	 * demands city, state and name.
	 */
	private void updateSearchButton()
	{
		if(searchButton != null)
		{
			searchButton.setEnabled(false);
		}
		
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		//turn off search button (until a field has been filled in)
		if(searchButton != null)
		{
			if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
			}
		    else if(currentapiVersion < Build.VERSION_CODES.LOLLIPOP)
			{
				searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));		    	
			}
		    else
		    {
		    	searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape, context.getTheme()));		    	
		    }

		}
		
		// Re-fetched by id so the check uses the field of the current layout, even right after
		// onResultsBack swaps it in.
		businessNameField = (CustomEditText)findViewById(R.id.businessname_field);

		//if the business name or the city has been filled in, then turn on the search button
		if(businessNameField != null && cityField != null)
		{
			if((businessNameField.getText().toString().length() > 0) ||
						(cityField.getText().toString().length() > 0))
			{
				if(searchButton != null)
				{
					searchButton.setEnabled(true);
				}
				
				if(searchButton != null)
				{
					if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN)
					{
						searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
					}
				    else if(currentapiVersion < Build.VERSION_CODES.LOLLIPOP)
					{
						searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));		    	
					}
				    else
				    {
				    	searchButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape, context.getTheme()));		    	
				    }
					
				}	
			}	
		}
	}
	
	/**
	 * Fills city and state from the device location when a provider is on, otherwise from the
	 * saved settings, and locks or unlocks the manual fields to match the source used.
	 */
	private void useCurrentLocation()
	{
		// Set first so the provider and lookup branches start with location wanted; the
		// no-provider, no-fix and failed-geocode branches clear it again so buildSearch uses the
		// typed city and state.
		locationRequested = true;
		
		// locationManager is used directly afterwards, so it must be set once
		// checkLocationSettings returns; the saved city and state are used only when both the
		// network and GPS providers are off.
		if(locationManager == null)
		{
			checkLocationSettings();
		}
		
		//if the location Service and the GPS are not enabled
		if((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) != true) &&
			(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) != true))
		{
			if(gpsCheckBox != null)
			{
				gpsCheckBox.setChecked(false);
			}
			
			if(cityField != null)
			{
				cityField.setEnabled(true);
			}
			
			if(stateButton != null)
			{
				stateButton.setEnabled(true);
			}

			// The saved "city" and "state" settings stand in for a location; the saved state
			// appears only if it matches an item of stateAdapter exactly.
			DatabaseHelper helper = new DatabaseHelper(context);
			
			Setting citySetting = helper.getSetting("city");
			Setting stateSetting = helper.getSetting("state");

			cityField.setText(citySetting.value);	
			
			//get the state name
			if(stateAdapter.getPosition(stateSetting.value) >= 0)
			{
				int index = stateAdapter.getPosition(stateSetting.value);
				String stateName = "";
				if(index >= 0)
				{
					stateName = stateAdapter.getItem(index);
				}
				else
				{
					stateName = stateAdapter.getItem(0);
				}
				
				if(stateButton != null)
				{
					stateButton.setText(stateName);
				}	
			}
			locationRequested = false;
			updateSearchButton();
		}
		else //either location Service or GPS is enabled
		{
			
			locationRequested = true;
			
			// A held lastLocation is reused; otherwise GPS is asked only once the check stage is
			// gpsProviderChecked, else the network provider, and a null result is retried once
			// with the network provider.
			try
			{
				//get the last known location
				if(lastLocation == null)
				{
					//get location from the GPS (only once the GPS provider has been checked)
					
					if (SearchState.locationCheckStage == SearchState.gpsProviderChecked)
					{
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					else
					{
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					
					//if the last location is null (try for the LocationManager.NETWORK_PROVIDER)
					if(lastLocation == null)
					{
						lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}	
				}
			}
			catch(Exception e)
			{
				// A failed lookup, such as a SecurityException without permission, unlocks the
				// manual fields and stops here, with locationRequested left true.
				if(gpsCheckBox != null)
				{
					gpsCheckBox.setChecked(false);
				}
				
				if(cityField != null)
				{
					cityField.setEnabled(true);
				}
				
				if(stateButton != null)
				{
					stateButton.setEnabled(true);
				}
				updateSearchButton();
				e.printStackTrace();
				return;
			}	
			
			// A location source is available, so the manual city and state fields stay locked
			// until the box is unchecked.
			if(gpsCheckBox != null)
			{
				gpsCheckBox.setChecked(true);
			}
			
			if(cityField != null)
			{
				cityField.setEnabled(false);
			}
			
			if(stateButton != null)
			{
				stateButton.setEnabled(false);
			}
			
			if(lastLocation != null)
			{
				// Reverse-geocodes the fix to at most one address; its locality becomes the city,
				// and its admin area is mapped through SearchState.stateAbbreviations to a state.
				Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
				
			
				try
				{
					List<Address> addresses = gcd.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					
					String cityName = null;
					String stateName = null; 
								
					//get the city name
					if (addresses.size() > 0)
					{
						System.out.println(addresses.get(0).getLocality());
						
						cityName = addresses.get(0).getLocality();
					}
					
					// With no address cityName stays null, and setText(null) leaves the city field
					// empty.
					if(cityField != null)
					{
						cityField.setText(cityName);	
					}
					
					//get the state name
					if (addresses.size() > 0)
					{
						stateName = SearchState.stateAbbreviations.get(addresses.get(0).getAdminArea());
					}
					
					// When the admin area has no mapped abbreviation, stateName is null,
					// getPosition finds nothing and the state button keeps its previous text.
					if(stateAdapter.getPosition(stateName) >= 0)
					{
						int index = stateAdapter.getPosition(stateName);
						if(index >= 0)
						{
							stateName = stateAdapter.getItem(index);
						}
						else
						{
							stateName = stateAdapter.getItem(0);
						}
						
						if(stateButton != null)
						{
							stateButton.setText(stateName);
						}	
					}
					updateSearchButton();	
				} 
				catch(Exception e)
				{
					// Geocoder errors, such as no network, unlock the manual fields and clear the
					// location flag so the typed values are sent.
					if(gpsCheckBox != null)
					{
						gpsCheckBox.setChecked(false);
					}
					
					if(cityField != null)
					{
						cityField.setEnabled(true);
					}
					
					if(stateButton != null)
					{
						stateButton.setEnabled(true);
					}		
					
					locationRequested = false;
					updateSearchButton();	
					e.printStackTrace();
				}	
			}	
			else
			{
				// Neither provider had a fix, so the toast tells the user before the saved city
				// and state are shown instead.
				Toast msg = Toast.makeText(context, (getString(R.string.no_location)),
						Toast.LENGTH_SHORT);  
				msg.setGravity(Gravity.TOP|Gravity.CENTER, 0, 200);
				msg.show();
				
				// Cleared so that buildSearch builds the request from the typed city and
				// state instead of coordinates.
				locationRequested = false;
				
				if(gpsCheckBox != null)
				{
					gpsCheckBox.setChecked(false);
				}
				
				if(cityField != null)
				{
					cityField.setEnabled(true);
				}
				
				if(stateButton != null)
				{
					stateButton.setEnabled(true);
				}

				DatabaseHelper helper = new DatabaseHelper(context);
				
				Setting citySetting = helper.getSetting("city");
				Setting stateSetting = helper.getSetting("state");

				if(cityField != null)
				{
					cityField.setText(citySetting.value);
				}
				
				//get the state name
				if(stateAdapter.getPosition(stateSetting.value) >= 0)
				{
					int index = stateAdapter.getPosition(stateSetting.value);
					String stateName = "";
					if(index >= 0)
					{
						stateName = stateAdapter.getItem(index);
					}
					else
					{
						stateName = stateAdapter.getItem(0);
					}
					
					if(stateButton != null)
					{
						stateButton.setText(stateName);
					}	
				}	
				updateSearchButton();	
			}
		}
	}
	/**
	 * Finds every form view for the current layout, picks the starting city and state, and
	 * attaches the field listeners; onClear and onResultsBack run it again.
	 */
	public void setupForm()
	{
		searchButton = (Button) findViewById(R.id.address_search_button);
		businessNameField = (CustomEditText)findViewById(R.id.businessname_field);
		
		if(searchButton != null)
		{
			searchButton.setEnabled(false);
		}
		
		updateSearchButton();
		
		stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LocationList.getStates());
		gpsCheckBox = (CheckBox) findViewById(R.id.gps_checkbox);
		
		if(gpsCheckBox != null)
		{
			gpsCheckBox.setEnabled(true);
		}
		
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		stateButton = (Button) findViewById(R.id.state);

		//setup state spinner
		stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, LocationList.getStates());
			
		cityField = (CustomAutoCompleteTextView) findViewById(R.id.city_field);
		
		// The city field suggests entries from the cities_array resource using the
		// autocomplete_items row layout.
		cityNames = getResources().getStringArray(R.array.cities_array);            		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_items,cityNames);
        cityField.setAdapter(adapter);

	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	    // From Marshmallow on, the location is tried only when fine or coarse permission is
	    // already granted, and otherwise the saved city and state fill the form without asking;
	    // below Marshmallow permissions are granted at install, so the location is tried directly.
	    if (currentapiVersion >= Build.VERSION_CODES.M) 
		{
			//turn on the GPS by default if we have permission and the location services are turned on
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED  ||
					checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED  )
			{
				useCurrentLocation();	
			}
			else
			{
				if(gpsCheckBox != null)
				{
					gpsCheckBox.setChecked(false);
				}
				
				if(cityField != null)
				{
					cityField.setEnabled(true);
				}
				
				if(stateButton != null)
				{
					stateButton.setEnabled(true);
				}
	
				DatabaseHelper helper = new DatabaseHelper(context);
				
				Setting citySetting = helper.getSetting("city");
				Setting stateSetting = helper.getSetting("state");
	
				// Each saved value is applied only when set, so a null setting leaves its field as
				// it was.
				if(citySetting.value != null)
				{
					if(cityField != null)
					{
						cityField.setText(citySetting.value);
					}
				}
				
				//get the state name
				if(stateSetting.value != null)
				{
					if(stateAdapter.getPosition(stateSetting.value) >= 0)
					{
						int index = stateAdapter.getPosition(stateSetting.value);
						String stateName = "";
						if(index >= 0)
						{
							stateName = stateAdapter.getItem(index);
						}
						else
						{
							stateName = stateAdapter.getItem(0);
						}
						
						if(stateButton != null)
						{
							stateButton.setText(stateName);
						}	
					}
				}
				updateSearchButton();
			}
		 }
		else 
		{
			useCurrentLocation();
		}

		
		businessNameField = (CustomEditText)findViewById(R.id.businessname_field);
		
		//set the search button handler for the EditText
		TextView.OnEditorActionListener searchHandler = 
				new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Stays false even after a search starts, so the editor action is never reported
				// as handled.
				boolean result = false;

				switch(actionId)
				{

					// Only the keyboard's search action triggers onSearch(View), which checks the
					// required fields before searching.
					case EditorInfo.IME_ACTION_SEARCH:
						
						//invoke the search
						onSearch(v);
						
						break;
						
					default:
						break;
				}

				return result;
			}
		};
		
		businessNameField.setOnEditorActionListener(searchHandler);

		// The RIGHT edge clears the business name; every other edge only refreshes the search
		// button.
		businessNameField.setDrawableClickListener(new EdgeListener()
		{

			@Override
			public void onEdgeReached(Edge edge)
			{
				switch(edge)
				{
					case RIGHT:
					{
						businessNameField.setText("");
						updateSearchButton();
					}
					break;
					
					default:
					{
						updateSearchButton();
					}
					break;
				}
				
			}
		});
		
		// Same right-edge clearing for the city; unlike the business name, the city field gets no
		// text watcher here, so its button refresh comes from these callbacks and the other
		// handlers.
		cityField.setDrawableClickListener(new EdgeListener()
		{

			@Override
			public void onEdgeReached(Edge edge)
			{
				switch(edge)
				{
					case RIGHT:
					{
						cityField.setText("");
						updateSearchButton();
					}
					break;
					
					default:
					{
						updateSearchButton();
					}
					break;
				}
				
			}
		});

		// All three callbacks refresh the button; beforeTextChanged still sees the old text, and
		// the later two see the new text.
		businessNameField.addTextChangedListener(new TextWatcher()
		{
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSearchButton();
				
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				updateSearchButton();
			}
		
			@Override
			public void afterTextChanged(Editable s)
			{
				updateSearchButton();
			}
		});

		setDrawerItemListener(null);
		
		// A last refresh once the location code and the listeners have set the fields.
		updateSearchButton();
	}

	/*
	 * Builds the search request from the fields and stores it as a recent search
	 */
	public search buildSearch() 
	{
		//get accessor for the view
		businessNameField = (CustomEditText)findViewById  (R.id.businessname_field);
		AutoCompleteTextView cityView = (AutoCompleteTextView)findViewById(R.id.city_field);
				
		//setup search request
		EvvatorBuisnessGovtRequest request = new EvvatorBuisnessGovtRequest();
		
		//block any further notifications
		SearchState.searchEnabled = false;

		//get input to search
		String searchString = businessNameField.getText().toString();
		
		request.businessName = searchString;

		request.maxListings = 50;
		request.pageSize = 50;
	
		// Coordinates are sent only when a location is held and locationRequested is still true; a
		// cached lastLocation with the box unchecked still sends the city and state, because
		// onGSUserCurrentLocation clears the flag.
		if(lastLocation != null && locationRequested)
		{
			request.geoCode = new SearchArea();
	
			try
			{
				request.geoCode.latitude = lastLocation.getLatitude();
				request.geoCode.longitude = lastLocation.getLongitude();
			}
			catch(Exception e)
			{
				// If reading the location throws, the request carries 0.0, 0.0 instead of failing.
				request.geoCode.latitude = 0.0;
				request.geoCode.longitude = 0.0;
			}
	
			// The search area is a 15 mile radius around the point.
			request.geoCode.radius = 15;
			request.geoCode.label = "miles";
			
			Geocoder geocoder;
			List<Address> addresses;
			
			try
			{
			    // Only a failure here changes anything: an empty result or a Geocoder error
			    // unlocks the manual fields, and the request still keeps its coordinates.
			    geocoder = new Geocoder(this, Locale.getDefault());
			    addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1); // Here 1 represent max location result to returned
			    addresses.get(0).getAddressLine(0);
			    addresses.get(0).getLocality();			
			    addresses.get(0).getAdminArea();			
			    addresses.get(0).getCountryName();
			    addresses.get(0).getPostalCode();			
			    addresses.get(0).getFeatureName();
			
			}
			catch(Exception e)
			{
				if(gpsCheckBox != null)
				{
					gpsCheckBox.setChecked(false);
				}
				
				if(cityView != null)
				{
					cityView.setEnabled(true);
				}
				
				if(stateButton != null)
				{
					stateButton.setEnabled(true);
				}	
				updateSearchButton();
			}	
		}
		else
		{
			// The state is the button's text, so with no state picked this sends an empty string;
			// after onClear only the hint holds the prompt.
			request.city = cityView.getText().toString();
			request.state = stateButton.getText().toString();	
			updateSearchButton();
		}	
		
		//save the search as a recent search
		DatabaseHelper dbh = new DatabaseHelper(context);
		
		//create new search to store in db
		search newSearch = new search(request);

		//store recent search object to database
		dbh.saveRecent(newSearch);
		
		// The returned search has already been saved as a recent search, including one built at
		// startup from the searchText extra.
		return newSearch;
	}

	/**
	 * Empties the three inputs and restores the state hint, then re-runs setupForm, which may
	 * refill city and state from the location or the saved settings.
	 */
	public void onClear(View v)
	{
		if(businessNameField != null)
			businessNameField.setText("");
		
		if(cityField != null)
			cityField.setText("");
		
		if(stateButton != null)
		{
			stateButton.setText("");
			stateButton.setHint(getResources().getString(R.string.select_sate));
		}
		
		setupForm();
		updateSearchButton();
	}

	/**
	 * switches between the current location and the saved city and state
	 */
	public void onGSUserCurrentLocation(View v)
	{
		
		// The box's new checked state picks the source: checked locks the manual fields and tries
		// the location, unchecked unlocks them and restores the saved city and state.
		if(gpsCheckBox.isChecked())
		{
			
			if(cityField != null)
			{
				cityField.setEnabled(false);
			}
			
			if(stateButton != null)
			{
				stateButton.setEnabled(false);
			}
			
		    // Only fine location is accepted here, while setupForm also accepts coarse.
		    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				//turn on the GPS if we have permission
				if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					useCurrentLocation();	
				}
				else //REQUEST if NO PERMISSION
				{
					// Until permission arrives, the box is unchecked and the manual fields
					// unlocked; a grant comes back to onRequestPermissionsResult under request
					// code 2.
					if(gpsCheckBox != null)
					{
						gpsCheckBox.setChecked(false);
					}
					
					if(cityField != null)
					{
						cityField.setEnabled(true);
					}
					
					if(stateButton != null)
					{
						stateButton.setEnabled(true);
					}				    	
					
				    // When the system says a rationale should be shown, a dialog comes first and
				    // its OK button repeats the request; otherwise the request goes out directly.
				    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))  
					{
				        new AlertDialog.Builder(this)
				            .setTitle(getString(R.string.location_permission))
				            .setMessage(getString(R.string.location_permission))
				            .setPositiveButton(getString(R.string.okay),
				                new DialogInterface.OnClickListener() 
				                {
				                    @Override
				                    public void onClick(DialogInterface dialog, int which) 
				                    {
				                        //re-request
				                        ActivityCompat.requestPermissions(BuisnessGovtSearch.this,
				                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				                                2);
				                    }
				                })
				                .setNegativeButton(getString(R.string.cancel),
				                new DialogInterface.OnClickListener()
				                {
				                	

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										
					                	// dismiss fine location permissions dialog
										return;
					                }
								})
				                .show();
				    } else {
				        // fire off the request
				        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				                2);
				    }
				    
					updateSearchButton();
				}
			 }
			else 
			{
				useCurrentLocation();
			}			
			
		}
		else
		{
			if(cityField != null)
			{
				cityField.setEnabled(true);
			}
			
			if(stateButton != null)
			{
				stateButton.setEnabled(true);
			}

			DatabaseHelper helper = new DatabaseHelper(context);
			
			Setting citySetting = helper.getSetting("city");
			Setting stateSetting = helper.getSetting("state");

			if(citySetting.value != null)
			{
				if(cityField != null)
				{
					cityField.setText(citySetting.value);
				}
			}
			
			//get the state name
			if(stateSetting.value != null)
			{
				// Here a saved state that is not in the list falls back to the first state, unlike
				// the other saved-state paths.
				int index = stateAdapter.getPosition(stateSetting.value);
				String stateName = "";
				if(index >= 0)
				{
					stateName = stateAdapter.getItem(index);
				}
				else
				{
					stateName = stateAdapter.getItem(0);
				}
				
				if(stateButton != null)
				{
					stateButton.setText(stateName);
				}
			}
			// Cleared so buildSearch sends the typed city and state even if lastLocation is still
			// held.
			locationRequested = false;

			updateSearchButton();
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) 
		{
	        // Request code 2 matches the fine-location requests in onGSUserCurrentLocation; a
	        // grant goes straight to useCurrentLocation, and a denial leaves the manual fields as
	        // they were set there.
	        case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					useCurrentLocation();
				}
				break;
			}
	        case 4:
			{
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
	        		Locale current = Locale.getDefault();
	                String loc  =  current.getLanguage();

	                if(loc.equalsIgnoreCase("es"))
	                {
	                }

				}
				
				break;
			}
			default:
			{
				break;
			}
        }
    }

	/**
	 * The new layout replaces every view, so setupForm has to look them up and attach
	 * the listeners again.
	 */
	public void onResultsBack(View v)
	{
		setContentView(R.layout.businessgovtsearch);
		SearchState.contentLayoutId = R.layout.businessgovtsearch;
		setupForm();
	}

	
	/**
	 * Checks city, then state, then business name, each after trimming; the first empty one shows
	 * a toast, in Spanish when the default language is "es" and otherwise in English, and stops.
	 * For example, a city of only spaces shows "City is required." even when the name is filled.
	 */
	public void onSearch(View v) 
	{
		if(cityField.getText().toString().trim().length() == 0)
		{
			String message = Locale.getDefault().getLanguage();
			
			if(message.equalsIgnoreCase("es"))
			{
				message = "La ciudad es necesaria.";
			}
			else
			{
				message = "City is required.";
			}
			
			
	        Toast toast = Toast.makeText(context, (message),
	        		Toast.LENGTH_LONG); 
	        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 200);
	        toast.show();

			return;
		}
			
		if(stateButton.getText().toString().trim().length() == 0)
		{
			String message = Locale.getDefault().getLanguage();
			
			if(message.equalsIgnoreCase("es"))
			{
				message = "Estado es necesario.";
			}
			else
			{
				message = "State is required.";
			}
			
	        Toast toast = Toast.makeText(context, (message),
	        		Toast.LENGTH_LONG); 
	        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 200);
	        toast.show();

			return;
		}

		if((businessNameField.getText().toString().trim().length() == 0))
		{
			String message = Locale.getDefault().getLanguage();
			
			if(message.equalsIgnoreCase("es"))
			{
				message = "Nombre de empresa es necesario.";
			}
			else
			{
				message = "Business name is required.";
			}
			
	        Toast toast = Toast.makeText(context, (message),
	        		Toast.LENGTH_LONG); 
	        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 200);
	        toast.show();

			return;
		}
		
		// Only with all three filled is the request built and saved by buildSearch and passed,
		// with the name field, to the inherited two-argument onSearch.
		onSearch((EditText) findViewById(R.id.businessname_field), buildSearch());
		
		updateSearchButton();
	}
 
	/**
	 * Shows stateAdapter as a dialog list; picking a row hides the keyboard, puts the state into
	 * the button's text, which buildSearch later sends, and refreshes the search button.
	 */
	@Override
	public void onState(View anchor)
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getText(R.string.select_sate))
		.setAdapter(stateAdapter, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				InputMethodManager inputManager;
				inputManager = (InputMethodManager) BuisnessGovtSearch.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
				inputManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
				
				// which is the tapped row's position in stateAdapter.
				String name = stateAdapter.getItem(which);
				
				stateButton.setText(name);
				
				dialog.dismiss();
				
				updateSearchButton();
			}
		})
		.create()
		.show();
	}
}
