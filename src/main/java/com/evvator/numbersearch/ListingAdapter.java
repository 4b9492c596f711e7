package com.evvator.numbersearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Row adapter over listing objects. Every array element must be a listing or null, because getView
 * casts it.
 */
public class ListingAdapter extends ArrayAdapter<Object> {

    private final Context context;
    private final Object[] listings;
    LocationManager locationManager;
    
    public ListingAdapter(Context context, Object[] objects) {
		super(context, R.layout.listing_record, objects);
		this.context = context;
		this.listings = objects;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Fills meData.distanceMiles from the device's last known position. It ends at 0 whenever no
     * listing position, provider, permission or fix is available.
     */
    private void computeDistance(listing meData) {
        Location listingLocation = null;

        // Both coordinates must be nonzero, so a point on the equator or the prime meridian is
        // geocoded from its address instead.
        if ((meData.latitude != 0 && meData.longitude != 0)) {
        	listingLocation = new Location("APP");
        	listingLocation.setLatitude(meData.latitude);
        	listingLocation.setLongitude(meData.longitude);
        }
        else if ((meData.street != null && !meData.street.isEmpty() )) {
            Geocoder fwdGeo = new Geocoder(this.context);

            try {
	    		// Up to two matches are requested and only the first is used.
	    		List<Address> foundAddresses = fwdGeo.getFromLocationName(meData.street + ","+meData.city+" "+meData.state+" "+meData.zip, 2);
	        	if (foundAddresses.size() > 0) {
	                Address x = foundAddresses.get(0);
	                // Storing the geocoded point on the listing lets later calls skip the
	                // geocoder.
	                meData.latitude = (float)x.getLatitude();
	                meData.longitude = (float)x.getLongitude();
	                listingLocation = new Location("APP");
	                listingLocation.setLatitude(meData.latitude);
	                listingLocation.setLongitude(meData.longitude);
	        	}
	        	else {
	        		meData.distanceMiles = 0;
	        	}
            }
            catch(Exception ge) {
            	
            }
        }    
        else {
        	meData.distanceMiles = 0;
        }
      
    	if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)  && (listingLocation != null)) {
    		// Without either location permission, the distance stays 0.
    		if (android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) { 
	    		meData.distanceMiles = 0;
    		}
    		else {
	    		Location targetLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    		if (targetLocation != null) {
	    			float meters = targetLocation.distanceTo(listingLocation);
	    			// Meters to miles: 1609.34 m * 0.000621371 is about 1.00 mi.
	    			float td = meters * 0.000621371F;

                	// Locale.US forces a dot decimal so parseFloat can read the string back;
                	// 2.34567 becomes 2.35.
                	meData.distanceMiles = Float.parseFloat(String.format(Locale.US, "%.2f", td));
	        	}
	        	else {
	        		meData.distanceMiles = 0;
	        	}
        	}
    	}
    	else if (SearchState.locationCheckStage == SearchState.gpsProviderChecked) {
    		if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (listingLocation != null)) {
	    		if (android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
	    			meData.distanceMiles = 0;
	    		}
	    		else {
		    		Location targetLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    		if (targetLocation != null) {
		    			float meters = targetLocation.distanceTo(listingLocation);
		    			float td = meters * 0.000621371F;
	
	                	meData.distanceMiles = Float.parseFloat(String.format(Locale.US, "%.2f", td));
		        	}
		        	else {
		        		meData.distanceMiles = 0;
		        	}
	    		}
	    	}
	    	else {
	    		meData.distanceMiles = 0;
	    	}
    	}
        else {
    		meData.distanceMiles = 0;
    	}
    }
    
    /**
     * A new row is inflated on every call, so convertView is never reused.
     */
    @SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi2 = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = vi2.inflate(R.layout.listing_record, parent,
				false);

		TextView record_name = (TextView) rowView.findViewById(R.id.record_name);
		TextView record_street_address = (TextView) rowView.findViewById(R.id.record_street_address);
		TextView record_city_state_address = (TextView) rowView.findViewById(R.id.record_city_state_address);
		TextView record_meters_away = (TextView) rowView.findViewById(R.id.record_meters_away);
		ImageButton call_this = (ImageButton) rowView.findViewById(R.id.call_this);
		ImageButton directions = (ImageButton) rowView.findViewById(R.id.directions);

		// The buttons carry the row position so click handlers can find the listing.
		call_this.setTag(position);
		directions.setTag(position);
		
		listing meData = (listing) this.listings[position];
		try {
			if (meData != null) {
				String name = (meData.firstName != null) ? meData.firstName + " " : "";
				name += (meData.lastName != null) ? meData.lastName + " " : "";
				name += (meData.businessName != null) ? meData.businessName + " " : "";
	
				try {
					// A null category throws here, which just leaves the name without the
					// sponsored star.
					if (meData.category.equals("Sponsored")) {
						name += "*";
					}
				}
				catch (Exception ez) {}
				
				record_name.setText(name);
	
				// Sponsored rows with no street show no_address. Other rows, including those with
				// a null category, show no_street.
				try {
					if (meData.category.equals("Sponsored")) {
						String text = meData.street != null ? meData.street : context.getString(R.string.no_address);
						record_street_address.setText(text);
					} else {
						String text = meData.street != null ? meData.street : context.getString(R.string.no_street);
						record_street_address.setText(text);
					}
				}
				catch(Exception e) {
					String text = meData.street != null ? meData.street : context.getString(R.string.no_street);
					record_street_address.setText(text);
				}
				
				String cityaddress = "";
				cityaddress += (meData.city != null) ? meData.city + ", " : "";
				cityaddress += (meData.state != null) ? meData.state + " " : "";
				cityaddress += (meData.zip != null) ? meData.zip : "";
				
				record_city_state_address.setText(cityaddress);
	
				// With search enabled, the distance already stored on the listing is shown
				// unchanged.
				if (!SearchState.searchEnabled) {
					this.computeDistance(meData);
				}
				
				// A distance of 0 means unknown and hides the label.
				if (meData.distanceMiles > 0) {
					record_meters_away.setVisibility(View.VISIBLE);
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
						record_meters_away.setText(meData.distanceMiles + " millas de distancia");
					}
					else {
						record_meters_away.setText("Distance: " + meData.distanceMiles + " Miles Away");
					}
				}
				else {
					record_meters_away.setVisibility(View.INVISIBLE);
					record_meters_away.setText("");
				}
	
				// This runs last, so a missing city, state or street hides the distance and
				// disables directions even when a distance was found.
				if (meData.city == null || meData.state == null || meData.street == null) {
					record_meters_away.setVisibility(View.INVISIBLE);
					directions.setVisibility(View.INVISIBLE);
					directions.setEnabled(false);
				}
			}
		}
		catch(Exception e) {}
		return rowView;
	}
}
