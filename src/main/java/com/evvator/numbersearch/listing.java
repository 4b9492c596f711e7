/*
 * Holds one search result, a person or business with an address, coordinates, phone numbers and UI
 * flags, and carries it between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor must write and read the same fields in the same order. distanceMiles, rank,
 * tier and the three flags are not parceled and come back at their defaults, while displayName is
 * rebuilt. Equality uses displayName, street and zip, so listings are matched by what is shown
 * rather than by id.
 */
package com.evvator.numbersearch;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class listing implements Parcelable {
	public String firstName;
	public String lastName;
	public String displayName;
	/**
	 * Filled by the adapter and comparator; 0 means no distance is known.
	 */
	public float distanceMiles;
	public String street;
	public String city;
	public String state;
	public String zip;
	public String businessName;
	public String category;
	/**
	 * Null after the no-argument constructor; the Parcel constructor always creates a list.
	 */
	public List<String> phoneNumbers;
	public int rank;
	/**
	 * A value of exactly 0 here makes the distance code treat the position as missing and geocode
	 * the street.
	 */
	public float latitude;
	public float longitude;
	public boolean isSelected = false;
	public boolean isSaved = false;
	public boolean isHidden = false;
	public ListingTier tier;
	public String middleName;
	public String suffix;
	public String note;
	public int id;
	/**
	 * Leaves displayName null, so toString derives a name itself.
	 */
	public listing() {
		isSelected = false;
		isSaved = false;
		isHidden = false;
	}
	
	/**
	 * The last name comes before the first name.
	 */
	public listing(int id, String category, String middleName, String suffix, String lastName, String firstName, String businessName, String street, String zip, List<String> phoneNumbers, String city, String state, float latitude, float longitude, String note) {
		this.id = id;
		this.category = category;
		this.middleName = middleName;
		this.suffix = suffix;
		this.lastName = lastName;
		this.firstName = firstName;
		this.businessName = businessName;
		this.street = street;
		this.zip = zip;
		this.phoneNumbers = phoneNumbers;
		this.city = city;
		this.state = state;
		this.latitude = latitude;
		this.longitude = longitude;
		this.note = note;
		
		this.isSelected = false;
		this.isSaved = false;
		this.isHidden = false;
		// Must run after the name fields are set, since it reads them.
		updateDisplayName();
	}	
	
	public void updateDisplayName() {
		// A business name wins; otherwise first and last are joined with a space, and a null part
		// appears as the text null, e.g. Ana with no last name gives Ana null.
		if (this.businessName == null) {
			this.displayName = this.firstName + " " + this.lastName;		
		}
		else {
			this.displayName = this.businessName;
		}
	}
	
	private listing(Parcel in) { 
		// Created before readList, which appends into it.
		phoneNumbers = new ArrayList<String>();
		this.id = in.readInt();
		this.category = in.readString();
		this.middleName = in.readString();
		this.suffix = in.readString();
		this.lastName = in.readString();
		this.firstName = in.readString();
		this.businessName = in.readString();
		this.street = in.readString();
		this.zip = in.readString();
		// This read order must match writeToParcel exactly; a change to one needs the same change
		// to the other.
		in.readList(phoneNumbers, String.class.getClassLoader());
		this.city = in.readString();
		this.state = in.readString();
		this.latitude = in.readFloat();
		this.longitude = in.readFloat();
		this.note = in.readString();
		updateDisplayName();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Display name, street and zip are compared by their text. A null or non-listing argument
	 * gives false.
	 */
	@Override
	public boolean equals(Object object) {
		boolean identity = false;
		
		try {
			// A null object casts fine but fails on other.displayName below; a non-listing fails
			// the cast; both cases reach the catch.
			listing other = (listing)object;
			
			identity = true;
		
			// TextUtils.equals treats two nulls as equal, so two listings with null street and zip
			// match on displayName alone.
			identity &= (TextUtils.equals(this.displayName, other.displayName)
					&& TextUtils.equals(this.street, other.street)
					&& TextUtils.equals(this.zip, other.zip));
		}
		catch(Exception e) {
			identity = false;
		}
		
		return identity;
	}

	@Override
	public String toString() {
		String objectString = this.displayName;
		// Applies the same rule as updateDisplayName when displayName was never built.
		if (objectString == null) {
			if (this.businessName == null) {
				objectString = this.firstName + " " + this.lastName;
			}
			else {
				objectString = this.businessName;
			}
		}
		
		return objectString;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.category);
		dest.writeString(this.middleName);
		dest.writeString(this.suffix);
		dest.writeString(this.lastName);
		dest.writeString(this.firstName);
		dest.writeString(this.businessName);
		dest.writeString(this.street);
		dest.writeString(this.zip);
		dest.writeList(this.phoneNumbers);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeFloat(this.latitude);
		dest.writeFloat(this.longitude);
		dest.writeString(this.note);
	}
    
    /**
     * Creator that Android uses to rebuild listings, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<listing> CREATOR = new Parcelable.Creator<listing>() {
    	public listing createFromParcel(Parcel in) {
    		return new listing(in);
    	}

    	public listing[] newArray(int size) {
    		return new listing[size];
    	}
    };		
}
