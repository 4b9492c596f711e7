/*
 * Shows one search result in detail: a map of its location sized to half the screen, its name and
 * address, and actions to call, get directions or save it as a favourite. showListing reads the
 * listing and its row position from the launching Intent. It resolves coordinates, geocoding the
 * street address when either stored coordinate is zero, and for listings with no street, or with
 * no phone numbers but a note, it starts CallHelper.doCallBusiness at once. From Android 6 on,
 * calls need CALL_PHONE, and request code 5 carries that grant back to onRequestPermissionsResult,
 * while code 4 rebuilds the screen.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class ResultDetails extends CustomFragmentActivity {
    /**
     * The listing being shown and its index in the results. showListing sets both from the Intent
     * extras "listing" and "position", and position is -1 when that extra is absent.
     */
    listing listing;
    int position;
    /**
     * Set only inside the map-ready callback, so it stays null until the map has loaded.
     */
    GoogleMap googleMap;
    MapFragment mapFragment;

    protected ImageView backButton;

    /**
     * Click handler for calling. From Android 6 on it needs CALL_PHONE, and without it the
     * permission is requested under code 5, so the call is placed only from
     * onRequestPermissionsResult after a grant.
     */
    public void doCallBusiness(View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder.setTitle(getString(R.string.call_phone_permission_title));
                    alertDialogBuilder
                            .setMessage(getString(R.string.call_phone_rationale))
                            .setPositiveButton(getString(R.string.accept),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(ResultDetails.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            5);
                                }})
                            .setNegativeButton(getString(R.string.alert_dialog_cancel),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                }
                            }).show();

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(ResultDetails.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            5);
                }
            }else{
                // When permission is granted do action.
                CallHelper.doCallBusiness(this, listing, position,true);
            }
        }else{
            CallHelper.doCallBusiness(this, listing, position,true);
        }
    }

    /**
     * Passes the shown listing to the inherited doDirections.
     */
    public void doDirections(View view){
            super.doDirections(listing);
    }

    public void showListing() {
        Intent intent = getIntent();
        listing = intent.getParcelableExtra("listing");
        position = intent.getIntExtra("position",-1);
        //Reset the stored phone numbers if the listing changes, as the results rows do
        if (SearchState.callIndex != position) {
            SearchState.secondaryPhone = null;
            SearchState.primaryPhone = null;
        }

        LatLng latLng = null;

        // A coordinate of exactly zero in either field counts as unknown. With no street there is
        // nothing to geocode, so the map gets no position.
        if (listing.latitude==0 || listing.longitude==0) {
            if (listing.street == null || listing.street.trim().isEmpty()){
                latLng=null;
            }else {
                Geocoder coder = new Geocoder(this);
                List<Address> geoResults;
                try {
                    // Asks for up to five matches for street, city, state and zip and uses only
                    // the first. A null result keeps latLng null, and an empty list throws on
                    // get(0), which the outer catch turns into zeroed coordinates.
                    geoResults = coder.getFromLocationName(listing.street + "," + listing.city + " " + listing.state + " " + listing.zip, 5);
                    if (geoResults != null) {
                        Address address = geoResults.get(0);
                        try {
                            // Geocoded coordinates are written back into listing as floats, so the
                            // listing carries them after this point.
                            listing.latitude=(float)address.getLatitude();
                            listing.longitude=(float)address.getLongitude();
                            latLng = new LatLng(address.getLatitude(), address.getLongitude());
                        } catch (Exception ex) {
                            listing.latitude = 0;
                            listing.longitude = 0;
                            latLng=null;
                        }
                    }else{
                        latLng=null;
                    }
                }catch (Exception e){
                    listing.latitude=0;
                    listing.longitude=0;
                    latLng=null;
                }
            }
        } else {
            latLng = new LatLng(listing.latitude, listing.longitude);
        }

        //Using DisplayMetrics object to achieve values for Screen Height and Width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int myheight  = displayMetrics.heightPixels;
        int mywidth = displayMetrics.widthPixels;

        // The map view's height becomes half the screen height in pixels, for example 960 on a
        // display 1920 pixels tall.
        findViewById(R.id.result_details_map).getLayoutParams().height = myheight/2;

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.result_details_map);
        if (mapFragment!=null) {
            // Copied into a final local so the asynchronous callback can read it.
            final LatLng markerPosition = latLng;

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;

                    // When there is no map or no position, the map is left untouched.
                    if (googleMap != null && markerPosition != null) {
                        if (markerPosition != null) {
                            // The my-location layer is turned on only when fine or coarse location
                            // is granted.
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                                googleMap.setMyLocationEnabled(false);
                            } else {
                                googleMap.setMyLocationEnabled(true);
                            }

                            // Centres the camera on the listing at zoom 15. A marker titled with
                            // businessName is added only when a street is present.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 15.0F));

                            if (listing.street != null && !listing.street.trim().isEmpty()) {
                                googleMap.addMarker(new MarkerOptions().position(markerPosition).title(listing.businessName).visible(true));
                            }
                        } else {
                            LatLng defaultCenter = new LatLng(39.8282, -98.5795);
                            googleMap.addMarker(new MarkerOptions().position(defaultCenter).visible(false));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, 4.0F));
                        }
                        // All map gestures are turned off, so the map cannot be moved or zoomed.
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                    }
                }
            });
        }

        TextView addressText = (TextView)findViewById(R.id.result_details_address);
        // The name falls back from businessName to displayName, and then to first name plus last
        // name, at each step where the previous one is null or empty.
        String name = listing.businessName;
        if (name==null || name.equals("")){
            name = listing.displayName;
        }

        if (name==null || name.equals("")){
            name = listing.firstName + " " + listing.lastName;
        }

        // With no street the listing is shown as private. Listings in the "Sponsored" category get
        // the see-details text, others get the private-number text, and a null category, which
        // throws on equals, also gets the private-number text.
        if (listing.street==null || listing.street.trim().isEmpty()){
            try {
                if (listing.category.equals("Sponsored")) {
                    if (addressText != null) {
                        addressText.setText(name + "\n" + getString(R.string.see_details_to_call));
                    }
                } else {
                    if (addressText != null) {
                        addressText.setText(name + "\n" + getString(R.string.private_number));
                    }
                }
            }catch(Exception e){
                if (addressText != null) {
                    addressText.setText(name + "\n" + getString(R.string.private_number));
                }
            }

            TextView textView = (TextView)findViewById(R.id.result_details_private_number);
            if (textView!=null){
                textView.setText(getString(R.string.private_listing));
            }
        }else {
            if (addressText != null) {
                addressText.setText(name + "\n" + listing.street + "\n" + listing.city + ", " + listing.state + " " + listing.zip);
            }
        }

        setDrawerItemListener(null);

        // With no street, a call flow starts at once with true as its last argument. With a
        // street, no phone numbers and a non-empty note, it starts with false. Otherwise nothing
        // starts until the call button is tapped.
        if (listing.street==null || listing.street.trim().isEmpty() ){
            CallHelper.doCallBusiness(this, listing, position,true);

        }else if (listing.phoneNumbers.size() ==0 && (listing.note!=null && !listing.note.isEmpty())){
            CallHelper.doCallBusiness(this, listing, position,false);
        }
    }

    public void makeFavorite(View view) {
        CallHelper.makeFavorite(this, listing);
    }

    /**
     * Builds the layout and the custom back title bar, then fills them through showListing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_details);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_back);

        backButton = (ImageView) findViewById(R.id.titlebar_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showListing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            // On a grant, the layout and title are rebuilt and showListing is rerun, so
            // the map is recreated with location access.
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    setContentView(R.layout.result_details);
                    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_back);
                    backButton = (ImageView) findViewById(R.id.titlebar_back_button);

                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                    showListing();
                }
                break;
            }
            // Code 5 is the CALL_PHONE request from doCallBusiness. A grant places the call, and
            // only if a listing is held.
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (listing!=null){
                        CallHelper.doCallBusiness(this, listing, position,true);
                    }

                }
                break;
            }
            default:
                break;
        }
    }

}
