/*
 * Process-wide static state shared by the search, call and location code. It holds the current
 * query, the two looked-up phone numbers and when they arrived, the layout to restore, the last
 * response code and the progress of the location check. Other classes such as CallHelper and
 * DatabaseHelper read and write these fields directly, with no synchronization. It also builds a
 * map from state and province names to codes once, when the class loads.
 */
package com.evvator.numbersearch;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SearchState {
	/**
	 * This is a boxed Boolean. When it is false, doCallBusiness makes RequestScheduler dispatch
	 * before choosing a number.
	 */
	public static Boolean searchEnabled = true;
    public static String lastQuery;
    /** The device's own number (line 1), sent as the ANI; null while unknown. */
    public static String lineNumber = null;
    /**
     * -1 means no call is pending. doCallBusiness sets it from the chosen index, turning negatives
     * into 0, and puts -1 back after opening the dialer.
     */
    public static int callIndex = -1;
    /**
     * doCallBusiness dials secondaryPhone while the reply is within phoneTimeoutSeconds and
     * primaryPhone after that. It copies both into listings and clears both after dialing.
     * makeFavorite uses them when a listing has none.
     */
    public static String primaryPhone = null, secondaryPhone = null;
    /**
     * When the last reply arrived; doCallBusiness subtracts it from the current time. Before any
     * search it lies far in the past, so no looked-up number counts as fresh.
     */
    public static Date phoneStartTime = new Date(0);
    /**
     * 270 s is four and a half minutes. A gap up to this counts as fresh in the first pick, and
     * the wait loop stops once the gap reaches it.
     */
    public static long phoneTimeoutSeconds = 270;
    /**
     * contentLayoutId stays -1 until a layout is recorded. doCallBusiness sets it to activity_main
     * after dialing and shows it again on failure. responseCode is the HTTP status of the last
     * query (999 when it failed without one). locationCheckStage records how far
     * checkLocationSettings got in querying the providers.
     */
    public static int contentLayoutId = -1, responseCode = 0, locationCheckStage = -1, locationCheckStarted = 0;
    public static int networkProviderChecked = 2;
    public static int gpsProviderChecked = 2;

    /**
     * Keys are display names and values are two-letter codes. As a HashMap, its iteration order is
     * not alphabetical.
     */
    public final static Map<String, String> stateAbbreviations = new HashMap<String, String>();

    static {
        // The language is read once, when the class is first used, so a later locale change leaves
        // the map as built. The Spanish set has 67 entries: some keys are translated, and
        // Newfoundland, Northwest Territories, Nova Scotia and Nunavut are absent.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            stateAbbreviations.put("Alabama", "AL");
            stateAbbreviations.put("Alaska", "AK");
            stateAbbreviations.put("Alberta", "AB");
            stateAbbreviations.put("American Samoa", "AS");
            stateAbbreviations.put("Arizona", "AZ");
            stateAbbreviations.put("Arkansas", "AR");
            stateAbbreviations.put("Armed Forces (AE)", "AE");
            stateAbbreviations.put("Armed Forces Americas", "AA");
            stateAbbreviations.put("Armed Forces Pacific", "AP");
            stateAbbreviations.put("British Columbia", "BC");
            stateAbbreviations.put("California", "CA");
            stateAbbreviations.put("Colorado", "CO");
            stateAbbreviations.put("Connecticut", "CT");
            stateAbbreviations.put("Delaware", "DE");
            stateAbbreviations.put("District Of Columbia", "DC");
            stateAbbreviations.put("Florida", "FL");
            stateAbbreviations.put("Georgia", "GA");
            stateAbbreviations.put("Guam", "GU");
            stateAbbreviations.put("Hawaii", "HI");
            stateAbbreviations.put("Idaho", "ID");
            stateAbbreviations.put("Illinois", "IL");
            stateAbbreviations.put("Indiana", "IN");
            stateAbbreviations.put("Iowa", "IA");
            stateAbbreviations.put("Kansas", "KS");
            stateAbbreviations.put("Kentucky", "KY");
            stateAbbreviations.put("Louisiana", "LA");
            stateAbbreviations.put("Maine", "ME");
            stateAbbreviations.put("Manitoba", "MB");
            stateAbbreviations.put("Maryland", "MD");
            stateAbbreviations.put("Massachusetts", "MA");
            stateAbbreviations.put("Michigan", "MI");
            stateAbbreviations.put("Minnesota", "MN");
            // Lookups must use the same localized names: in this branch 'Misisipi' maps to MS,
            // while 'Mississippi' finds nothing.
            stateAbbreviations.put("Misisipi", "MS");
            stateAbbreviations.put("Misuri", "MO");
            stateAbbreviations.put("Montana", "MT");
            stateAbbreviations.put("Nebraska", "NE");
            stateAbbreviations.put("Nevada", "NV");
            stateAbbreviations.put("New Brunswick", "NB");
            stateAbbreviations.put("Nueva Hampshire", "NH");
            stateAbbreviations.put("Nueva Jersey", "NJ");
            stateAbbreviations.put("Nuevo México", "NM");
            stateAbbreviations.put("Nueva York", "NY");
            stateAbbreviations.put("Carolina del Norte", "NC");
            stateAbbreviations.put("Dakota del Norte", "ND");

            stateAbbreviations.put("Ohio", "OH");
            stateAbbreviations.put("Oklahoma", "OK");
            stateAbbreviations.put("Ontario", "ON");
            stateAbbreviations.put("Oregon", "OR");
            stateAbbreviations.put("Pensilvania", "PA");
            stateAbbreviations.put("Prince Edward Island", "PE");
            stateAbbreviations.put("Puerto Rico", "PR");
            stateAbbreviations.put("Quebec", "PQ");
            stateAbbreviations.put("Rhode Island", "RI");
            stateAbbreviations.put("Saskatchewan", "SK");
            stateAbbreviations.put("Carolina del Sur", "SC");
            stateAbbreviations.put("Dakota del Sur", "SD");
            stateAbbreviations.put("Tennessee", "TN");
            stateAbbreviations.put("Texas", "TX");
            stateAbbreviations.put("Utah", "UT");
            stateAbbreviations.put("Vermont", "VT");
            stateAbbreviations.put("Virgin Islands", "VI");
            stateAbbreviations.put("Virginia", "VA");
            stateAbbreviations.put("Washington", "WA");
            stateAbbreviations.put("West Virginia", "WV");
            stateAbbreviations.put("Wisconsin", "WI");
            stateAbbreviations.put("Wyoming", "WY");
            stateAbbreviations.put("Yukon Territory", "YT");
        } else {
            // The English set has 71 entries, including the four provinces and territories missing
            // from the Spanish branch.
            stateAbbreviations.put("Alabama", "AL");
            stateAbbreviations.put("Alaska", "AK");
            stateAbbreviations.put("Alberta", "AB");
            stateAbbreviations.put("American Samoa", "AS");
            stateAbbreviations.put("Arizona", "AZ");
            stateAbbreviations.put("Arkansas", "AR");
            stateAbbreviations.put("Armed Forces (AE)", "AE");
            stateAbbreviations.put("Armed Forces Americas", "AA");
            stateAbbreviations.put("Armed Forces Pacific", "AP");
            stateAbbreviations.put("British Columbia", "BC");
            stateAbbreviations.put("California", "CA");
            stateAbbreviations.put("Colorado", "CO");
            stateAbbreviations.put("Connecticut", "CT");
            stateAbbreviations.put("Delaware", "DE");
            stateAbbreviations.put("District Of Columbia", "DC");
            stateAbbreviations.put("Florida", "FL");
            stateAbbreviations.put("Georgia", "GA");
            stateAbbreviations.put("Guam", "GU");
            stateAbbreviations.put("Hawaii", "HI");
            stateAbbreviations.put("Idaho", "ID");
            stateAbbreviations.put("Illinois", "IL");
            stateAbbreviations.put("Indiana", "IN");
            stateAbbreviations.put("Iowa", "IA");
            stateAbbreviations.put("Kansas", "KS");
            stateAbbreviations.put("Kentucky", "KY");
            stateAbbreviations.put("Louisiana", "LA");
            stateAbbreviations.put("Maine", "ME");
            stateAbbreviations.put("Manitoba", "MB");
            stateAbbreviations.put("Maryland", "MD");
            stateAbbreviations.put("Massachusetts", "MA");
            stateAbbreviations.put("Michigan", "MI");
            stateAbbreviations.put("Minnesota", "MN");
            stateAbbreviations.put("Mississippi", "MS");
            stateAbbreviations.put("Missouri", "MO");
            stateAbbreviations.put("Montana", "MT");
            stateAbbreviations.put("Nebraska", "NE");
            stateAbbreviations.put("Nevada", "NV");
            stateAbbreviations.put("New Brunswick", "NB");
            stateAbbreviations.put("New Hampshire", "NH");
            stateAbbreviations.put("New Jersey", "NJ");
            stateAbbreviations.put("New Mexico", "NM");
            stateAbbreviations.put("New York", "NY");
            stateAbbreviations.put("Newfoundland", "NF");
            stateAbbreviations.put("North Carolina", "NC");
            stateAbbreviations.put("North Dakota", "ND");
            stateAbbreviations.put("Northwest Territories", "NT");
            stateAbbreviations.put("Nova Scotia", "NS");
            stateAbbreviations.put("Nunavut", "NU");
            stateAbbreviations.put("Ohio", "OH");
            stateAbbreviations.put("Oklahoma", "OK");
            stateAbbreviations.put("Ontario", "ON");
            stateAbbreviations.put("Oregon", "OR");
            stateAbbreviations.put("Pennsylvania", "PA");
            stateAbbreviations.put("Prince Edward Island", "PE");
            stateAbbreviations.put("Puerto Rico", "PR");
            stateAbbreviations.put("Quebec", "PQ");
            stateAbbreviations.put("Rhode Island", "RI");
            stateAbbreviations.put("Saskatchewan", "SK");
            stateAbbreviations.put("South Carolina", "SC");
            stateAbbreviations.put("South Dakota", "SD");
            stateAbbreviations.put("Tennessee", "TN");
            stateAbbreviations.put("Texas", "TX");
            stateAbbreviations.put("Utah", "UT");
            stateAbbreviations.put("Vermont", "VT");
            stateAbbreviations.put("Virgin Islands", "VI");
            stateAbbreviations.put("Virginia", "VA");
            stateAbbreviations.put("Washington", "WA");
            stateAbbreviations.put("West Virginia", "WV");
            stateAbbreviations.put("Wisconsin", "WI");
            stateAbbreviations.put("Wyoming", "WY");
            stateAbbreviations.put("Yukon Territory", "YT");
        }
    }
}
