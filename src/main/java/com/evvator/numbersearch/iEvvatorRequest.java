package com.evvator.numbersearch;

import android.os.Parcelable;

import java.util.List;

/**
 * A request that builds its query, parses the reply into listings, and builds its callback. It extends Parcelable so it
 * can travel in an Intent or Bundle.
 */
public interface iEvvatorRequest extends Parcelable {
    public String buildRequest();
    public void parseResponse(String response);
    public String buildCallbackXml();
    public String takeHref();
    public List<listing> getListings();
    public String getMessage();
}
