/*
 * Talks to the number search service over HttpURLConnection and records the outcomes in
 * SearchState. submitQuery sends a query and lets the request object parse the reply.
 * submitCallback either posts callback XML or, when searching is off, walks a chain of links with
 * fetchUrl, which also pulls the display and completion phone numbers into SearchState. For each
 * request, SearchState.searchEnabled decides whether sendRequest posts an XML body with Basic
 * authentication or treats its second argument as a URL to GET.
 */
package com.evvator.numbersearch;

import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class SearchServiceClient {

    /**
     * Both endpoints pass through serviceUrl as each client is constructed, so a later change to
     * the system property affects only new clients.
     */
    final String queryUrl = serviceUrl("https://mobapi.service.example/xapi/query");
    final String callbackUrl = serviceUrl("https://mobapi.service.example/xapi/callback");
    final String username = "YOUR_USERNAME";
    final String password = "YOUR_PASSWORD";

	/**
	 * The system property numbersearch.service (e.g. "http://127.0.0.1:8080"), when set, replaces
	 * the scheme and host of a service URL; the path and query stay.
	 */
	public static String serviceUrl(String url) {
		String service = System.getProperty("numbersearch.service");
		if (service == null) {
			return url;
		}
		return service + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	public static String fetchUrl(String serviceUrl) throws IOException {
		// A null or empty address ends a link chain with null.
		if (serviceUrl == null || serviceUrl.isEmpty()) {
			return null;
		}
		
		URL url = new URL(serviceUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		// Setup failures are swallowed here, leaving getResponseCode below to connect and report
		// the problem.
		try {
			urlConnection.setReadTimeout(10000 /* milliseconds */);
	        urlConnection.setConnectTimeout(15000 /* milliseconds */);
	        urlConnection.setRequestMethod("GET");
	        urlConnection.connect();
		}
		catch(Exception timeoutException) {
			
		}
		StringBuilder serviceResult = new StringBuilder();

		// Only 200 and 201 bodies are read, with lines joined without separators; any other status
		// throws IOException carrying the code and message.
		if (     urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
				|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				serviceResult.append(line);
			}
			reader.close();
		} else {
			throw new IOException("Service returned error: "
					+ urlConnection.getResponseCode()
					+ urlConnection.getResponseMessage());
		}

		// The link starts 7 characters past the first href and ends before the next quote-comma
		// pair, e.g. "href":"/a/b", yields /a/b.
		int linkStartIndex = serviceResult.toString().indexOf("href") + 7;
		int linkStopIndex = serviceResult.toString().indexOf("\",", linkStartIndex);
		String link = serviceResult.toString().substring(linkStartIndex, linkStopIndex);

		if (serviceResult.toString().contains("displayPhoneNumber")) {
			// Offset 21 is the 18 letters of displayPhoneNumber plus 3, the same pattern as href
			// plus 7.
			linkStartIndex = serviceResult.toString().indexOf("displayPhoneNumber") + 21;
			linkStopIndex = serviceResult.toString().indexOf("\",", linkStartIndex);
			SearchState.primaryPhone = serviceResult.toString().substring(linkStartIndex, linkStopIndex);
			
			// Secondary starts equal to primary, so it is set even when no completion number
			// follows.
			SearchState.secondaryPhone = SearchState.primaryPhone;
		}
		
		if (serviceResult.toString().contains("completionPhoneNumber")) {
            // Offset 24 is the 21 letters of completionPhoneNumber plus 3.
            linkStartIndex = serviceResult.toString().indexOf("completionPhoneNumber") + 24;
			linkStopIndex = serviceResult.toString().indexOf("\",", linkStartIndex);
			SearchState.secondaryPhone = serviceResult.toString().substring(linkStartIndex, linkStopIndex);
			
			// When both numbers match, the next href is looked up after calleddisplaynumber,
			// otherwise after calledcompletionnumber.
			if (SearchState.secondaryPhone.equals(SearchState.primaryPhone)) {
	            linkStartIndex = serviceResult.toString().indexOf("calleddisplaynumber") + 7;				
			}
			else {
	            linkStartIndex = serviceResult.toString().indexOf("calledcompletionnumber") + 7;
			}
			
            linkStartIndex = serviceResult.toString().indexOf("href", linkStartIndex) + 7;
			linkStopIndex = serviceResult.toString().indexOf("\",", linkStartIndex);
			String nextUrl = serviceResult.toString().substring(linkStartIndex, linkStopIndex);
			// This recursive fetch replaces link, and nested responses can overwrite primaryPhone
			// and secondaryPhone again.
			link = fetchUrl(nextUrl);
		}		
		// A link containing selected is followed two hops: fetchUrl on it, then fetchUrl on
		// whatever that returns.
		if (link.contains("selected")) {
			String selectedLink = fetchUrl(link);
			link = fetchUrl(selectedLink);
		}
		if (link.contains("details")) {
			// Looks for the next href at least 10 characters past the last start offset in this
			// response and fetches it.
			int hrefIndex = serviceResult.toString().indexOf("href", linkStartIndex+10);
			linkStartIndex = hrefIndex + 7;
			linkStopIndex = serviceResult.toString().indexOf("\",", hrefIndex);
			String detailUrl = serviceResult.toString().substring(linkStartIndex, linkStopIndex);
			link = fetchUrl(detailUrl);
		}
		urlConnection.disconnect();
		return link;
	}
    
	@SuppressWarnings("deprecation")
	private String sendRequest(String url, String xml) throws IOException {
		String target;
		
    	// With searching on, xml is the request body sent to url; with it off, xml is itself the
    	// address to GET and url plays no part.
    	if (SearchState.searchEnabled) {
           	target = url;
    	}
    	else {
    		target = xml;
    	}
    	
        URL requestUrl = new URL(target);

        String basicForm = username + ":" + password;
        String basicAuth = new String(Base64.encode(basicForm.getBytes(), Base64.NO_WRAP));
        
        // The LAX policy lets this network call run even on a thread whose StrictMode policy would
        // reject network access.
        StrictMode.ThreadPolicy policy = StrictMode.ThreadPolicy.LAX;
        StrictMode.setThreadPolicy(policy);

        HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
        
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        
    	if (SearchState.searchEnabled) {
            urlConnection.setDoOutput(true);
            
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
    	}
    	else {
    		urlConnection.setRequestMethod("GET");
    	}
    	
        urlConnection.setRequestProperty("Content-Type","application/octet-stream");
        urlConnection.setRequestProperty("charset", "utf-8");
    	
    	if (SearchState.searchEnabled) {
            urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
            
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);
    	}
    	else {    	
    		urlConnection.setRequestProperty("Accept", "application/vnd.api.service.example-v1+xml");    		
    	}
    	
    	// Reset before connecting, so a failure before any response leaves 0, which submitQuery
    	// turns into 999.
    	SearchState.responseCode = 0;

    	urlConnection.connect();

		if (SearchState.searchEnabled) {
	    	// The body is written after connect and before the status is read, using
	    	// OutputStreamWriter's default platform charset.
	    	OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
	    	osw.write(xml);
	    	osw.flush();
	    	osw.close();		
		}
		
    	SearchState.responseCode = urlConnection.getResponseCode();

    	StringBuilder serviceResult = new StringBuilder();
    	
    	// Stamped once the status is known, before the body is read.
    	SearchState.phoneStartTime = new Date();

		// getInputStream throws IOException for statuses of 400 and above, so error bodies never
		// reach the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		String line;
		
		
		while ((line = reader.readLine()) != null) {
			serviceResult.append(line);
		}
		reader.close();
		urlConnection.disconnect();
		return serviceResult.toString();
	}

	public iEvvatorRequest submitQuery(iEvvatorRequest query) {
		iEvvatorRequest result = null;
		String xml = null;

		try {
			// buildRequest's output is the POST body while searching, or the GET address
			// otherwise; parseResponse fills the same request object, which is returned on
			// success, with null returned on any failure.
			xml = this.sendRequest(this.queryUrl, query.buildRequest());
			query.parseResponse(xml);
			result = query;
		}
		catch(Exception e) {
			if (SearchState.responseCode == 0) {
				SearchState.responseCode = 999;
			}
			Log.v("DEBUG", String.valueOf(e.getMessage()));
		}
		return result;
	}
	
	public iEvvatorRequest submitCallback(iEvvatorRequest request) {
		String xml = null;
		iEvvatorRequest result = null;

		try {
	    	// A null callback XML skips sending but still counts as success and returns the
	    	// request.
	    	if (SearchState.searchEnabled) {
	    		xml = request.buildCallbackXml();
	    		if (xml != null) {
		    		xml = this.sendRequest(this.callbackUrl, xml);
	    		}
	    	}
	    	else {
    			// Follows the request's href through fetchUrl, which may fill
    			// SearchState.primaryPhone and secondaryPhone along the way.
    			xml = fetchUrl(request.takeHref());	    		
	    	}
			result = request;
		}
		catch(Exception e) {
			Log.v("CALLBACK",  String.valueOf(e.getMessage()));
			
			// On failure, a listing at SearchState.callIndex with no numbers gets the primary phone,
			// then the secondary one.
			if (request.getListings().get(SearchState.callIndex).phoneNumbers.size() == 0 && SearchState.primaryPhone != null) {
				request.getListings().get(SearchState.callIndex).phoneNumbers.add(0, SearchState.primaryPhone);
				request.getListings().get(SearchState.callIndex).phoneNumbers.add(1, SearchState.secondaryPhone);
			}
		}
		
		// Null after any exception, even when fallback numbers were added.
		return result;
	}
}
