package com.galvilor.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id and its limit-ad-tracking flag off the main thread.
 */
public class DeviceIdProvider {

    public interface IdListener {
        /** The id and whether the user limited ad tracking. */
        public void onId(String id, boolean limitAdTracking);

        /** Why no id could be read. */
        public void onIdUnavailable(String message);
    }

    /** Answers the listener once, on a background thread. */
    public static void requestId(final Context context, final IdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (Exception e) {
                    listener.onIdUnavailable("Advertising id not available: " + e.getMessage());
                    return;
                }
                listener.onId(info.getId(), info.isLimitAdTrackingEnabled());
            }
        }).start();
    }
}
