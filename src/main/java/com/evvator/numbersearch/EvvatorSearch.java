/*
 * Base screen for the search activities. It stores the device's own phone number in
 * SearchState.lineNumber while READ_PHONE_STATE is held, keeps the best location fix seen so far,
 * and starts a results screen for a given search. Location work begins only with
 * checkLocationSettings, which records that location is wanted, probes both providers, requests
 * updates and, when neither provider is on, offers the system location settings. Permission
 * answers return through onRequestPermissionsResult: request code 1 is the phone permission and
 * code 2 is location, which re-enters checkLocationSettings. Updates are removed in onPause and
 * requested again in onResume while locationManager exists and locationRequested is set.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

public class EvvatorSearch extends CustomFragmentActivity{
	protected ImageView backButton;

	/**
	 * Held as a Context so the anonymous listeners, such as the dialog buttons in
	 * checkLocationSettings, can build dialogs and start activities without naming the outer
	 * class.
	 */
	Context context = this;
	
	//location 
	public boolean locationRequested = false;
    public LocationListener locationListener;
    /**
     * Best fix so far. The listener replaces it only when isBetterLocation accepts the new fix, so
     * it stays null until the first update arrives.
     */
    public Location lastLocation = null;
    public LocationManager locationManager;

    List<listing> results = null;
    listing result = null;
    
    String displayFields[] = null;

    
    /**
     * Returns true when location should replace currentBestLocation, and always true when there is
     * no current best. A fix more than 120000 ms (two minutes) newer wins, and one more than two
     * minutes older loses. Within that window the new fix wins if it is more accurate, if it is
     * newer and not less accurate, or if it is newer, at most 200 m less accurate and from the
     * same provider. Example: a fix 30 s newer from the same provider, with accuracy 250 m against
     * 40 m, gives accuracyDelta 210; that is over 200, so it is rejected.
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean different = true;
        if (currentBestLocation != null) {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;
     
            // If it's been more than two minutes, use the new location.
            if (isSignificantlyNewer) {
                different = true;
            } else if (isSignificantlyOlder) {
                different = false;
            } else {
                // If the new location is more than 200 meters less accurate, reject it
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isMuchLessAccurate = accuracyDelta > 200;
     
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
     
                // Accept location if:
                // 1. The first fix (currentBestLocation == null)
                // 2. If the new location is more accurate
                // 3. If it's approximately the same accuracy and newer
                // 4. Reject significantly less accurate locations 
                if (!isMoreAccurate && ! (isNewer && !isLessAccurate) &&
                        !(isNewer && !isMuchLessAccurate && isFromSameProvider) )
                {
                   different = false;
                }
            }
        }
        return different;
    }
     
    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
	
    /**
     * Shown on creation when READ_PHONE_STATE was denied before. The dialog cannot be cancelled,
     * so the user either opens this app's details page in system settings (request code 9) or
     * chooses Exit, which finishes the activity.
     */
    private void showPhonePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.phone_permission_title));
        builder.setMessage(getString(R.string.phone_permission_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.open_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent myAppSettings = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(myAppSettings, 9);
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });
        builder.show();

    }
    
    /**
     * Needs locationManager, so it does nothing before checkLocationSettings has set it. The
     * listener is created on first use and then reused, which lets stopLocationUpdates remove that
     * same listener. When neither location permission is held, a request with code 2 is made
     * instead, preceded by an explanation dialog if the user declined before. On a grant,
     * onRequestPermissionsResult calls checkLocationSettings again.
     */
    private void startLocationUpdates() {
    	if (locationManager != null) {
    		if (locationListener == null) {
    			createLocationListener();
    		}
    		try
    		{
    	        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    	        int permissionCheck2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
    	        // The request is made only when both permissions are missing; holding only coarse
    	        // location is enough to go on and request updates.
    	        if (permissionCheck != PackageManager.PERMISSION_GRANTED && permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
    	        	//Check if we've already asked
    	            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    	                    Manifest.permission.ACCESS_FINE_LOCATION)) {
    	                new android.support.v7.app.AlertDialog.Builder(this)
    	                .setTitle(getString(R.string.ACCESS_FINE_LOCATION_TITLE))
    	                .setMessage(getString(R.string.ACCESS_FINE_LOCATION_MESSAGE))
    	                .setPositiveButton(getString(R.string.txt_ok),
    	                        new DialogInterface.OnClickListener() {
    	                            @Override
    	                            public void onClick(DialogInterface dialog, int which) {
    	                                //Prompt the user once explanation has been shown
    	                                ActivityCompat
    	                                        .requestPermissions(
    	                                                EvvatorSearch.this,
    	                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
    	                                                2);
    	                            }
    	                        })
    	                .setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener(){

    						// Cancel only closes the dialog. The next startLocationUpdates call,
    						// such as the one from onResume, checks the permissions again.
    						@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}})
    	                .show();
    	            } else {
    	            	ActivityCompat.requestPermissions(
    	                        this,
    	                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
    	                        2);
    	            }
    		    } else {
    		    	// The network provider is used while it is enabled, GPS otherwise. Updates arrive
    		    	// at most every 60 s and after 100 m of movement.
    		    	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100.0f, locationListener);
    		    	} else {
        	            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100.0f, locationListener);
    		    	}
    		    }
        	}
            catch(Exception e)
            {
     	        // Any failure here resets SearchState.locationCheckStage to
     	        // SearchState.locationCheckStarted, the same value checkLocationSettings starts from.
     	        SearchState.locationCheckStage = SearchState.locationCheckStarted;
            }

    	}
    }
    
    /**
     * Removal is skipped when neither location permission is held or when no listener exists yet;
     * the listener only exists after startLocationUpdates has run once.
     */
    private void stopLocationUpdates() {
    	if (locationManager != null) {
			if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
	    		if (locationListener != null) {
	    			locationManager.removeUpdates(locationListener);
	    		}
			}
    	}
    }
    
    private void createLocationListener() {
        // Only onLocationChanged does any work. Provider on/off and status events are ignored, so
        // lastLocation is only ever replaced, never cleared.
        locationListener = new LocationListener() { 
            public void onLocationChanged(Location location) {
                if (isBetterLocation(location, lastLocation)) {
                	lastLocation = location;
                }
            }
   
            public void onProviderDisabled(String provider){}
   
            public void onProviderEnabled(String provider){}
   
            public void onStatusChanged(String provider, int status, Bundle extras){}
        };
   
    }
	
    /**
     * Marks location as wanted so onResume restarts updates. SearchState.locationCheckStage moves
     * from SearchState.locationCheckStarted to SearchState.gpsProviderChecked and then to
     * SearchState.networkProviderChecked as each provider query returns without throwing, whether
     * or not that provider is enabled.
     */
    public void checkLocationSettings() {
        locationRequested = true;
        SearchState.locationCheckStage = SearchState.locationCheckStarted;

    	// Fetched once and kept; onPause, onResume and startLocationUpdates act only when it is
    	// set.
    	if (locationManager == null) {
    		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	}

        boolean gps_enabled=false;
        try {
        	gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	SearchState.locationCheckStage = SearchState.gpsProviderChecked;
        } catch(Exception ex) {}
        boolean network_enabled=false;
        try {
        	network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        	SearchState.locationCheckStage = SearchState.networkProviderChecked;
        } catch(Exception ex) {}
         
        // Updates are requested even when both providers report off; in that case
        // startLocationUpdates registers with the GPS provider.
        startLocationUpdates();
        
        // Also true when both provider queries threw. The custom dialog offers the location
        // settings screen, and its cancel button only dismisses it.
        if (!gps_enabled && !network_enabled) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_location);
            dialog.setTitle("");
     
            Button positiveButton = (Button) dialog.findViewById(R.id.btn_try_again);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so it is not still showing when the user returns from
                    // settings; onResume then requests updates again.
                    dialog.dismiss();
                	context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    
                }
            });
     
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    
                }
            });
     
            dialog.show();
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 23 READ_PHONE_STATE is a runtime permission, so it is checked here. Older
		// versions grant it at install, and the number is read directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// Cleared so SearchState.lineNumber never keeps a number while the permission is
				// missing.
				SearchState.lineNumber = null;
			    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
			        //This is called if user has denied the permission before 
		            showPhonePermissionDialog();
			    } else {
			        // Uses request code 1; the answer arrives in onRequestPermissionsResult, which
			        // reads the number on a grant.
			        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
			    }
		    } else {
		    	// getLine1Number can return null or an empty string when the SIM does not supply
		    	// the number.
		    	SearchState.lineNumber = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		    }
		} else {
	    	SearchState.lineNumber = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still held by RequestScheduler is dispatched before this activity goes away.
		if (RequestScheduler.getInstance().getPendingRequest() != null) {
			RequestScheduler.getInstance().dispatch();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Updates are stopped here whichever provider they come from; onResume restarts them.
        if (locationManager != null) {
            stopLocationUpdates();
        }
	};
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The codes match the requests made in this class: 1 from onCreate for phone state and 2
        // from startLocationUpdates for location. On a denial nothing changes:
        // SearchState.lineNumber stays null and location updates stay off.
        switch (requestCode) {
            case 1: {
            	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
		            // phone permission granted: read the device's own number
		            SearchState.lineNumber = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		        }
            	return;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-runs the whole check so both providers are probed again and updates start
                    // now that the permission is held.
                    checkLocationSettings();
                } 
                return;
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts only after checkLocationSettings has run (locationRequested).
        if ((locationManager != null) && (locationRequested)) { 
            startLocationUpdates();
        }
    };
    
	/**
	 * Hides the soft keyboard using the view's window token, then opens SearchResults with search
	 * passed as the "search" extra; subclasses build search from their own forms.
	 */
	public void onSearch(View view, search search) {
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		Intent intent = new Intent(EvvatorSearch.this, SearchResults.class);
		intent.putExtra("search", search);
		startActivity(intent);		
	}
	
}
