package com.galvilor.advertising;

/**
 * Listener to wire up the AdRequest as a user of the AdManager
 */
public interface AdEventListener {


    /**
     * Signals that the ad has been loaded.
     * 
     * @param adRequest A reference to the AdRequest instance.
     */
	public void onAdLoaded(AdRequest adRequest);
    
    /**
     * Handling request to position ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     * @param left pixel position on screen  
     * @param top pixel position on screen
     * @param right pixel position on screen
     * @param bottom pixel position on screen
     * @param animation style of placing
     */
    public void onAdPositioned(AdRequest adRequest, int left, int top, 
    							int right, int bottom, String animation);

    /**
     * Set the ad-display in an error state.
     * 
     * @param adRequest A reference to the AdRequest instance.
     * @param message Error description
     */
    public void onAdError(AdRequest adRequest, String message);
    
    /**
     * Handling request to mute ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     * @param mute New mute state  
     */
    public void onAdMuted(AdRequest adRequest, boolean mute);
    
    /**
     * Handling request to pause ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     */
    public void onAdPaused(AdRequest adRequest);

    /**
     * Check if the ad display can handle a specific URL.
     * 
     * @param adRequest A reference to the AdRequest instance.
     * @param url Url that is checked.
     */
    public boolean canHandleUrl(AdRequest adRequest, String url);
    
    /**
     * Handling request to resume ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     */
    public void onAdResumed(AdRequest adRequest);
    
    /**
     * Handling a click on the ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     * @param at Trigger event.
     */
    public void onAdClicked(AdRequest adRequest, String at);

    /**
     * Handling request to finish the ad.
     * 
     * @param adRequest A reference to the AdRequest instance.
     */
    public void onAdClosed(AdRequest adRequest);

    /**
     * Signals that a new ad is about to be requested for the display.
     * 
     * @param adRequest A reference to the AdRequest instance.
     */
    public void onRefreshRequested(AdRequest adRequest);
}
