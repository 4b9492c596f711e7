/*
 * Builds a residential name search as an XML document and parses the service's XML response into
 * listings, listing counts and return codes. Paging is held in pageNumber and resultSize:
 * buildRequest raises pageNumber to at least 1 and derives skip-listings through getSkipCount.
 * parseResponse adds to the listing list created by the constructors without clearing it. The
 * Parcelable methods carry both the criteria and the parsed results.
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

public class EvvatorResidentialRequest implements iEvvatorRequest
{
    /**
     * Created in both constructors. parseResponse appends to it, so it grows across repeated
     * parses.
     */
    private List<listing> listings;
    /**
     * Replaced with a new list at the start of each parseResponse call.
     */
    private List<NamedCount> returnCodes;

    public String clientTrackingId;
    public String searchId;
    public String lastName;
    public String firstName;
    public String middleName;
    public String suffix;
    public String city;
    public String state;
    public String zip;
    public String address;
    public SearchArea geoCode;
    public int maxListings;
    public boolean includeSponsored;
    /**
     * The page size: sent as result-size and used as the multiplier for the skip count.
     */
    public int resultSize;
    public boolean showDetails;
    public String referrer;
    public String sortBy;
   
    /**
     * Filled from available-listings and number-of-listings in the response.
     */
    public int availableListings;
    public int numberOfListings;
    /**
     * A one-based page number; buildRequest raises values below 1 to 1.
     */
    public int pageNumber;
    
    
 
 public EvvatorResidentialRequest()
 {
     // Needed because parseResponse adds to listings without creating the list itself.
     listings = new ArrayList<listing>();
 }
 
 public EvvatorResidentialRequest(Parcel in)
 {
     boolean[] array;
   
     clientTrackingId = in.readString();
     searchId = in.readString();
     lastName = in.readString();
     firstName = in.readString();
     middleName = in.readString();
     suffix = in.readString();
     city = in.readString();
     state = in.readString();
     zip = in.readString();
     address = in.readString();
     
     geoCode = SearchArea.readFrom(in);
     
     maxListings = in.readInt();
     array = new boolean[1];
     in.readBooleanArray(array);
     includeSponsored = array[0];
     
     // Each boolean is read into a fresh one-element array, matching the one-element arrays
     // writeToParcel writes.
     array = new boolean[1];
     resultSize = in.readInt();
     in.readBooleanArray(array);
     showDetails = array[0];
     referrer = in.readString();
     sortBy = in.readString();
     
     // readList fills a list that already exists, so both are created before reading. They are
     // read in the order writeToParcel writes them: return codes, then listings.
     returnCodes = new ArrayList<NamedCount>();
     listings = new ArrayList<listing>();
     // The class loaders let Parcel recreate NamedCount and listing elements.
     in.readList(returnCodes, NamedCount.class.getClassLoader());
     in.readList(listings, listing.class.getClassLoader());
    
     availableListings = in.readInt();
     numberOfListings = in.readInt();
     pageNumber = in.readInt();
    
 }
 
 
 
 /**
  * Counts the listings on all earlier pages. For example, pageNumber 3 with resultSize 20 gives (3
  * - 1) * 20 = 40.
  */
 public int getSkipCount()
 {
     return(pageNumber - 1) * resultSize;
 }
 
 
 @Override
 public String buildRequest()
 {
     // A request with no page set asks for page one, so skip-listings below is written as 0.
     if (pageNumber < 1) pageNumber = 1;
     
     XmlSerializer serializer = Xml.newSerializer();
     StringWriter writer = new StringWriter();

    try
    {
         serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
         serializer.setOutput(writer);
         serializer.startDocument("UTF-8", null);
         serializer.startTag("", "request");
         serializer.attribute("", "xmlns:sol", "http://soleosearch.flexiq.evvator.com");
         serializer.attribute("", "xmlns", "http://soleosearch.flexiq.evvator.com");

         // tracking id and search id are optional attributes on the root element.
         if (clientTrackingId != null)
         {
          serializer.attribute("", "client-tracking-id", clientTrackingId);
         }

         if (searchId!= null)
         {    
          serializer.attribute("", "search-id", searchId);
         }

         serializer.startTag("", "residential");
         
         // last-name has no null check, unlike every other criterion here.
         serializer.startTag("", "last-name");
         serializer.text(lastName);
         serializer.endTag("", "last-name");

     
         if (firstName != null)
         {
          serializer.startTag("", "first-name"); 
          serializer.text(firstName);
          serializer.endTag("", "first-name");
         }


         // zip, address, middleName, suffix and includeSponsored are not written to the request.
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

    
         if (geoCode != null)
         {
          serializer.startTag("", "geo-code");
          serializer.attribute("", "latitude", Double.toString(geoCode.latitude));
          serializer.attribute("", "longitude", Double.toString(geoCode.longitude));
          serializer.attribute("", "radius", Integer.toString(geoCode.radius));
          serializer.attribute("", "radius-units", geoCode.label);
          serializer.endTag("", "geo-code");
         }



         serializer.startTag("", "max-listings");
         serializer.text(Integer.toString(maxListings));
         serializer.endTag("", "max-listings");

         serializer.startTag("", "result-size");
         serializer.text(Integer.toString(resultSize));
         serializer.endTag("", "result-size");

         serializer.startTag("", "auto-decode");
         serializer.text("true");
         serializer.endTag("", "auto-decode");

         //add the page number ( skipno * results per page)
         serializer.startTag("", "skip-listings");
         
         // Page 1 skips nothing. Page 2 with resultSize 10 writes 10.
         if (pageNumber > 1)
         {
          serializer.text(Integer.toString(getSkipCount()));
         }
         else
         {
           serializer.text("0");
         } 
         serializer.endTag("", "skip-listings");

         if (sortBy != null)
         {
          serializer.startTag("", "sort-by");
          serializer.text(sortBy);
          serializer.endTag("", "sort-by");
         }
         

         
         
         serializer.endTag("", "residential");
         serializer.endTag("", "request");
         serializer.endDocument();
         // Unlike the business request, this class has no URL form; it always returns the XML.
         return writer.toString();

    }
    catch (Exception e)
    {
        // Checked serializer failures reach callers as an unchecked RuntimeException.
        throw new RuntimeException(e);
    }
 }
 
 /**
  * Works like the business parser but ends only at a listing end tag and maps different tags.
  * indent is parsed with Integer.parseInt into id. publish-type is stored in middleName. No href
  * is kept. Malformed numbers throw NumberFormatException to the caller.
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
                 
                 // Steps into the phones wrapper so that its first child's name becomes the key.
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
                    if (name.equals("indent")) item.id = Integer.parseInt(text);
                    if (name.equals("listing-type")) item.category = text;
                    if (name.equals("publish-type")) item.middleName = text;
                    if (name.equals("last-name")) item.lastName = text;
                    if (name.equals("first-name")) item.firstName = text;
                    if (name.equals("address")) item.street = text;
                    if (name.equals("city")) item.city = text;
                    if (name.equals("zip")) item.zip = text; 
                    if (name.equals("state")) item.state = text;
                    if (name.equals("phone")) item.phoneNumbers.add(text);
                    if (name.equals("latitude")) item.latitude = Float.parseFloat(text);
                    if (name.equals("longitude")) item.longitude = Float.parseFloat(text);
                   }
               }
            }
            
            if (parser.getEventType() == XmlPullParser.END_TAG)
            {
                String name = parser.getName();

                if (name.equals("listing"))
                {
                    return item;
                }
            }               
        }
        while (true);
    }
 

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
 
 @Override
 public void parseResponse(String response)
 {
     
      XmlPullParser parser = Xml.newPullParser();
    
      returnCodes = new ArrayList<NamedCount>();

        try 
        {
             parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
             parser.setInput(new StringReader(response));
             parser.nextTag();
          
             // The root must be "response". Any other root makes require throw, which is logged,
             // and nothing is added.
             parser.require(XmlPullParser.START_TAG, null, "response");
             
             do
             {
                 parser.next();
           
                 if (parser.getEventType() == XmlPullParser.START_TAG)       
                 {
                     String name = parser.getName();
           
                     if (name != null)
                     {
                         

                       if (name.equals("available-listings"))
                       {
                           // readText returns "" when no text follows, and parseInt then throws
                           // NumberFormatException, which is not caught here.
                           String available = readText(parser);
                           
                           availableListings = Integer.parseInt(available);
                           
                       }
                       
                       if (name.equals("number-of-listings"))
                       {
                           String numberof = readText(parser);
                           
                           numberOfListings = Integer.parseInt(numberof);
                       }
                       
                       
                       if (name.equals("listing"))
                       {

                           listing item = parseListing(parser);
                           // Appended to the list left from earlier parses, not to a fresh one.
                           listings.add(item);

                       }

                       if (name.equals("return-code"))
                       {
                        // Same return-code layout as the business parser: step in, read the code,
                        // step, then read the count.
                        parser.next();
                        String code = readText(parser);
                        parser.next();
                        int count = Integer.parseInt(readText(parser));

                        NamedCount nc = new NamedCount (code, count);
                        returnCodes.add(nc);

                       }
                     }
                  }
                  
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
     // Guards against a null list, although both constructors already create one.
     if (listings == null) listings = new ArrayList<listing>();
     return listings;
 }
 
 /**
  * A residential search sends no callback.
  */
 @Override
 public String buildCallbackXml()
 {
     return null;
 }

 @Override
 public String takeHref()
 {
     // Residential listings keep no href, so an empty string is always returned.
     return "";
 }
 
 
 @Override
 public int describeContents() {
     return 0;
 }

 
 /**
  * The order must match the Parcel constructor. Listings and return codes are written here, so a
  * parcelled copy keeps the parsed results.
  */
 @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(clientTrackingId);
        out.writeString(searchId);
        out.writeString(lastName);
        out.writeString(firstName);
        out.writeString(middleName);
        out.writeString(suffix);
        out.writeString(city);
        out.writeString(state);
        out.writeString(this.zip);
        out.writeString(address);
        
        SearchArea.writeTo(out, geoCode);
        
        out.writeInt(maxListings);
        out.writeBooleanArray(new boolean[] {includeSponsored});

       
        out.writeInt(resultSize);
       
        out.writeBooleanArray(new boolean[] {showDetails});
        out.writeString(referrer);
        out.writeString(sortBy);

        // Parsed results travel with the criteria, followed by the two counts and the page number.
        out.writeList(returnCodes);
        out.writeList(listings);

        out.writeInt(availableListings);
        out.writeInt(numberOfListings);
        out.writeInt(pageNumber);

        }

 /**
  * Android recreates requests through this field, which delegates to the Parcel constructor.
  */
 public static final Parcelable.Creator<EvvatorResidentialRequest> CREATOR = new Parcelable.Creator<EvvatorResidentialRequest>()
 {
     @Override
     public EvvatorResidentialRequest createFromParcel(Parcel in)
     {
         return readRequest(in);
     }
     
     public EvvatorResidentialRequest readRequest(Parcel in)
     {
        return new EvvatorResidentialRequest(in);
     }

     @Override
     public EvvatorResidentialRequest[] newArray(int size)
     {
         return newRequestArray(size);
     }
     
     public EvvatorResidentialRequest[] newRequestArray(int size)
     {
         return new EvvatorResidentialRequest[size];
     }
      
 };
}
