package com.galvilor.advertising;

import java.util.Hashtable;

/**
 * What PsmAdManager needs of an ad spot to request an ad for it and hand the ad back.
 */
public interface AdRequest {

    public String getAdName();

    /** The space id; "" until set, when buildUrl uses the default space id. */
    public String getAdSpaceId();

    public void setAdSpaceId(String adSpaceId);

    public String getAdSpaceFormat();

    public String getAdUnitSize();

    /** Parameters of this ad; they win over the manager's global ones of the same name. */
    public Hashtable<String, String> getCustomParameters();

    public String[] getKeywords();

    public String[] getNegativeKeywords();

    /** The listener told about the ad's events; may be null. */
    public AdEventListener getNotification();

    /** Shows the ad's content; null or "" means no ad. */
    public void setAdContent(String content);

    /** Whether the ad wants a new one when it is released. */
    public boolean shouldRefresh();
}
