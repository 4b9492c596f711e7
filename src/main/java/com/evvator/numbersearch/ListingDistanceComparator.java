/*
 * Orders listings for sorting: non-FREE tiers ahead of FREE ones, then nearest first by
 * distanceMiles. Each comparison starts by recomputing both listings' distances through its own
 * computeDistance, which reads only the network provider's last known fix and writes the distance
 * and any geocoded coordinates back into the listing objects. Because of that, sorting mutates the
 * listings, and callers see updated distanceMiles afterwards.
 */
package com.evvator.numbersearch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListingDistanceComparator implements Comparator {

    private final Context context;
    LocationManager locationManager;
    
    public ListingDistanceComparator(Context context) {
		this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

    /**
     * Same steps as the adapter's network branch but with no GPS fallback: if the network provider
     * is off, permission is missing or no position is known, the distance is 0.
     */
    private void computeDistance(listing item) {
        Location listingLocation = null;

        // A latitude or longitude of exactly 0 is treated as no position.
        if ((item.latitude != 0 && item.longitude != 0)) {
        	listingLocation = new Location("APP");
        	listingLocation.setLatitude(item.latitude);
        	listingLocation.setLongitude(item.longitude);
        }
        else if ((item.street != null && !item.street.isEmpty() )) {
            Geocoder fwdGeo = new Geocoder(this.context);

            try {
	    		// Caching the first of up to 2 geocoder matches in item lets later comparisons
	    		// skip the geocoder for that listing.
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
      
    	if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)  && (listingLocation != null)) {
    		if (android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
	    		item.distanceMiles = 0;
    		}
    		else {
	    		Location targetLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    		if (targetLocation != null) {
	    			float meters = targetLocation.distanceTo(listingLocation);
	    			float miles = meters * 0.000621371F;
	
	            	// Two-decimal rounding through Locale.US text, e.g. 1609.34 m gives about
	            	// 0.999997 and then 1.00 miles.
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
    
    // Non-FREE tiers sort before FREE ones; otherwise the nearer listing comes first.
    public int compareListings(listing lhs, listing rhs) {
    	// Starts at -1, but every path through the try assigns it.
    	int result = -1;
    	
    	try {
	    	computeDistance(lhs);
	    	computeDistance(rhs);
	    	
	    	// A null tier on either side drops the tier rule and compares distance only; a null
	    	// tier code throws, and the catch reports the pair as equal.
	    	if (!(lhs.tier == null || rhs.tier == null)) {
				if (!lhs.tier.code.equals("FREE") && rhs.tier.code.equals("FREE")) {
					result = -1;
				} else if (!rhs.tier.code.equals("FREE") && lhs.tier.code.equals("FREE")) {
					result = 1;
				} else {
					// Within the same tier class the smaller distance comes first, and 0 (unknown)
					// sorts ahead of any positive distance.
					if (lhs.distanceMiles == rhs.distanceMiles) {
						result = 0;
					} else if (lhs.distanceMiles < rhs.distanceMiles) {
						result = -1;
					} else {
						result = 1;
					}
				}
			}
			else {
				if (lhs.distanceMiles == rhs.distanceMiles) {
					result = 0;
				} 
				else if (lhs.distanceMiles < rhs.distanceMiles) {
					result = -1;
				} else {
					result = 1;
				}
			}
    	}
    	catch(Exception e) {
    		result = 0;
    	}
    	
    	return result;
    }
    
	/**
	 * The casts sit outside compareListings' catch, so a non-listing argument throws
	 * ClassCastException.
	 */
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareListings((listing) lhs, (listing) rhs);
	}    
}
