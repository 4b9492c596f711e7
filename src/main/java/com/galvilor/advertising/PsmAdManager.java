package com.galvilor.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PsmAdManager {

	/**
	 * Holds the current singleton instance of the PsmAdManager.
	 */
	private static PsmAdManager instance = null;
	
	/**
	 * Whether or not there is an ad currently in fullscreen mode.
	 */
	private boolean fullscreen = false;
	
	/**
	 * List of global custom parameters.
	 * Access it via PsmAdManager.getInstance().getCustomParams()
	 */
	private Hashtable<String, String> customParams = new Hashtable<String, String>();
	
	/**
	 * The default space ID to use when the ad's space ID is the empty string.
	 */
	private String defaultAdSpaceId = "10831";
	
	/**
	 * The default connection timeout to use in ad requests.
	 */
	private int defaultConnectionTimeout = 5000;
	
	/**
	 * The default request timeout to use in ad requests.
	 */
	private int defaultRequestTimeout = 5000;
	
	/**
	 * The default refresh interval between ad refreshes.
	 * This is in seconds.
	 */
	private int defaultRefreshInterval = 30;
		
	/**
	 * Keeps track of current pending ad loads so that multiple 
	 * requests aren't fired at the same time for the same ad spot.
	 */
	private Hashtable<Integer, AdRequest> pendingRequests;
		
	/**
	 * Contains latitude information if provided by the app.
	 */
	private String latitude = "";
	
	/**
	 * Contains longitude information if provided by the app.
	 */
	private String longitude = "";
	
	/**
	 * Default log level
	 */
	private String logLevel = "NONE";
			
	/**
	 * Current user agent
	 */
	private String userAgent = "";
	
	private String deviceId;
	
	/**
	 * Is the current device on a supported carrier network?
	 * This flag is used to stop the SDK 
	 * from firing AdRequests on other devices.
	 */
	private boolean carrierDevice = false;
	
	/** 
	 * the SharedPreferences for storing the session cookie
	 */
	private SharedPreferences prefs;
	private CookieManager cookieManager;
	
	/**
	 * Gets the singleton instance of PsmAdManager.
	 * @return
	 */
	public static PsmAdManager getInstance(){
		if (instance == null){
			instance = new PsmAdManager();
			instance.loadOverrides("/psm_override.properties");
		}
		return instance;
	}
	
	/**
	 * Private constructor to ensure singleton.
	 */
	private PsmAdManager(){
	}
	
	private InputStream bufferStream(InputStream stream) {

	    try{
	         ByteArrayOutputStream oStream = new ByteArrayOutputStream(); 
	         byte[] buffer = new byte[1024]; 
	         int bytesRead; 
	         //read from is to buffer 
	         while((bytesRead = stream.read(buffer)) > -1 ){ 
	              oStream.write(buffer, 0, bytesRead); 
	         } 
	         oStream.flush(); 
	         stream = new ByteArrayInputStream(oStream.toByteArray());  
	    } catch (IOException e){ 
	         logDebug("DEBUG", "***loadResource() had error loading image."); 
	         stream =  null;  
	    } 
		
		return stream;
	}
	
	private void storeCookie(HttpCookie cookie) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("Name", cookie.getName());
    	editor.putString("Value", cookie.getValue());
    	editor.putString("Domain", cookie.getDomain());
    	editor.putString("Path", cookie.getPath());
    	editor.putLong("Expires", cookie.getMaxAge());
    	editor.commit();
    	
    	logDebug("DEBUG", 
    			"storing cookie to persistant store: " + 
    			prefs.getString("Name", "") + "=" + 
    			prefs.getString("Value", ""));
	}
	
	/**
	 * Gets the version of the SDK.
	 * @return
	 */
	public static String getVersion(){
		return "2.1.0005";
	}
	
	 private  String readString(InputStream stream) {
	        StringWriter out = new StringWriter();
	        int c;
	        try {
	            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
	            c = reader.read();
	            while (c != -1) {
	                out.append((char)c);
	                c = reader.read();
	            }
	            
	            reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return out.toString();
	    }
	 	
	 	/**
		 * Loads an override properties file.
		 * @param path Path/name of the override.
		 */
		private void loadOverrides(String path){
			DisplayConfig.loadProperties(path);
		}
	
	/**
	 * Creates a URL-safe pair for a name-value pairing.
	 * @param name
	 * @param value
	 * @return An url-safe key/value pairing.
	 */
	private String buildParam(String name, String value){
		String cleanValue = encode(value);
		return "&" + encode(name) + "=" + cleanValue;
	}

	/**
	 * Converts a string into what should be a URL-safe version.
	 * @param st The String to convert.
	 * @return A URL-encoded safe version of the parameter.
	 */
	private String encode(String st) {
		String value = "";

		try {
			value = URLEncoder.encode(st, "UTF-8");
			value = value.replaceAll("\\*", "\\%2A");
			value = value.replaceAll("\\+", "\\%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return value;
	}

	
	 private class LoadResult
	 {
		 public Exception exception = null;
		 public String body = "";
		 public int code = -1;
	 }
	 
	 
	 /**
	  * Sends the request to the server for an ad.
	  * @param adName
	  * @param url
	  * @return
	  */
	  private PsmAdManager.LoadResult sendRequest(final String adName,final String url){
		
		 PsmAdManager.LoadResult result = new LoadResult();
		 
		 final int connTimeout = getConnectionTimeout();
		 final int reqTimeout = getRequestTimeout();
		 HttpURLConnection urlConnection = null; 
		 InputStream connectionIn = null;
		 try
		 {			 
			 URL urlObject = new URL(url); 
			 // The URI is needed to look up cookies in the cookie manager.
			 URI uri = new URI(url); 
			 logDebug("DEBUG", adName+":URL: " + urlObject.toString());
			
			 HttpCookie sentCookie = null;
			 urlConnection = (HttpURLConnection) urlObject.openConnection();
			 urlConnection.setConnectTimeout(connTimeout);
			 urlConnection.setReadTimeout(reqTimeout);
			 
			 // *** adding cookies to HTTP request headers  			 
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { 
				 Map<String, List<String>> requestCookies = 
						 cookieManager.get(uri, urlConnection.getRequestProperties());
				 if(requestCookies.containsKey("Cookie")) {
					 String cookies = requestCookies.get("Cookie").toString();
					 urlConnection.addRequestProperty
					 	("Cookie", cookies.substring(1, cookies.length()-1));
					 
					 sentCookie = findSessionCookie();
				 }
					 
			 } else {
				 urlConnection.addRequestProperty("Cookie", "PinsightID=" + deviceId);
			 }
			 
			 urlConnection.addRequestProperty("User-Agent", userAgent);
			 urlConnection.setRequestProperty("Connection", "Keep-Alive");
				 
			 logDebug("DEBUG", adName+":*** HTTP REQUEST HEADERS:" + urlConnection.getRequestProperties().toString());				 								
				 
			 connectionIn = new BufferedInputStream(urlConnection.getInputStream());
			 logDebug("DEBUG", adName+":***HTTP RESPONSE CODE: " + urlConnection.getResponseCode());
			 logDebug("DEBUG", adName+":***HTTP RESPONSE HEADERS:" + urlConnection.getHeaderFields().toString());
			 	
			 HttpCookie receivedCookie = null;				 
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				 cookieManager.put(uri, urlConnection.getHeaderFields());
				 receivedCookie = findSessionCookie();
			 }
				 
			// *** store/update cookies
	        if (sentCookie != null && receivedCookie != null) {
	        	if (!sentCookie.equals(receivedCookie) ||                             		// change: new cookie, 
	        			!sentCookie.getValue().equals(receivedCookie.getValue()) || 	// new value 
	        			sentCookie.getMaxAge() != receivedCookie.getMaxAge()) {  		 	// , or new Expires
	        		storeCookie(receivedCookie);
	        	}
	        } 
	        
	        // first time set initial cookie into persistent storage
	        if (sentCookie == null && receivedCookie != null) {
	        	storeCookie(receivedCookie);
	        }
	        
			 result.code = urlConnection.getResponseCode();			 
			 if (result.code == HttpURLConnection.HTTP_OK)
			 {
				 result.body = readString(connectionIn);
			 }		
		 }
		 catch (Exception e)
		 {
			 result.exception = new Exception(e);
			 result.body= "";
			 
			 logDebug("DEBUG", adName+":***Received exception while communicating: " + e.toString());
		 }
		
		 finally
		 {
			 if (urlConnection != null)
				 urlConnection.disconnect();
		 }
		
		 return result;
	}	 
	
	  /**
	   * Fetches the ad from the server and returns it's contents.
	   * @param adRequest An ad with non-null AdSpaceId.
	   * @return
	   */
	  private String fetchAd(AdRequest adRequest){
		  // Only devices on a supported carrier request ads.
		  if(!carrierDevice){
			  logDebug("DEBUG", "Not a Northwind device. Shortcutting the ad request to return no ad.");
			  return "";
		  }
		  
		  // prevent same request from happening again
		  // unless the previous one is finished
		  Integer taskMapIndex = adRequest.hashCode();
		  synchronized(pendingRequests) {
			  if(pendingRequests.containsKey(taskMapIndex)){
				  logDebug("DEBUG", adRequest.getAdName() + ":***Not loading ad("+ taskMapIndex.toString() + ") because another load request is currently underway.");
				  return "";
			  }
			  pendingRequests.put(taskMapIndex, adRequest);
		  }
		 
		  LoadResult loadResult = sendRequest(adRequest.getAdName(), buildUrl(adRequest));
		  
		  if (loadResult.exception != null && adRequest.getNotification() != null) {
			  adRequest.getNotification().onAdError(adRequest, "Error on URL load.");
		  }
		  synchronized(pendingRequests) {
			  pendingRequests.remove(taskMapIndex);
		  }
		   
		  return loadResult.body;
	  }
	  
	  
	  private void syncCookies() {
		  // Set cookie into the cookie manager
		  // send cookie with the device ID
		  try {
			  URI uri = new URI("http://gateway.adserver.example/");
			  HttpCookie deviceIdCookie = new HttpCookie("PinsightID", deviceId);
			  deviceIdCookie.setDomain(".adserver.example");
			  deviceIdCookie.setPath("/");
			  deviceIdCookie.setVersion(0);
			  cookieManager.getCookieStore().add(uri, deviceIdCookie);
		  } catch (URISyntaxException e) {			  
		  } 
		  
		  // use prefs store cookie
		  if (prefs.contains("Name") &&
					prefs.contains("Value") &&
					prefs.contains("Domain") &&
					prefs.contains("Path") &&
					prefs.contains("Expires")) {
			  try {
				  URI uri = new URI("http://gateway.adserver.example/");
				  HttpCookie storedCookie = new HttpCookie(
							prefs.getString("Name", ""), prefs.getString("Value", ""));
					storedCookie.setDomain(prefs.getString("Domain", ""));
					storedCookie.setPath(prefs.getString("Path", ""));
					storedCookie.setMaxAge(prefs.getLong("Expires", 0));
					storedCookie.setVersion(0);
					cookieManager.getCookieStore().add(uri, storedCookie);
					
					logDebug("DEBUG", 
							"reading cookie from persistant store: " + 
							prefs.getString("Name", "") + "=" + 
							prefs.getString("Value", ""));
			  } catch (URISyntaxException e) {
			  }
		} 
	  }
	  
	  private HttpCookie findSessionCookie() {
		  HttpCookie sessionCookie = null;
			 List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
			 Iterator<HttpCookie> cookieIterator = cookies.iterator();
			 while (cookieIterator.hasNext()) {
				 HttpCookie cookie = cookieIterator.next();
				 if (cookie.getName().equalsIgnoreCase("sag-cido") ||
				     cookie.getName().equalsIgnoreCase("sag-sido") ||
				     cookie.getName().equalsIgnoreCase("sag-mido")) {
				
				    sessionCookie = cookie;
				    break;   
				 }
			 }
			 
			 return sessionCookie;
	  }
	  
	  public WebResourceResponse loadResource(AdRequest adRequest, String url) {
			
			logDebug("DEBUG", adRequest.getAdName()+":***loadResource() for URL: " + url);
			WebResourceResponse result = null;
			HttpURLConnection urlConnection = null;
			InputStream is = null;
					
			final int connTimeout = getConnectionTimeout();
		    final int reqTimeout = getRequestTimeout(); 
		    
			try {		
							
				URL urlObject = new URL(url);
				// The URI is needed to look up cookies in the cookie manager.
				 URI uri = new URI(url); 
				 				 
				urlConnection = (HttpURLConnection) urlObject.openConnection();
				 urlConnection.setConnectTimeout(connTimeout);
				 urlConnection.setReadTimeout(reqTimeout);
				 			 
				 // adding cookies to HTTP request headers  			 
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					 Map<String, List<String>> requestCookies = 
							 cookieManager.get(uri, urlConnection.getRequestProperties());
					 if(requestCookies.containsKey("Cookie")) {
						 String cookies = requestCookies.get("Cookie").toString();
						 urlConnection.addRequestProperty("Cookie", 
								 cookies.substring(1, cookies.length()-1));
					 }						 
				 } 
				 else {
					 urlConnection.addRequestProperty("Cookie", "PinsightID=" + deviceId);
				 }
				 

				 urlConnection.addRequestProperty("User-Agent", userAgent);
				 urlConnection.setRequestProperty("Connection", "Keep-Alive");
		
				 logDebug("DEBUG", adRequest.getAdName() + ":***loadResource() HTTP REQUEST HEADERS:" + urlConnection.getRequestProperties().toString());				 								
				 
				 int respCode = urlConnection.getResponseCode();
		
				 String encoding = urlConnection.getContentEncoding();
				 
			if (encoding == null) {
				encoding = "UTF-8";
				logDebug("DEBUG", "forcing encoding to UTF-8");
			}
			
				  String mimeType = urlConnection.getContentType();		
				  int contentLength = urlConnection.getContentLength();
				  
				  logDebug("DEBUG", adRequest.getAdName() + ":***loadResource() HTTP RESPONSE CODE: " + respCode);
				  logDebug("DEBUG", adRequest.getAdName() + ":***loadResource() HTTP RESPONSE HEADERS:" + urlConnection.getHeaderFields().toString());
				  logDebug("DEBUG", adRequest.getAdName() + ":***loadResource() HTTP RESPONSE ENCODING: " + encoding);
				  logDebug("DEBUG", adRequest.getAdName() + ":***loadResource() HTTP RESPONSE MIME TYPE: " + mimeType);
				  
				 // store the cookies received from the server
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					 cookieManager.put(uri, urlConnection.getHeaderFields());
				 }
		
				 is = urlConnection.getInputStream();			
							
						if (url.endsWith("html")) {
							String adContent = readString(is);			
							is = new ByteArrayInputStream(adContent.getBytes("UTF-8"));
							encoding = "UTF-8";
							mimeType = "text/html";
						}
						else {		// image
							is = bufferStream(is);
										
						}
						
						 					
				  if (respCode == HttpURLConnection.HTTP_OK && contentLength != 0 && is != null) {				  			
								
					  result = new WebResourceResponse(mimeType, encoding, is);
				  }			
					
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
	                urlConnection.disconnect();
			}
						
			
			return result;
		}
	  
	/**
	 * Returns the current request timeout length.
	 * @return
	 */
	public int getRequestTimeout(){
		int value = 0;
		try {
			value = Integer.parseInt(DisplayConfig.getProperty("REQUEST_TIMEOUT"));
		} catch (Exception x) {
			value = defaultRequestTimeout;
		}
		return value;
	}
	
	/**
	 * Returns the current connection timeout length.
	 * @return
	 */
	public int getConnectionTimeout(){
		int value = 0;
		try {
			value = Integer.parseInt(DisplayConfig.getProperty("CONNECTION_TIMEOUT"));
		} catch (Exception x) {
			value = defaultConnectionTimeout;
		}
		return value;
	}
	
	/** 
	 * Builds the request url. Assigns request specific
	 *  parameters first, and then global parameters
	 *  that have not been assigned a value.
	 * @param ad The ad to load the parameters from.
	 * @return
	 */
	public String buildUrl(AdRequest ad){
		Hashtable<String, String> globalParams = PsmAdManager.getInstance().getCustomParams();
		Hashtable<String, String> localParams = ad.getCustomParameters();		
		String server_url = DisplayConfig.getProperty("SERVER_URL");

		// if the ad doesn't have an AdSapceId set, use the defaultAdSpaceId
		if (ad.getAdSpaceId().equals(""))
		{
			ad.setAdSpaceId(defaultAdSpaceId);
		}
		
		String qs = "?n="+this.encode(ad.getAdSpaceId());
		
		// set the request format only if it's set
		if (ad.getAdSpaceFormat().length() != 0)
		{
			qs += this.buildParam("format", ad.getAdSpaceFormat());
		}
		
		// set the request unit size only if it's set
		if (ad.getAdUnitSize().length() != 0)
		{
			qs += this.buildParam("f", "MobileBanner");
			qs += this.buildParam("rt", ad.getAdUnitSize());
		}
		
		// add local custom parameters here
		if (localParams.size() > 0){
			Enumeration<String> pairs = localParams.keys();
			while(pairs.hasMoreElements()){
	    		String n = pairs.nextElement();
	    		String v = localParams.get(n);
	    		qs += this.buildParam(n, v);
	    	}
		}
		
		// add global custom parameters if they don't have the same name as a local parameter
		if (globalParams.size() > 0){
			Enumeration<String> gpairs = globalParams.keys();			
			while(gpairs.hasMoreElements()){
	    		String n = gpairs.nextElement();
	    		if (globalParams.get(n) == null) continue;
	    		if (localParams.get(n) != null) continue;
	    		String v = globalParams.get(n);
	    		qs += this.buildParam(n, v);
	    	}
		}
		
		// add keywords if any
        if (ad.getKeywords().length > 0){
        	String k = "";
        	int i = 0;
        	while(i < ad.getKeywords().length){
        		k += ad.getKeywords()[i];
        		if (i < ad.getKeywords().length-1) k += "|";
        		i++;
        	}
        	qs += buildParam("keywords", k);
        }
        
        // add negative keywords if any
        if (ad.getNegativeKeywords().length > 0){
        	String k = "";
        	int i = 0;
        	while(i < ad.getNegativeKeywords().length){
        		k += ad.getNegativeKeywords()[i];
        		if (i < ad.getNegativeKeywords().length-1) k += "|";
        		i++;
        	}
        	qs += buildParam("nkeywords", k);
        }
                     
		// add latitude and longitude info if we have it        
        if (this.getLatitude().length() != 0 && this.getLongitude().length() != 0)
        {
    		qs += buildParam("lat", getLatitude());
    		qs += buildParam("long", getLongitude());
        }
		
		qs += buildParam("sdk_version", "2.1.0005");
		qs += buildParam("sdk_platform", "android");
		
		return server_url + qs;
	}
	
	/**
	 * Initializes the manager with the given context.
	 * Only runs once; later calls are ignored.
	 * @param context A context retreived from an 
	 * 	activity by calling getApplicationContext().
	 */
	public void initialize(Context context){
		if (userAgent.length() == 0)
		{
			android.util.Log.d("PSM AdManager", "Example ad SDK intitializing. Version:"+this.getVersion());
			
			carrierDevice = false;
			try{
				
				String networkId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
				if (networkId != null)
				{
					if (networkId.equals("310120") 
							|| networkId.equals("311490")
							|| networkId.equals("311870"))
					{
						carrierDevice = true;
						logDebug("DEBUG", "Northwind subscriber detected.");
					}
				}
			}
			catch(Exception e){
				
			}
			
			// Emulator enablement
			if (Build.MODEL.toLowerCase().contains("sdk")){
				carrierDevice = true;
			}
			
			pendingRequests = new Hashtable<Integer, AdRequest>();
			
			// user agent of the system WebView
			userAgent = new WebView(context).getSettings().getUserAgentString();
            
            //cookies
            prefs = context.getSharedPreferences(
                    "com.galvilor.advertising.PsmAdManager", Context.MODE_PRIVATE);   
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {       
                cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                DeviceIdProvider.requestId(context, new DeviceIdProvider.IdListener() {

                    @Override
                    public void onId(String id, boolean limitAdTracking) {
                        StringBuilder deviceIdSB = new StringBuilder(id);
                        deviceIdSB.append('-');
                        if (limitAdTracking) {
                            deviceIdSB.append('1');
                        }
                        else {
                            deviceIdSB.append('0');
                        }
                        deviceId = deviceIdSB.toString();
                        syncCookies();
                        
                    }

                    @Override
                    public void onIdUnavailable(String message) {
                        logDebug("DEBUG", message);
                        
                        syncCookies();
                    }
                });
            }
		}
	}
	
	public void setLocation(Location location) {
		if (location != null) {
	        this.latitude = Double.toString(location.getLatitude());
	        this.longitude = Double.toString(location.getLongitude());
		}
	}
	
	public void setLogLevel(String logLevel) {
		if (logLevel.equals("NONE") || logLevel.equals("DEBUG")) this.logLevel = logLevel;
	}
	
	public void logDebug(String logLevel, String text) {
		if (this.logLevel.equals("DEBUG") && logLevel.equals("DEBUG")) android.util.Log.d("PSM AdManager", text);
	}
	
	/**
	 * Sets the state of the global fullscreen state for the SDK.
	 * @param fullscreen
	 */
	public void setFullscreen(boolean fullscreen){
		this.fullscreen = fullscreen;
	}
	
	
	/**
	 * Requests a refresh of the ad unless an ad is fullscreen
	 * or the ad does not need a refresh.
	 * @param ad
	 */
	public void refreshAd(AdRequest ad) {
		logDebug("DEBUG", ad.getAdName()+":PsmManager.refreshAd() started. Checking to see if ad refresh is needed.");

		if (isFullscreen()) {
			logDebug("DEBUG", ad.getAdName()+": An ad is fullscreen. refreshAd() Stopped.");
			return;
		}
		if (ad.shouldRefresh()){				
			requestRefresh(ad);
		}
	}
	
	/**
	 * Outputs debug messages for MRAID related processing.
	 * @param logLevel
	 * @param text
	 */
	public void logMraid(String logLevel, String text){
		if (this.logLevel.equals("DEBUG") && logLevel.equals("DEBUG")) android.util.Log.d("PSM MRAID", text);
	}
	
	
	/**
	 * Gets the default refresh interval in seconds.
	 * @return
	 */	
	public int getRefreshInterval() {
		int refreshInterval = 0;
		try {
			refreshInterval = Integer.parseInt(DisplayConfig.getProperty("DEFAULT_AD_REFRESH_INTERVAL"));
		} catch (Exception x) {
			refreshInterval = defaultRefreshInterval;
		}
		return refreshInterval;
	}
	
	/**
	 * Performs a request for a refresh for an ad.
	 * @param ad
	 */
	public void requestRefresh(AdRequest ad){
		if (ad.getNotification() != null) ad.getNotification().onRefreshRequested(ad);
		startLoad(ad);
	}
	
	/**
	 * Tells the singleton to fetch the ad.
	 * @param ad
	 */
	public void startLoad(final AdRequest ad){
		Thread t = new Thread(new AdLoadTask(ad));
		t.start();
	}	
	
	/**
	 * A task that handles loading of an ad.
	 */
	private class AdLoadTask implements Runnable{
		AdRequest r;
		
		public AdLoadTask(AdRequest r){
			this.r = r;
		}
		
		public void run() {
			try{
				String content = fetchAd(r);
				r.setAdContent(content);
			} catch (Exception e){
				if (r.getNotification() != null) r.getNotification().onAdError(r, "Error on URL load.");
			}
		}
		
	}

	public boolean isFullscreen() { return fullscreen; }
	public Hashtable<String, String> getCustomParams() { return customParams; }
	
	public String getLatitude(){ return this.latitude; }
	public String getLongitude(){ return this.longitude; }
	
}
