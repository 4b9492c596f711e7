/*
 * Turns each kind of search request, or a stored recents row, into one flat record that can travel
 * between components as a Parcelable. The request constructors set type and their kind's fields
 * first and then call setPlace, which depends on both to compose searchText; toString returns that
 * text, so list adapters show it. Fields are written to and read from a Parcel in one fixed order.
 */
package com.evvator.numbersearch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved search: what SearchResults runs again and what the recents list shows. type is one of
 * "people", "business", "category" or "phone".
 */
public class search implements Parcelable {
	public int id;
	public String type;
	public String searchText;
	public String firstName;
	public String lastName;
	public String businessName;
	public String category;
	public String categoryLabel;
	public String phoneNumber;
	public String formattedPhone;
	public String city;
	public String state;
	public float latitude;
	public float longitude;

	public search(EvvatorResidentialRequest request) {
		this.type = "people";
		this.firstName = request.firstName;
		this.lastName = request.lastName;
		setPlace(request.city, request.state, request.geoCode);
	}

	public search(EvvatorBuisnessGovtRequest request) {
		this.type = "business";
		this.businessName = request.businessName;
		setPlace(request.city, request.state, request.geoCode);
	}

	public search(EvvatorBuisnessByCategoryRequest request) {
		this.type = "category";
		this.category = request.category;
		this.categoryLabel = request.keyword;
		setPlace(request.city, request.state, request.geoCode);
	}

	public search(EvvatorTelephoneRequest request) {
		this.type = "phone";
		this.phoneNumber = request.phoneNumber;
		this.formattedPhone = request.formattedPhone;
		// Phone searches have no place: city, state and coordinates stay unset and the recents
		// text is just the formatted number.
		this.searchText = this.formattedPhone;
	}

	/**
	 * Rebuilds a search from a recents row. The row keeps no type, so it follows from the one
	 * value each kind of search fills: a phone, a category, a business name, otherwise a name.
	 */
	public search(String searchText, String firstName, String lastName, String businessName, String category, String categoryLabel, String phoneNumber, String formattedPhone, String city, String state, float latitude, float longitude) {
		this.searchText = searchText;
		this.firstName = firstName;
		this.lastName = lastName;
		this.businessName = businessName;
		this.category = category;
		this.categoryLabel = categoryLabel;
		this.phoneNumber = phoneNumber;
		this.formattedPhone = formattedPhone;
		this.city = city;
		this.state = state;
		this.latitude = latitude;
		this.longitude = longitude;

		// Checked in this order, so a row with both a category and a business name counts as a
		// category search.
		if (phoneNumber != null) {
			this.type = "phone";
		} else if (category != null) {
			this.type = "category";
		} else if (businessName != null) {
			this.type = "business";
		} else {
			this.type = "people";
		}
	}

	/**
	 * Takes the coordinates when the request has a geo-code, otherwise city and state, and writes
	 * the recents line, e.g. "Jane Doe, Springfield IL".
	 */
	private void setPlace(String city, String state, SearchArea geoCode) {
		String what;
		// type must already be set here, which is why each constructor assigns it before calling
		// setPlace.
		if (this.type.equals("people")) {
			// Example: firstName null, lastName "Doe", city "Springfield", state "IL" gives "
			// Doe", trimmed to "Doe", then "Doe, Springfield IL".
			what = ((this.firstName == null ? "" : this.firstName) + " " + this.lastName).trim();
		} else if (this.type.equals("business")) {
			what = this.businessName;
		} else {
			// Category searches show the request's keyword, stored as categoryLabel, rather than
			// category.
			what = this.categoryLabel;
		}

		// A geo-code wins: city and state then stay null and the text ends with the radius and
		// label instead.
		if (geoCode != null) {
			this.latitude = (float) geoCode.latitude;
			this.longitude = (float) geoCode.longitude;
			this.searchText = what + ", " + geoCode.radius + " " + geoCode.label;
		} else {
			this.city = city;
			this.state = state;
			this.searchText = what + ", " + city + " " + state;
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a field added to one must be added at the
	 * same position in the other, or every later value shifts.
	 */
	private search(Parcel in) {
		this.id = in.readInt();
		this.type = in.readString();
		this.searchText = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.businessName = in.readString();
		this.category = in.readString();
		this.categoryLabel = in.readString();
		this.phoneNumber = in.readString();
		this.formattedPhone = in.readString();
		this.city = in.readString();
		this.state = in.readString();
		this.latitude = in.readFloat();
		this.longitude = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.type);
		dest.writeString(this.searchText);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.businessName);
		dest.writeString(this.category);
		dest.writeString(this.categoryLabel);
		dest.writeString(this.phoneNumber);
		dest.writeString(this.formattedPhone);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeFloat(this.latitude);
		dest.writeFloat(this.longitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return this.searchText;
	}

	/**
	 * Parcelable requires this static field named CREATOR to rebuild searches from a Parcel.
	 */
	public static final Parcelable.Creator<search> CREATOR = new Parcelable.Creator<search>() {
		public search createFromParcel(Parcel in) {
			return new search(in);
		}

		public search[] newArray(int size) {
			return new search[size];
		}
	};
}
