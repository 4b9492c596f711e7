/*
 * Builds one analytics report in the background and posts it. The constructor keeps only
 * String-valued params and holds the Context weakly; doInBackground stops early if the Context is
 * gone or NetworkMonitor reports disabled. It then fills a ReportBuilder with a device identifier,
 * package name, connection type and one ReportEvent carrying placement, start time, current
 * timestamp and params. That event is added once per entry of the events list as a request,
 * impression or click. The built JSON is posted to NetworkMonitor's report URL only when reporting
 * is enabled, and any exception is logged.
 */
package app.advertising;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class EventReportTask extends AsyncTask<Object, Object, Object> {
    private final WeakReference<Context> contextRef;
    private final List<EventReportTask.EventType> events;
    private final Map<String, String> params;
    private final String placement;
    private final long startTime;
    private final String extra;

    /**
     * The params map must be non-null because its keySet is read here; events and extra are stored
     * as given.
     */
    EventReportTask(Context context, List<EventReportTask.EventType> events, Map<String, Object> params, String placement, long startTime, String extra) {
        this.contextRef = new WeakReference<>(context);
        this.events = events;
        this.params = new HashMap<>();
        Iterator<String> keyIterator = params.keySet().iterator();

        // Only string values are kept.
        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            if(params.get(key) instanceof String) {
                this.params.put(key, (String)params.get(key));
            }
        }

        this.placement = placement;
        this.startTime = startTime;
        this.extra = extra;
    }

    /**
     * Returns null on every path; the useful result is the post made as a side effect.
     */
    protected final Object doInBackground(Object... args) {
        try {
            Context context = this.contextRef.get();
            // Checked before anything is built, so a collected Context or a disabled monitor means
            // nothing is sent.
            if(context == null || NetworkMonitor.getInstance(context).isDisabled()) {
                return null;
            }

            try {
                Context currentContext = this.contextRef.get();
                if(currentContext != null) {
                    // Connection type is 1 only when Logger reports exactly "wifi", and 0 for
                    // every other network type.
                    boolean isWifi = Logger.getNetworkType(currentContext).equals("wifi");
                    byte connType;
                    if(isWifi) {
                        connType = 1;
                    } else {
                        connType = 0;
                    }

                    ReportBuilder builder = new ReportBuilder();
                    AdvertisingIdProvider idProvider = AdvertisingIdProvider.getInstance(currentContext);
                    String id = idProvider.getAdvertisingId();
                    boolean limitAdTracking = idProvider.isLimitAdTrackingEnabled();
                    // A non-empty advertising ID is sent with its limit-tracking flag; otherwise
                    // the Settings.Secure android_id is sent, so only one of the two identifiers
                    // is set on the builder.
                    if(id != null && id.length() > 0) {
                        builder.setAdvertisingId(id);
                        builder.setLimitAdTracking(limitAdTracking);
                    } else {
                        String androidId = Settings.Secure.getString(currentContext.getContentResolver(), "android_id");
                        builder.setAndroidId(androidId);
                    }

                    builder.setSdkVersion("1.4.4");
                    builder.setSdkDate("2015-09-10");
                    String packageName;
                    // A null package name becomes an empty string for the builder, while the event
                    // below receives getPackageName() unchanged.
                    if(currentContext.getPackageName() == null) {
                        packageName = "";
                    } else {
                        packageName = currentContext.getPackageName();
                    }

                    builder.setPackageName(packageName);
                    // ReportEvent is an inner class created through the builder, and ReportParam
                    // is likewise created through the event.
                    ReportBuilder.ReportEvent event = builder.new ReportEvent();
                    event.setTimestamp(System.currentTimeMillis());
                    event.setPlacement(this.placement);
                    event.setStartTime(this.startTime);
                    event.setPackageName(currentContext.getPackageName());
                    // With no string params the event gets no param list at all, not an empty one.
                    if(this.params != null && this.params.size() > 0) {
                        List<ReportBuilder.ReportEvent.ReportParam> paramList = new ArrayList<>();
                        Iterator<String> keyIterator = this.params.keySet().iterator();

                        while(keyIterator.hasNext()) {
                            String name = keyIterator.next();
                            String value = this.params.get(name);
                            ReportBuilder.ReportEvent.ReportParam param = event.new ReportParam();
                            param.setName(name);
                            param.setValue(value);
                            paramList.add(param);
                        }

                        event.setParams(paramList);
                    }

                    builder.setExtra(this.extra);
                    builder.setConnectionType(connType);
                    // The same event object is shared across types: for [REQUEST, CLICK] it goes
                    // into both the request and click sections, and a repeated type calls the
                    // matching add method again.
                    Iterator<EventType> eventIterator = this.events.iterator();

                    while(eventIterator.hasNext()) {
                        EventType eventType = eventIterator.next();
                        if(eventType.equals(EventType.REQUEST)) {
                            builder.addRequest(event);
                        } else if(eventType.equals(EventType.IMPRESSION)) {
                            builder.addImpression(event);
                        } else if(eventType.equals(EventType.CLICK)) {
                            builder.addClick(event);
                        }
                    }

                    String jsonString = builder.build(currentContext);
                    // Nothing is posted if the builder yields null or an empty string.
                    if(jsonString != null && jsonString.length() > 0) {
                        new Logger(currentContext);
                        NetworkMonitor networkMonitor = NetworkMonitor.getInstance(currentContext);
                        if(networkMonitor.isReportingEnabled()) {
                            Logger.postData(networkMonitor.getReportUrl(), jsonString, currentContext, 500, 1000, true);
                        }
                    }

                    return null;
                }
            } catch (Exception e) {
                Logger.log(Arrays.toString(e.getStackTrace()));
            }
        } catch (Exception e) {
            Logger.log(Logger.getStackTraceString(e));
        }

        return null;
    }

    enum EventType {
        REQUEST,
        IMPRESSION,
        CLICK
    }
}
