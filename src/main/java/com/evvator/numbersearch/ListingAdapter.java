/*
 * Turns an array of listing objects into list rows, inflating a fresh listing_record view for each
 * position and filling in the name, street, city line and a distance label. Distance is worked out
 * here, through computeDistance, only while SearchState.searchEnabled is false; otherwise the row
 * shows whatever distanceMiles the listing already carries. computeDistance writes its result, and
 * any geocoded coordinates, back into the shared listing objects, so later rows and other readers
 * see the cached values. Both row buttons carry their position as a tag for click handlers.
 */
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

public class ListingAdapter extends ArrayAdapter<Object> {

    private final Context context;
    /**
     * Same array handed to the superclass; getView indexes it directly and casts each entry to
     * listing.
     */
    private final Object[] listings;
    LocationManager locationManager;
    
    public ListingAdapter(Context context, Object[] objects) {
		super(context, R.layout.listing_record, objects);
		this.context = context;
		this.listings = objects;
        // Looked up once here and reused by every computeDistance call.
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Fills item.distanceMiles from the device's last known position. It ends at 0 whenever no
     * listing position, provider, permission or fix is available.
     */
    private void computeDistance(listing item) {
        Location listingLocation = null;

        // A coordinate of exactly 0 counts as missing, so a listing on the equator or prime
        // meridian is geocoded from its street instead.
        if ((item.latitude != 0 && item.longitude != 0)) {
        	listingLocation = new Location("APP");
        	listingLocation.setLatitude(item.latitude);
        	listingLocation.setLongitude(item.longitude);
        }
        else if ((item.street != null && !item.street.isEmpty() )) {
            Geocoder fwdGeo = new Geocoder(this.context);

            try {
	    		// Asks for at most 2 matches but uses only the first; a null city, state or zip is
	    		// joined in as the text null. Storing the match back into item.latitude and
	    		// item.longitude means the next call takes the first branch and skips geocoding.
	    		List<Address> foundAddresses = fwdGeo.getFromLocationName(item.street + ","+item.city+" "+item.state+" "+item.zip, 2);
	        	if (foundAddresses.size() > 0) {
	                Address address = foundAddresses.get(0);
	                double lat = address.getLatitude();
	                double lng = address.getLongitude();
	                item.latitude = (float)lat;
	                item.longitude = (float)lng;
	                listingLocation = new Location("APP");
	                listingLocation.setLatitude(item.latitude);
	                listingLocation.setLongitude(item.longitude);
	        	}
	        	else {
	        		item.distanceMiles = 0;
	        	}
            }
            catch(Exception ge) {
            	
            }
        }    
        else {
        	item.distanceMiles = 0;
        }
      
    	// The network provider is tried first; if it is off or no listing position was found, the
    	// GPS provider is used only once SearchState.locationCheckStage equals gpsProviderChecked.
    	// A swallowed geocoder exception leaves listingLocation null and lands in those later
    	// branches.
    	if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)  && (listingLocation != null)) {
    		// Without either location permission, the distance stays 0.
    		if (android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) { 
	    		item.distanceMiles = 0;
    		}
    		else {
	    		Location targetLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    		if (targetLocation != null) {
	    			float meters = targetLocation.distanceTo(listingLocation);
	    			// Meters to miles, e.g. 5000 m times 0.000621371 is about 3.107.
	    			float miles = meters * 0.000621371F;

                	// Rounds to two decimals through text, e.g. 3.106855 becomes 3.11; Locale.US
                	// keeps the dot separator so parseFloat can read the value back.
                	item.distanceMiles = Float.parseFloat(String.format(Locale.US, "%.2f", miles));
	        	}
	        	else {
	        		item.distanceMiles = 0;
	        	}
        	}
    	}
    	else if (SearchState.locationCheckStage == SearchState.gpsProviderChecked) {
    		// listingLocation is checked again because this branch is also reached when the
    		// network provider was on but no listing position exists.
    		if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (listingLocation != null)) {
	    		if (android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
	    			item.distanceMiles = 0;
	    		}
	    		else {
		    		Location targetLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    		if (targetLocation != null) {
		    			float meters = targetLocation.distanceTo(listingLocation);
		    			float miles = meters * 0.000621371F;
	
	                	item.distanceMiles = Float.parseFloat(String.format(Locale.US, "%.2f", miles));
		        	}
		        	else {
		        		item.distanceMiles = 0;
		        	}
	    		}
	    	}
	    	else {
	    		item.distanceMiles = 0;
	    	}
    	}
        else {
    		item.distanceMiles = 0;
    	}
    }
    
    /**
     * Each call inflates a new row and ignores convertView, so no view is recycled between
     * positions.
     */
    @SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.listing_record, parent,
				false);

		TextView record_name = (TextView) rowView.findViewById(R.id.record_name);
		TextView record_street_address = (TextView) rowView.findViewById(R.id.record_street_address);
		TextView record_city_state_address = (TextView) rowView.findViewById(R.id.record_city_state_address);
		TextView record_meters_away = (TextView) rowView.findViewById(R.id.record_meters_away);
		ImageButton call_this = (ImageButton) rowView.findViewById(R.id.call_this);
		ImageButton directions = (ImageButton) rowView.findViewById(R.id.directions);

		// The adapter position is stored on both buttons so a click handler can find the listing
		// behind the row.
		call_this.setTag(position);
		directions.setTag(position);
		
		// An entry that is not a listing throws ClassCastException here, before the try below.
		listing item = (listing) this.listings[position];
		try {
			if (item != null) {
				// Each non-null part adds itself plus a space, e.g. Ana, Ruiz and no business
				// gives "Ana Ruiz ".
				String name = (item.firstName != null) ? item.firstName + " " : "";
				name += (item.lastName != null) ? item.lastName + " " : "";
				name += (item.businessName != null) ? item.businessName + " " : "";
	
				try {
					// A null category throws here and is swallowed, so the row simply gets no
					// star.
					if (item.category.equals("Sponsored")) {
						name += "*";
					}
				}
				catch (Exception ez) {}
				
				record_name.setText(name);
	
				// Sponsored listings without a street show the no_address text, others no_street;
				// a null category reaches the catch and takes the no_street fallback.
				try {
					if (item.category.equals("Sponsored")) {
						String text = item.street != null ? item.street : context.getString(R.string.no_address);
						record_street_address.setText(text);
					} else {
						String text = item.street != null ? item.street : context.getString(R.string.no_street);
						record_street_address.setText(text);
					}
				}
				catch(Exception e) {
					String text = item.street != null ? item.street : context.getString(R.string.no_street);
					record_street_address.setText(text);
				}
				
				String cityaddress = "";
				cityaddress += (item.city != null) ? item.city + ", " : "";
				cityaddress += (item.state != null) ? item.state + " " : "";
				cityaddress += (item.zip != null) ? item.zip : "";
				
				record_city_state_address.setText(cityaddress);
	
				// While searching, distances are not recomputed and the value already on the
				// listing is shown.
				if (!SearchState.searchEnabled) {
					this.computeDistance(item);
				}
				
				// Zero means unknown, so the label is hidden rather than showing 0 miles.
				if (item.distanceMiles > 0) {
					record_meters_away.setVisibility(View.VISIBLE);
					// The Spanish label is picked from the device default locale's language code;
					// every other language gets the English label.
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
						record_meters_away.setText(item.distanceMiles + " millas de distancia");
					}
					else {
						record_meters_away.setText("Distance: " + item.distanceMiles + " Miles Away");
					}
				}
				else {
					record_meters_away.setVisibility(View.INVISIBLE);
					record_meters_away.setText("");
				}
	
				// Runs after the distance step and overrides it: any missing address part hides
				// the distance and disables directions.
				if (item.city == null || item.state == null || item.street == null) {
					record_meters_away.setVisibility(View.INVISIBLE);
					directions.setVisibility(View.INVISIBLE);
					directions.setEnabled(false);
				}
			}
		}
		catch(Exception e) {}
		// An exception above still returns the row, filled only as far as it got.
		return rowView;
	}
}
