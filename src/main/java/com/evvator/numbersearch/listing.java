package com.evvator.numbersearch;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable search result. distanceMiles, rank, tier, the flags and displayName are not parceled.
 */
public class listing implements Parcelable {
	public String firstName;
	public String lastName;
	public String displayName;
	public float distanceMiles;
	public String street;
	public String city;
	public String state;
	public String zip;
	public String businessName;
	public String category;
	public List<String> phoneNumbers;
	public int rank;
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
	public listing() {
		isSelected = false;
		isSaved = false;
		isHidden = false;
	}
	
	/**
	 * givenName is stored in lastName and surName in firstName, so callers must pass them
	 * accordingly.
	 */
	public listing(int id, String category, String middle, String sfx, String givenName, String surName, String bizName, String streetName, String zip_shell, List<String> phones, String zCity, String zState, float lat, float lng, String editNote) {
		this.id = id;
		this.category = category;
		this.middleName = middle;
		this.suffix = sfx;
		this.lastName = givenName;
		this.firstName = surName;
		this.businessName = bizName;
		this.street = streetName;
		this.zip = zip_shell;
		this.phoneNumbers = phones;
		this.city = zCity;
		this.state = zState;
		this.latitude = lat;
		this.longitude = lng;
		this.note = editNote;
		
		this.isSelected = false;
		this.isSaved = false;
		this.isHidden = false;
		updateDisplayName();
	}	
	
	/**
	 * The business name wins. Otherwise firstName and lastName are joined by a space.
	 */
	public void updateDisplayName() {
		if (this.businessName == null) {
			this.displayName = this.firstName + " " + this.lastName;		
		}
		else {
			this.displayName = this.businessName;
		}
	}
	
	/**
	 * Reads must follow writeToParcel's order exactly. Fields that are not parceled keep their
	 * defaults, so distanceMiles is 0 and tier is null.
	 */
	private listing(Parcel in) { 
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
	public boolean equals(Object meObject) {
		boolean identity = false;
		
		try {
			listing meData = (listing)meObject;
			
			identity = true;
		
			identity &= (TextUtils.equals(this.displayName, meData.displayName)
					&& TextUtils.equals(this.street, meData.street)
					&& TextUtils.equals(this.zip, meData.zip));
		}
		catch(Exception e) {
			identity = false;
		}
		
		return identity;
	}

	@Override
	public String toString() {
		// Falls back to the name fields if displayName was never set.
		String objectString = this.displayName;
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
    
    public static final Parcelable.Creator<listing> CREATOR = new Parcelable.Creator<listing>() {
    	public listing createFromParcel(Parcel in) {
    		return new listing(in);
    	}

    	public listing[] newArray(int size) {
    		return new listing[size];
    	}
    };		
}
