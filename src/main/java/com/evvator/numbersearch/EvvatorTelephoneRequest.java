/*
 * Represents one phone-number lookup. buildRequest writes the public fields as an XML request, and
 * parseResponse reads the server's XML answer into a list of listing objects and a list of
 * NamedCount return codes. The object is Parcelable so it can be passed between activities, but
 * only the request fields go into the parcel; parsed results do not. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.evvator.numbersearch;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EvvatorTelephoneRequest implements iEvvatorRequest{

	public String clientTrackingId;
	public String searchId;
	public String phoneNumber;
	public String formattedPhone;
	public int maxListings;
	public boolean enabled;
	public int resultSize;
	public int skipListings;
	public boolean ascending;
	public String label;
	public String sortBy;
	
	
	private List<listing> listings;
	private List<NamedCount> returnCodes;

	

	public EvvatorTelephoneRequest()
	{
		
	}

	
	public EvvatorTelephoneRequest(Parcel in)
	{
		// A one-element array reused for both booleans. readBooleanArray fills it in place and
		// expects the written length, which writeToParcel keeps at one.
		boolean[] array = {false};
	
		// Reads in exactly the order writeToParcel writes, so any change to one must be mirrored
		// in the other.
		clientTrackingId = in.readString();
		searchId = in.readString();
		phoneNumber = in.readString();
        formattedPhone = in.readString();
		maxListings = in.readInt();
		in.readBooleanArray(array);
		enabled = array[0];
        resultSize = in.readInt();
        skipListings = in.readInt();
		in.readBooleanArray(array);
        ascending = array[0];
		label = in.readString();
		sortBy = in.readString();

	}
	
	
	/**
	 * Called with the parser on a listing start tag, and reads up to the matching end tag. The
	 * event after each start tag is taken as its text. For
	 * <listing><city>Springfield</city></listing> the steps are START city, TEXT Springfield
	 * stored in city, END city, END listing, and then the loop stops. Unknown tags are read and
	 * dropped, and each phone tag adds to phoneNumbers. A non-numeric indent, distance, latitude
	 * or longitude throws NumberFormatException, which parseResponse does not catch.
	 */
	private listing parseListing(XmlPullParser parser) throws IOException, XmlPullParserException {
		listing listingValue = new listing(); 
		listingValue.phoneNumbers = new ArrayList<String>();
		
		  do {
		      parser.next();
		      if      (parser.getEventType() == XmlPullParser.START_TAG){
			      String name = parser.getName();
			      
			      // for <phones>, step into the nested <phone> element
			      if (name.equals("phones")) {
			    	  parser.next();
			    	  name = parser.getName();
			      }
			      
			      parser.next();
			      String value = parser.getText();
			      if ((name != null) && (value != null)) {
			    	  if (name.equals("indent")) listingValue.id = Integer.parseInt(value);
			    	  if (name.equals("listing-type")) listingValue.category = value;
			    	  if (name.equals("publish-type")) listingValue.middleName = value;
			    	  if (name.equals("last-name")) listingValue.lastName = value;
			    	  if (name.equals("first-name")) listingValue.firstName = value;
			    	  if (name.equals("business-name")) listingValue.businessName = value;
			    	  if (name.equals("address")) listingValue.street = value;
			    	  if (name.equals("city")) listingValue.city = value;
			    	  if (name.equals("zip")) listingValue.zip = value;
			    	  if (name.equals("state")) listingValue.state = value;
			    	  if (name.equals("distance")) listingValue.distanceMiles = Float.parseFloat(value);
			    	  if (name.equals("phone")) listingValue.phoneNumbers.add(value);
			    	  if (name.equals("latitude")) listingValue.latitude = Float.parseFloat(value);
			    	  if (name.equals("longitude")) listingValue.longitude = Float.parseFloat(value);


			      }
		      }
		  } while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("listing"));
		  return listingValue;
	}
	
	/**
	 * Returns the text of the element whose start tag is current and leaves the parser on its end
	 * tag. If the element has no text it returns "", and the parser is left on the event that
	 * followed the start tag.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		  String result = "";
		  if (parser.next() == XmlPullParser.TEXT) {
		    result = parser.getText();
		    parser.nextTag();
		  }
		  return result;
		}

	@Override
	public String buildRequest()
	{
		// Produces a request element that carries the two namespace attributes and wraps an outer
		// phone element. That element holds phone, max-listings, result-size and skip-listings
		// children, plus sort-by when set. The tracking and search ids become attributes only when
		// non-null. Any serializer failure is rethrown as an unchecked exception.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			
			serializer.startTag("", "request");
			
			serializer.attribute("", "xmlns:sol","http://soleosearch.flexiq.evvator.com");
			serializer.attribute("", "xmlns","http://soleosearch.flexiq.evvator.com");
			
			if (clientTrackingId != null) {
				serializer.attribute("", "client-tracking-id",clientTrackingId);
			}
			
			if (searchId != null) {
				serializer.attribute("", "search-id",searchId);
			}
			
			serializer.startTag("", "phone");

			serializer.startTag("", "phone");
			serializer.text(phoneNumber);
			serializer.endTag("", "phone");
			
			serializer.startTag("", "max-listings");
			serializer.text(Integer.toString(maxListings));
			serializer.endTag("", "max-listings");
			
			serializer.startTag("", "result-size");
			serializer.text(Integer.toString(resultSize));
			serializer.endTag("", "result-size");
			
			serializer.startTag("", "skip-listings");
			serializer.text(Integer.toString(skipListings));
			serializer.endTag("", "skip-listings");

			if (sortBy != null) {
				serializer.startTag("", "sort-by");
				serializer.text(sortBy);
				serializer.endTag("", "sort-by");
	        }

			serializer.endTag("", "phone");
			
			serializer.endTag("", "request");
			
			serializer.endDocument();

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void parseResponse(String evvatorResponse)
	{
		XmlPullParser parser = Xml.newPullParser();

		// Both lists are replaced on every call, so results from an earlier response never mix in.
		// After a parse error they keep whatever was read before it.
		listings = new ArrayList<listing>();
		returnCodes = new ArrayList<NamedCount>();

		try {
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(new StringReader(evvatorResponse));
		    parser.nextTag();

		    // The document must start with a response element; otherwise require throws and
		    // nothing is parsed.
		    parser.require(XmlPullParser.START_TAG, null, "response");
		    
		    while (true) {
		      parser.next();
		      if ((parser.getEventType() == XmlPullParser.START_TAG)) {
			      String name = parser.getName();
			      listing listingItem = null;

			      if (name != null) {
			    	  
				      // The listing counts are read past; only listings and return codes are kept.
				      if (name.equals("available-listings")) {
				    	  readText(parser);
				      }
				      if (name.equals("number-of-listings")) {
				    	  readText(parser);
				      }

				      if (name.equals("listing")) {
				    	  listingItem = parseListing(parser);
				    	  listings.add(listingItem);
				      }
				      
				      // Expects the return-code start tag to be followed directly by two child
				      // elements: the first holds the code and the second an integer count. Each
				      // parser.next() steps onto a child, and readText takes its text.
				      if (name.equals("return-code")) {
				    	  parser.next();
				    	  String code = readText(parser);
				    	  parser.next();
				    	  int count = Integer.parseInt(readText(parser));
				    	  
					      NamedCount countItem = new NamedCount(code, count);
					      returnCodes.add(countItem);
				      }
			      }
	
			    }
		      
		      // Checked after every event, not only start tags, so the loop ends exactly at the
		      // end of input.
		      if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
		        break;
		      }
		    }

		  } catch (XmlPullParserException e) {
		    Log.v("XML",e.getMessage());
		  } catch (IOException e) {
		    Log.v("XML",e.getMessage());
		  }
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeString(clientTrackingId);
		out.writeString(searchId);
		out.writeString(phoneNumber);
        out.writeString(formattedPhone);
		out.writeInt(maxListings);
		// Each boolean goes in as a one-element array, matching the reads in the parcel
		// constructor.
		out.writeBooleanArray(new boolean[]{enabled});
        out.writeInt(resultSize);
        out.writeInt(skipListings);
		out.writeBooleanArray(new boolean[]{ascending});
		out.writeString(label);
		out.writeString(sortBy);
	}
	
	/**
	 * Lets the platform rebuild a request from a parcel through the parcel constructor.
	 */
	public static final Parcelable.Creator<EvvatorTelephoneRequest> CREATOR = new android.os.Parcelable.Creator() 
	{
		@Override
	    public EvvatorTelephoneRequest createFromParcel(Parcel in) 
		{
			return new EvvatorTelephoneRequest(in);
	    }
		@Override
	    public EvvatorTelephoneRequest[] newArray(int size) 
		{
			return new EvvatorTelephoneRequest[size];
	    }

	};

	@Override
	public List<listing> getListings() {
		// Never returns null. Before parseResponse runs, it creates an empty list and keeps it
		// until parseResponse replaces it.
		if (listings == null) {
    		listings = new ArrayList<listing>();
    	};
    	return listings;
	}

	@Override
	public String getMessage() {
		return null;
	}

	/**
	 * A phone lookup sends no callback.
	 */
	@Override
	public String buildCallbackXml() {
		return null;
	}

	@Override
	public String takeHref() {
		return "";
	}

	public String getDescription() {
		return "";
	}
}
