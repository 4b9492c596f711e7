/*
 * Builds a business search request in one of two forms and parses the XML reply into listings.
 * buildRequest writes the same criteria into an XML document and into a URL query string. It
 * returns the XML when SearchState.searchEnabled is true and the URL otherwise. parseResponse
 * walks a "results" document, hands each listing or business element to parseListing and collects
 * return-code pairs; getListings and takeHref then read what it stored. The request crosses
 * process boundaries as a Parcelable, so writeToParcel and the Parcel constructor must keep one
 * field order.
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

public class EvvatorBuisnessGovtRequest implements iEvvatorRequest
{
    /**
     * Replaced with a fresh list on every parseResponse call. It stays null on a new request until
     * parseResponse or getListings creates it.
     */
    private List<listing> listings;
    /**
     * Each entry pairs a return code with its count, read from return-code elements by
     * parseResponse.
     */
    private List<NamedCount> returnCodes;

    public String clientTrackingId;
    public String phone;        
    public String businessName;
    public String street;
    public String houseNumber;
    public String city;
    public String state;
    public String zip;
    public String country;
   
    /**
     * When set, it adds Latitude, Longitude and Radius to the URL and a geo-code element to the
     * XML.
     */
    public SearchArea geoCode;
    /**
     * Sent twice: as MaxOrganicCount in the URL and as max-listings in the XML.
     */
    public int maxListings;
    public boolean includeSponsored;
    public int pageSize;
    /**
     * Only the XML form carries this value, as skip-listings; the URL has no skip parameter.
     */
    public int skipListings;  //normal skip
    public boolean showDetails;
    public String referrer;
    public String sortBy;
    
 /**
  * Leaves every field at its default, so geoCode and listings start out null.
  */
 public EvvatorBuisnessGovtRequest()
 {
     
 }
 
 /**
  * Reads fields in exactly the order writeToParcel writes them. A change to either method must be
  * mirrored in the other, or every later field is read from the wrong place. geoCode is created
  * only when one was written, so an unparcelled request keeps a null geoCode.
  */
 public EvvatorBuisnessGovtRequest(Parcel in)
 {
     boolean[] array;
   
     clientTrackingId = in.readString();
     phone = in.readString();
     businessName = in.readString();
     street = in.readString();
     houseNumber = in.readString();
     city = in.readString();
     state = in.readString();
     
     zip = in.readString();
     country = in.readString();
     
     geoCode = SearchArea.readFrom(in);
     
     maxListings = in.readInt();
     // Parcel.readBooleanArray needs a destination of the same length that was written, and
     // writeToParcel writes one-element arrays.
     array = new boolean[1];
     in.readBooleanArray(array);
     includeSponsored = array[0];
     
     array = new boolean[1];
     pageSize = in.readInt();
     skipListings = in.readInt();
     
     in.readBooleanArray(array);
     showDetails = array[0];
     referrer = in.readString();
     sortBy = in.readString();    
 }
 
 
 @Override
 public String buildRequest()
 { 
     XmlSerializer serializer = Xml.newSerializer();   // xml serializer to help us write our request
     StringWriter writer = new StringWriter();
     String urlQuery;
     
         
    try
    {
         // Indentation only changes how the XML text is laid out; the URL form is not affected.
         serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
         serializer.setOutput(writer);
         serializer.startDocument("UTF-8", null);
         serializer.startTag("", "request");
         serializer.attribute("", "xmlns:sol", "http://soleosearch.flexiq.evvator.com");
         serializer.attribute("", "xmlns", "http://soleosearch.flexiq.evvator.com");
        
         // Read from shared SearchState when the request is built, not when it is created.
         String ani = SearchState.lineNumber;
        
         // Every later parameter is appended with "&", so the string handed to serviceUrl already
         // carries the "?" and its first parameter.
         urlQuery = SearchServiceClient.serviceUrl("https://api.evvator.com/businesses?APIKey=YOUR_API_KEY");

         // If SearchState.lineNumber is null, a fixed value is sent, so ANI is always present in
         // the query.
         if (ani != null)
         {
             urlQuery +="&"+"ANI=" + ani;
         }
         else
         {
            urlQuery +="&"+"ANI=" + "5555551234";
         }
         
         int build = 53;
    
         // URLEncoder escapes the colons, so "1.2.53:53:release" becomes "1.2.53%3A53%3Arelease".
         urlQuery += "&"+"ReferenceID=" + java.net.URLEncoder.encode("1.2.53:" + String.valueOf(build) + ":release", "UTF-8");
         
         urlQuery += "&"+"SourceID="+"YOUR_SOURCE_ID";

         
         // When set, the tracking id becomes a request attribute and is also appended as a further
         // SourceID parameter after the fixed one.
         if (clientTrackingId != null)
         {
          serializer.attribute("", "client-tracking-id", clientTrackingId);
          urlQuery += "&"+"SourceID=" + java.net.URLEncoder.encode(clientTrackingId, "UTF-8");
         }    
      if (businessName!= null){ 
             String encodedName = java.net.URLEncoder.encode(businessName,"UTF-8");
             // URLEncoder leaves periods unescaped, and this line then removes them, so "Acme Co."
             // is sent as "Acme+Co".
             urlQuery += "&"+"Name=" + encodedName.replaceAll("\\.",""); 
         }

         // All search criteria are nested in this element until it is closed near the end of the
         // method.
         serializer.startTag("", "business");
         
         if (businessName != null)
         {
          serializer.startTag("", "business-name");
          serializer.text(businessName);
          serializer.endTag("", "business-name");
         }

     
         // street and houseNumber go only into the XML; no URL parameter is built from them.
         if (street != null)
         {
          serializer.startTag("", "street"); 
          serializer.text(street);
          serializer.endTag("", "street");
         }

         if (houseNumber != null)
         {
          serializer.startTag("", "house-number");
          serializer.text(houseNumber);
          serializer.endTag("", "house-number");
         }

    
         if (city != null)
         {
          serializer.startTag("", "city");
          serializer.text(city);
          serializer.endTag("", "city");
         }

    
         if (state != null)
         {
          serializer.startTag("", "state");
          serializer.text(state);
          serializer.endTag("", "state");
         }

    // City has its periods removed in the same way as the name. State is encoded but keeps its
    // periods.
    if(city != null){
        String encodedCity = java.net.URLEncoder.encode(city, "UTF-8");
        urlQuery += "&"+"City=" +  encodedCity.replaceAll("\\.","");
    }
    if(state != null){
          urlQuery += "&"+"State=" + java.net.URLEncoder.encode(state, "UTF-8");
    }

    
         if (geoCode != null)
         {
             
             // Double.toString gives forms like "40.5" or "-73.25". The radius label appears only
             // in the XML, as radius-units.
             urlQuery += "&"+"Latitude="+Double.toString(geoCode.latitude) + "&"+"Longitude="+ Double.toString(geoCode.longitude) + "&"+"Radius="+Integer.toString(geoCode.radius);
             
          serializer.startTag("", "geo-code");
          serializer.attribute("", "latitude", Double.toString(geoCode.latitude));
          serializer.attribute("", "longitude", Double.toString(geoCode.longitude));
          serializer.attribute("", "radius", Integer.toString(geoCode.radius));
          serializer.attribute("", "radius-units", geoCode.label);
          serializer.endTag("", "geo-code");
         }


         urlQuery += "&"+"MaxOrganicCount="+Integer.toString(maxListings);
         // The sponsored count is fixed at 5; includeSponsored is not consulted by either form.
         urlQuery += "&"+"MaxSponsoredCount="+Integer.toString(5);
         
         serializer.startTag("", "max-listings");
         serializer.text(Integer.toString(maxListings));
         serializer.endTag("", "max-listings");

         // Always sent as true; no field controls it.
         serializer.startTag("", "auto-decode");
         serializer.text("true");
         serializer.endTag("", "auto-decode");

         serializer.startTag("", "skip-listings");
         serializer.text(Integer.toString(skipListings));
         serializer.endTag("", "skip-listings");

         if (sortBy != null)
         {
          serializer.startTag("", "sort-by");
          serializer.text(sortBy);
          serializer.endTag("", "sort-by");
         }
        

        
         urlQuery += "&"+"MaxOrganicCount="+Integer.toString(maxListings);
         urlQuery += "&"+"MaxSponsoredCount="+Integer.toString(5);
         
         serializer.endTag("", "business");
         serializer.endTag("", "request");
         serializer.endDocument();
         
         // Both forms are built on every call, and the flag only picks which one is returned.
         if (SearchState.searchEnabled)
         {  // here we return the request xml to the caller
             return writer.toString();
         }
         else
         {
           // here we return the url that allows us to make a request to the Evvator service
           return urlQuery;
         }
    }
    catch (Exception e)
    {
        // Checked failures, including UnsupportedEncodingException from URLEncoder, reach callers
        // as an unchecked RuntimeException.
        throw new RuntimeException(e);
    }
 }
 
 /**
  * Expects the parser on a listing or business start tag, and returns when it reaches the end tag
  * of either, leaving the parser there. For each start tag the next event's text is taken as the
  * value. When that event is a nested start tag, getText returns null and the pair is skipped.
  * Unknown tags are ignored. Malformed numbers throw NumberFormatException, which parseResponse
  * does not catch.
  */
 private listing parseListing(XmlPullParser parser) throws IOException, XmlPullParserException
 {

        String text = "";
        listing item = new listing();
        item.phoneNumbers = new ArrayList<String>();
        
        do
        {
             parser.next();
             if (parser.getEventType() == XmlPullParser.START_TAG)
             {
                  String name = parser.getName();
                  // phones is a wrapper, so the parser steps to its first child and uses that
                  // child's name, such as "phone", as the key.
                  if (name.equals("phones"))
                  {
                    parser.next();
                    name = parser.getName();
                  }
                 
                  parser.next(); 
                  text = parser.getText();
               
                { 
                    if (name != null && text != null)
                    {
              
                     if (name.equals("type")) item.category = text;
                     if (name.equals("last-name")) item.lastName = text;
                     if (name.equals("first-name")) item.firstName = text;
                     if (name.equals("business-name")) item.businessName = text;
                     // Both "business-name" and "name" fill businessName, and whichever comes
                     // later in the listing wins.
                     if (name.equals("name")) item.businessName = text;
                     if (name.equals("address")) item.street = text;
                     if (name.equals("city")) item.city = text;
                     if (name.equals("zip")) item.zip = text; 
                     if (name.equals("state")) item.state = text;
                     if (name.equals("distance")) item.distanceMiles = Float.parseFloat(text);
                     if (name.equals("phone")) item.phoneNumbers.add(text);
                     if (name.equals("latitude")) item.latitude = Float.parseFloat(text);
                     if (name.equals("longitude")) item.longitude = Float.parseFloat(text);
                     // Stored in note until takeHref hands it out and clears it.
                     if (name.equals("href")) item.note = text;
                    }
                }
             }
            
            if (parser.getEventType() == XmlPullParser.END_TAG)
            {
                String name = parser.getName();

                // This is the loop's only exit. Nested elements with other names never end the
                // listing.
                if (name.equals("listing") || name.equals("business"))
                {
                    return item;
                }
            }               
        }
        while (true);
    }
 
 /**
  * If the next event is text, returns it and advances to the following tag. Otherwise it returns
  * "" and leaves the parser on whatever event came next.
  */
 private String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
  {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) 
    {
        result = parser.getText();
        parser.nextTag();
    }
    return result;
  }

 /**
  * Results from earlier calls are dropped because both lists are recreated first. A root other
  * than "results" makes require throw, which is logged, so the lists stay empty. Listings parsed
  * before a parse error are kept.
  */
 @Override
 public void parseResponse(String response)
 {
      XmlPullParser parser = Xml.newPullParser();
      listings = new ArrayList<listing>();
      returnCodes = new ArrayList<NamedCount>();

        try 
        {
             // With namespace processing off, prefixed tag names are compared exactly as written.
             parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
             parser.setInput(new StringReader(response));
             parser.nextTag();
          
             
             parser.require(XmlPullParser.START_TAG, null, "results");
             
             do
             {
                 parser.next();
                 
                 if (parser.getEventType() == XmlPullParser.START_TAG)       
                 {
                     String name = parser.getName();
          
                     
                     if (name != null)
                     {
                       
                 
                
                       if (name.equals("listing"))
                       {
                           listing item = parseListing(parser);
                           listings.add(item);
                       }
                       
                       if (name.equals("business"))
                       {
                           listing item = parseListing(parser);
                           listings.add(item);
                       }
                       
                       
                       
                       
                       if (name.equals("return-code"))
                       {
                        // Steps one event into return-code, reads the code text, steps again and
                        // reads the count. An empty count makes Integer.parseInt throw
                        // NumberFormatException.
                        parser.next();
                        String code = readText(parser);
                        parser.next();
                        int count = Integer.parseInt(readText(parser));
                        NamedCount nc = new NamedCount (code, count);
                        returnCodes.add(nc);
                       }
                     }
                  }
                  
                 // End of document is the loop's only normal exit.
                 if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                 {
                     break;
                 }
             }
             while (true);
            
         }
        catch(XmlPullParserException ex)
        {
            Log.v("XML", ex.getMessage());
        }
        catch (IOException ex)
        {
            Log.v("XML", ex.getMessage());
        }
         
 }
 
  
 @Override
 public String getMessage() 
 {
     return null;
 }

 @Override
 public List<listing> getListings()
 {
     // Created lazily so callers never receive null, even before any response is parsed.
     if (listings == null) listings = new ArrayList<listing>();
     return listings;
 }
 
 /**
  * A business search sends no callback.
  */
 @Override
 public String buildCallbackXml()
 {
     return null;
 }

 @Override
 public String takeHref(){
     // Hands out the href of the listing at SearchState.callIndex and clears it, so a second call
     // for the same index returns null. An index outside the list throws
     // IndexOutOfBoundsException.
     String res = getListings().get(SearchState.callIndex).note;
     getListings().get(SearchState.callIndex).note = null;
     return res;
 }

 
 
 @Override
 public int describeContents() {
     // Zero means the parcel holds no file descriptors.
     return 0;
 }

 
 /**
  * Must write in the same order the Parcel constructor reads. A flag tells whether geoCode follows.
  * Parsed listings and return codes are not written, so the copy carries none of them.
  */
 @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(clientTrackingId);
        out.writeString(phone);
        out.writeString(businessName);
        out.writeString(street);
        out.writeString(houseNumber);
        out.writeString(city);
        out.writeString(state);
        
        out.writeString(zip);
        out.writeString(this.country);

        SearchArea.writeTo(out, geoCode);
        
        out.writeInt(maxListings);
        // Wrapped in a one-element array to match the array read by the Parcel constructor.
        out.writeBooleanArray(new boolean[] {includeSponsored});
        
        out.writeInt(pageSize);
        out.writeInt(skipListings);
        out.writeBooleanArray(new boolean[] {showDetails});
        out.writeString(referrer);
        out.writeString(sortBy);
        }

 /**
  * Android looks up this public static field to recreate requests; both paths delegate to the
  * Parcel constructor and a plain array.
  */
 public static final Parcelable.Creator<EvvatorBuisnessGovtRequest> CREATOR = new Parcelable.Creator<EvvatorBuisnessGovtRequest>()
 {
     @Override
     public EvvatorBuisnessGovtRequest createFromParcel(Parcel in)
     {
         return readRequest(in);
     }
     
     public EvvatorBuisnessGovtRequest readRequest(Parcel in)
     {
        return new EvvatorBuisnessGovtRequest(in);
     }

     @Override
     public EvvatorBuisnessGovtRequest[] newArray(int size)
     {
         return newRequestArray(size);
     }
     
     public EvvatorBuisnessGovtRequest[] newRequestArray(int size)
     {
         return new EvvatorBuisnessGovtRequest[size];
     }
      
 };
}
