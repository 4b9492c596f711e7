/*
 * Builds a business search request in one of two forms, chosen by SearchState.searchEnabled: an
 * XML pay-per-call document or a REST query URL. It then parses the XML reply into listing objects
 * and return-code counts. After parseResponse has filled the listings, buildCallbackXml reports
 * which listings were selected, saved or hidden, and takeHref hands out the link of the listing at
 * SearchState.callIndex. searchId and clientTrackingId are static, so every instance shares them.
 * writeToParcel and the Parcel constructor must handle the fields in the same order so the object
 * can pass between Android components.
 */
package com.evvator.numbersearch;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EvvatorBuisnessByCategoryRequest implements iEvvatorRequest   {

	private Context context;
	public String businessName;
	public String phoneNumber;
	public String category;
	public String keyword;
	public String street;
	public String city;
	public String state;
	public String zipCode;
	public String countryCode;
	public String sortBy;
	private List<listing> listings;
	/**
	 * Static, so a value set by one instance or restored from any parcel is seen by all instances;
	 * buildCallbackXml sends both, buildRequest only clientTrackingId.
	 */
	public static String  searchId;
	public static String  clientTrackingId;
	/**
	 * resultSize, skipListings and autoDecode appear only in the XML form of the request, never in
	 * the URL.
	 */
	public int resultSize;
	public int skipListings;
	public boolean autoDecode;
	/**
	 * Code and count pairs taken from return-code elements by parseResponse.
	 */
	private List<NamedCount> returnCodes;
	/**
	 * Sent in both forms: as MaxOrganicCount in the URL and as max-listings in the XML.
	 */
	public int maxOrganicCount;
	public SearchArea geoCode;

	/**
	 * Leaves context and both lists null; getListings creates the listing list on demand, but
	 * buildCallbackXml reads the field directly.
	 */
	public EvvatorBuisnessByCategoryRequest()
	{

	}

	public EvvatorBuisnessByCategoryRequest(Context context)
	{
		this.context = context;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so a change to one must be
	 * matched in the other; it also overwrites the two static ids for every instance.
	 */
	public EvvatorBuisnessByCategoryRequest(Parcel in)
	{
		// autoDecode travels as a one-element boolean array, and readBooleanArray needs an array
		// of the same length to fill.
		boolean[] array = new boolean[1];
		EvvatorBuisnessByCategoryRequest.clientTrackingId = in.readString();
		EvvatorBuisnessByCategoryRequest.searchId = in.readString();
		this.city = in.readString();
		this.state = in.readString();
		this.zipCode = in.readString();
		this.countryCode = in.readString();
		this.geoCode = SearchArea.readFrom(in);
		this.maxOrganicCount = in.readInt();
		in.readBooleanArray(array);
		this.autoDecode = array[0];
		this.resultSize = in.readInt();
		this.skipListings = in.readInt();
		this.sortBy = in.readString();
		this.category  = in.readString();
		this.keyword = in.readString();
		this.phoneNumber = in.readString();
		this.businessName = in.readString();
		this.street = in.readString();

		// Fresh lists are filled by readList, so a restored object never has null lists.
		this.returnCodes = new ArrayList<NamedCount>();
		this.listings = new ArrayList<listing>();
		in.readList(this.returnCodes, NamedCount.class.getClassLoader());
		in.readList(this.listings, listing.class.getClassLoader());

	}

	// Reads one listing until its closing "listing" or "business" tag.
	private listing parseListing(XmlPullParser parser)
	{
		listing item = new listing();
		// tier must exist because buildCallbackXml reads tier.label and tier.code on every
		// selected listing.
		item.tier = new ListingTier();
		item.phoneNumbers = new ArrayList<String>();

		try {

			while(true)
			{

				parser.next();
				if(parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					// ppc-details is not advanced past, so its child elements arrive as their own
					// start tags on later passes.
					if(!name.equals("ppc-details"))
					{
						// Moves into the element's content: for city containing Austin, getText
						// gives "Austin"; when the next event is a tag, getText gives null and
						// nothing is stored.
						parser.next();
						String text = parser.getText();
						if(name != null && text != null)
						{
							if(name.equals("type"))
							{ item.category = text;}
							if(name.equals("name"))
							{ item.businessName = text;}
							if(name.equals("address"))
							{ item.street = text;}
							if(name.equals("city"))
							{ item.city = text;}
							if(name.equals("zip"))
							{ item.zip = text;}
							if(name.equals("state"))
							{ item.state = text;}
							// Text that is not a number makes parseFloat throw; the catch below
							// then returns the item as filled so far, without updateDisplayName.
							if(name.equals("distance"))
							{ item.distanceMiles = Float.parseFloat(text);}
							if(name.equals("phone"))
							{ item.phoneNumbers.add(text);}
							if(name.equals("latitude"))
							{ item.latitude = Float.parseFloat(text);}
							if(name.equals("longitude"))
							{ item.longitude = Float.parseFloat(text);}
							// The link is kept in note, which takeHref later hands out.
							if(name.equals("href"))
							{ item.note = text;}
						}



					}
				}
				// The inner next() may have left the parser on an END_TAG, so this check runs in
				// the same pass; either closing name ends the item.
				if(parser.getEventType() == XmlPullParser.END_TAG)
				{
					String endName = parser.getName();
					if(endName.equals("listing"))
					{
						item.updateDisplayName();
						return item;
					}
					if(endName.equals("business"))
					{
						item.updateDisplayName();
						return item;
					}
				}
			}
		}
		catch(Exception ex){}
		// Reached only when an exception broke the loop.
		return item;
	}

	/**
	 * If the next event is text, returns it and moves on to the following tag; otherwise returns
	 * "" and leaves the parser on that event for the caller's next getEventType check.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";

		if ((parser.next() == XmlPullParser.TEXT)){

			result = parser.getText();


			parser.nextTag();
		}
		return result;
	}

	// Returns the XML request when searchEnabled is set, otherwise the REST query URL.
	@Override
	public String buildRequest()
	{

		// Both the XML document and urlQuery are built in one pass; only one of them is returned
		// at the end.
		String resultRequest = "";


		XmlSerializer serializer = Xml.newSerializer();

		StringWriter writer = new StringWriter();
		try
		{
			// Turns on line breaks and indentation in the serialized XML.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", null);

			serializer.startTag("", "request");
			serializer.attribute("","xmlns:sol","http://search.api.example");
			serializer.attribute("","xmlns","http://search.api.example");

			if(EvvatorBuisnessByCategoryRequest.clientTrackingId != null)
			{serializer.attribute("","client-tracking-id",EvvatorBuisnessByCategoryRequest.clientTrackingId);}

			String urlQuery = "";
			String ani = SearchState.lineNumber;

			// The device's line number is used as ANI when present; otherwise the fixed number is
			// sent.
			if(ani != null)
			{
				urlQuery = SearchServiceClient.serviceUrl("https://api.search.example/businesses?APIKey=")+ "YOUR_API_KEY"+"&ANI="+ani;
			}
			else
			{
				urlQuery = SearchServiceClient.serviceUrl("https://api.search.example/businesses?APIKey=")+ "YOUR_API_KEY"+"&ANI="+"5555551234";
			}

            // The colons are percent-encoded, so the parameter becomes "1.2.53%3A53%3Arelease".
            String reference = "1.2.53:" + String.valueOf(53) + ":release";
            urlQuery += "&ReferenceID="+URLEncoder.encode(reference, "UTF-8");

			urlQuery += "&SourceID="+"YOUR_SOURCE_ID";

			serializer.startTag("", "pay-per-call");

            if(businessName != null)
			{

                String encodedName = URLEncoder.encode(businessName, "UTF-8");
                // URLEncoder leaves dots alone, so they are stripped after encoding: "A.B.
                // Plumbing" becomes "A.B.+Plumbing", then "AB+Plumbing". The XML element keeps the
                // original text.
                encodedName = encodedName.replaceAll("\\.", "");

				urlQuery += "&Name="+encodedName;

				serializer.startTag("", "business-name");
				serializer.text(this.businessName);
				serializer.endTag("","business-name");
			}

			// Phone number and street go only into the XML, never into urlQuery.
			if(phoneNumber != null)
			{
				serializer.startTag("", "phone-number");
				serializer.text(this.phoneNumber);
				serializer.endTag("","phone-number");
			}

			if(this.category != null)
			{

				String encodedCategory = URLEncoder.encode(this.category, "UTF-8");

				encodedCategory = encodedCategory.replaceAll("\\.", "");

				urlQuery += "&Category="+encodedCategory;

				serializer.startTag("", "category-name");
				serializer.text(this.category);
				serializer.endTag("","category-name");
			}


			if(this.street != null)
			{
				serializer.startTag("", "street");
				serializer.text(this.street);
				serializer.endTag("","street");
			}
			if(this.city != null)
			{

				String encodedCity = URLEncoder.encode(this.city, "UTF-8");

				// For example "St. Louis" encodes to "St.+Louis" and is sent as "St+Louis".
				encodedCity = encodedCity.replaceAll("\\.", "");

				urlQuery += "&City="+encodedCity;


				serializer.startTag("", "city");
				serializer.text(this.city);
				serializer.endTag("","city");
			}
			if(this.state != null)
			{
				// State is encoded but keeps any dots, unlike name, category and city.
				urlQuery += "&State="+URLEncoder.encode(this.state, "UTF-8");

				serializer.startTag("", "state");
				serializer.text(this.state);
				serializer.endTag("","state");
			}



			// The URL carries latitude, longitude and radius; the XML also adds radius-units from
			// label. A latitude of 30.25 is written as "30.25".
			if(this.geoCode != null)
			{
				urlQuery += "&Latitude="+Double.toString(this.geoCode.latitude)+"&Longitude="+Double.toString(this.geoCode.longitude)+"&Radius="+Integer.toString(this.geoCode.radius);


				serializer.startTag("", "geo-code");
                serializer.attribute("","latitude", Double.toString(this.geoCode.latitude));
                serializer.attribute("","longitude", Double.toString(this.geoCode.longitude));
                serializer.attribute("","radius", Integer.toString(this.geoCode.radius));
                serializer.attribute("","radius-units", this.geoCode.label);
				serializer.endTag("","geo-code");
			}


			urlQuery += "&MaxOrganicCount="+Integer.toString(this.maxOrganicCount);
			// The URL always asks for 3 sponsored listings; the XML carries no sponsored count.
			urlQuery += "&MaxSponsoredCount="+Integer.toString(3);

			serializer.startTag("", "max-listings");
			serializer.text(Integer.toString(this.maxOrganicCount));
			serializer.endTag("","max-listings");


			serializer.startTag("", "result-size");
			serializer.text(Integer.toString(this.resultSize));
			serializer.endTag("","result-size");

			serializer.startTag("", "auto-decode");

			serializer.text(this.autoDecode ? "true" : "false");

			serializer.endTag("","auto-decode");


			serializer.startTag("", "skip-listings");
			serializer.text(Integer.toString(this.skipListings));
			serializer.endTag("","skip-listings");



			// The URL sort is fixed; sortBy is sent only in the XML.
			urlQuery += "&Sort=value_distance";

			if(this.sortBy != null)
			{
				serializer.startTag("", "sort-by");
				serializer.text(this.sortBy);
				serializer.endTag("", "sort-by");
			}


			serializer.endTag("", "pay-per-call");


			serializer.endTag("", "request");

			serializer.endDocument();



			// The same flag decides which root element parseResponse requires, so it must not
			// change between building a request and parsing its reply.
			if(SearchState.searchEnabled)
			{resultRequest = writer.toString();}
			else
			{resultRequest = urlQuery;}


		}
		catch(Exception e)
		{
			// Encoding and serializer errors are rethrown unchecked, so callers get no partial
			// request.
			throw new RuntimeException(e);
		}

		return resultRequest;
	}

	/**
	 * Replaces both lists on every call, so earlier results are dropped. Any exception is logged
	 * and ends parsing, keeping whatever was added before it.
	 */
	@Override
	public void parseResponse(String results)
	{

		XmlPullParser parser = Xml.newPullParser();
		listings = new ArrayList<listing>();
		returnCodes = new ArrayList<NamedCount>();


		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput( new StringReader ( results ) );

			// nextTag skips the prolog and whitespace to the root start tag; require throws on a
			// wrong root name, which the catch below logs, leaving both lists empty.
			parser.nextTag();

			if(SearchState.searchEnabled)
			{parser.require(XmlPullParser.START_TAG, null, "response");}
			else
			{parser.require(XmlPullParser.START_TAG, null, "results");}

			int eventType = -1;
			boolean done = false;
			while(!done)
			{

				parser.next();
				if(parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if(name != null)
					{
						// The sponsored and organic counts are read past; only listings are kept.
						if(name.equals("sponsored"))
						{readText(parser);}
						if(name.equals("organic"))
						{readText(parser);}
						// parseListing consumes events up to the listing's closing tag, so this
						// loop resumes after it.
						if(name.equals("business"))
						{
							listing newListing = parseListing(parser);
							listings.add(newListing);
						}
						// Expects a code followed by a count; a count that is not an integer
						// throws NumberFormatException, caught by the last catch, and parsing
						// stops.
						if(name.equals("return-code"))
						{
							parser.next();
							String code = readText(parser);
							parser.next();
							int count = Integer.parseInt(readText(parser));

							NamedCount newReturn = new NamedCount(code, count);
							returnCodes.add(newReturn);
						}
					}
				}
				// The loop ends only at END_DOCUMENT or on an exception.
				eventType = parser.getEventType();
				if(eventType == XmlPullParser.END_DOCUMENT)
				{
					done = true;
				}
			}

		}
		catch(XmlPullParserException e)
		{
			Log.v("XML", e.getMessage()) ;
		}
		catch ( IOException e ) {
			Log.v("XML", e.getMessage()) ;
		}
		catch ( Exception e ) {
			Log.v("XML", e.getMessage());
		}



	}

	/**
	 * Precondition: listings must be non-null, which holds after parseResponse or the Parcel
	 * constructor. Otherwise size() throws and the error is rethrown as RuntimeException. Worked
	 * order: for A selected, B hidden, selected and saved, and C selected, the output is A
	 * (position 1), C (position 3), then B (position 2).
	 */
	@Override
	public String buildCallbackXml()
	{

		String resultRequest = "";
		listing hiddenListing = null;

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", null);

            serializer.startTag("", "request");
            serializer.attribute("","xmlns:sol","http://search.api.example");
            serializer.attribute("","xmlns","http://search.api.example");


			if(EvvatorBuisnessByCategoryRequest.clientTrackingId != null)
			{serializer.attribute("","client-tracking-id",EvvatorBuisnessByCategoryRequest.clientTrackingId);}
			// searchId is sent only in callbacks, not in the search request.
			if(EvvatorBuisnessByCategoryRequest.searchId != null)
			{serializer.attribute("","search-id",EvvatorBuisnessByCategoryRequest.searchId);}

			serializer.startTag("", "callback");
			{serializer.attribute("","request-type","pay-per-call");}

			// Index of the deferred listing; it stays -1 only when hiddenListing stays null, so
			// x+1 below is always a real position.
			int x  = -1;
			for(int i = 0; i < listings.size(); i++)
			{
				listing co = null;
				// The first hidden, selected and saved listing is written after all others.
				if(hiddenListing == null &&
						listings.get(i).isHidden &&
						listings.get(i).isSelected &&
						listings.get(i).isSaved

						)
				{
					hiddenListing = listings.get(i);
					x = i;
				}
                else if(listings.get(i).isSelected){

                    // Only selected listings reach here, so the presented-name and
                    // presented-number elements are always written; positions are 1-based, from
                    // i+1.
                    co = listings.get(i);
                    serializer.startTag("", "listing");
                    if(co.suffix != null)
                    {serializer.attribute("","id",co.suffix);}

                    if(co.tier.label != null)
                    {serializer.attribute("","tracking-url",co.tier.label);}

                    if(co.isSaved)
                    {
                        // The merchant number comes from the tier that parseListing created.
                        serializer.startTag("", "selected").attribute("","merchant-number",co.tier.code).endTag("", "selected");
                    }
                    if(co.isSelected){

                        serializer.startTag("", "presented-name").attribute("","position", Integer.toString(i+1)).attribute("","used-name-audio", "false").endTag("", "presented-name");
                        serializer.startTag("", "presented-number").attribute("","position", Integer.toString(i+1)).endTag("", "presented-number");
                    }
                    if(co.isHidden)
                    {
                        serializer.startTag("", "attempted-call-completion").endTag("", "attempted-call-completion");
                    }

                    serializer.endTag("", "listing");
                }
			}

			// The deferred listing is written last but keeps its original 1-based position x+1.
			if(hiddenListing != null)
			{
				listing co = hiddenListing;
				serializer.startTag("", "listing");

				if(co.suffix != null)
				{serializer.attribute("","id",co.suffix);}

				if(co.tier.label != null)
				{serializer.attribute("","tracking-url",co.tier.label);}

				if(co.isSaved)
				{
					serializer.startTag("", "selected").attribute("","merchant-number",co.tier.code).endTag("", "selected");
				}
				if(co.isSelected){

					serializer.startTag("", "presented-name").attribute("","position", Integer.toString(x+1)).attribute("","used-name-audio", "false").endTag("", "presented-name");
					serializer.startTag("", "presented-number").attribute("","position", Integer.toString(x+1) ).endTag("", "presented-number");
				}
				if(co.isHidden)
				{
					serializer.startTag("", "attempted-call-completion").endTag("", "attempted-call-completion");
				}

				serializer.endTag("", "listing");
			}


			serializer.endTag("", "callback");

			serializer.endTag("", "request");

			serializer.endDocument();

			resultRequest = writer.toString();

		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}

		return resultRequest;
	}

	@Override
	public List<listing> getListings()
	{
		// Creates the list on demand so callers always get a non-null list, empty before any
		// parse.
		if(this.listings == null)
		{
			listings = new ArrayList<listing>();
		}
		return this.listings;
	}
	@Override
	public String takeHref()
	{
		// SearchState.callIndex must be a valid index into the listings. The note is cleared after
		// reading, so a second call for the same listing returns null.
		String href = this.getListings().get(SearchState.callIndex).note;
		this.getListings().get(SearchState.callIndex).note = null;
		return href;
	}
	@Override
	public String getMessage() {
		// No message is ever produced; always null.
		return null;
	}
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Rebuilds instances through the Parcel constructor, which also resets the shared static ids.
	 */
	public static final Parcelable.Creator<EvvatorBuisnessByCategoryRequest> CREATOR = new Parcelable.Creator<EvvatorBuisnessByCategoryRequest>() {
		public EvvatorBuisnessByCategoryRequest createFromParcel(Parcel in) {
			return new EvvatorBuisnessByCategoryRequest(in);
		}

		public EvvatorBuisnessByCategoryRequest[] newArray(int size) {
			return new EvvatorBuisnessByCategoryRequest[size];
		}
	};
	/**
	 * A flag tells whether geoCode follows.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly. The static ids are written
		// too, so unparcelling sets them for every instance; context is not written, so a restored
		// object has a null context.
		dest.writeString(EvvatorBuisnessByCategoryRequest.clientTrackingId);
		dest.writeString(EvvatorBuisnessByCategoryRequest.searchId);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeString(this.zipCode);
		dest.writeString(this.countryCode);
		SearchArea.writeTo(dest, this.geoCode);
		dest.writeInt(this.maxOrganicCount);
		// Wrapped in a one-element array to match the reader's readBooleanArray.
		dest.writeBooleanArray(new boolean[] {this.autoDecode});
		dest.writeInt(this.resultSize);
		dest.writeInt(this.skipListings);
		dest.writeString(this.sortBy);
		dest.writeString(this.category );
		dest.writeString(this.keyword);
		dest.writeString(this.phoneNumber );
		dest.writeString(this.businessName);
		dest.writeString(this.street);
		// The lists are written last, matching the two readList calls that end the constructor.
		dest.writeList(this.returnCodes);
		dest.writeList(this.listings);
	}

}
