/*
 * Gathers one report in memory and serializes it on demand: setters fill the sender fields, the
 * add methods append events to three lists in call order, and build reads the app version, then
 * writes each field through nullable and each list through toJson. Events and their params are
 * inner classes, so an event is created from an existing builder (builder.new ReportEvent()) and a
 * param from an existing event. build clears nothing, so calling it again yields the same events
 * plus any added since.
 */
package app.advertising;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects one report: who sends it (advertising id or android_id, SDK, package, connection)
 * and the request, impression and click events. build writes it as JSON with every field
 * present, null where unset.
 */
final class ReportBuilder {
    private String advertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String sdkVersion;
    private String sdkDate;
    private String packageName;
    private String extra;
    /**
     * Like limitAdTracking, this is a primitive, so an unset value is written as 0 (or false)
     * rather than as null.
     */
    private int connectionType;
    /**
     * The three event lists only grow; each is written in the order its events were added.
     */
    private final List<ReportEvent> requests = new ArrayList<>();
    private final List<ReportEvent> impressions = new ArrayList<>();
    private final List<ReportEvent> clicks = new ArrayList<>();

    final void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    final void setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    final void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    final void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    final void setSdkDate(String sdkDate) {
        this.sdkDate = sdkDate;
    }

    final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    final void setExtra(String extra) {
        this.extra = extra;
    }

    /** 1 on Wi-Fi, 0 otherwise. */
    final void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    final void addRequest(ReportEvent event) {
        this.requests.add(event);
    }

    final void addImpression(ReportEvent event) {
        this.impressions.add(event);
    }

    final void addClick(ReportEvent event) {
        this.clicks.add(event);
    }

    /** The report as JSON, with the app's version name read from the package manager. */
    final String build(Context context) throws JSONException {
        String appVersion = null;
        // A missing package is only logged and leaves app_version as JSON null; the rest of the
        // report is still built.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.getStackTraceString(e));
        }
        JSONObject report = new JSONObject();
        report.put("advertising_id", nullable(this.advertisingId));
        report.put("limit_ad_tracking", this.limitAdTracking);
        report.put("android_id", nullable(this.androidId));
        report.put("sdk_version", nullable(this.sdkVersion));
        report.put("sdk_date", nullable(this.sdkDate));
        report.put("package", nullable(this.packageName));
        report.put("app_version", nullable(appVersion));
        report.put("connection_type", this.connectionType);
        report.put("extra", nullable(this.extra));
        report.put("requests", toJson(this.requests));
        report.put("impressions", toJson(this.impressions));
        report.put("clicks", toJson(this.clicks));
        return report.toString();
    }

    /**
     * org.json drops a key whose value is put as null, so JSONObject.NULL is substituted to keep
     * every key present with a JSON null.
     */
    private static Object nullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Example: an event with placement "banner", start time 1234 and one param segment=sports
     * becomes an object with timestamp null, placement "banner", start_time 1234, package null and
     * params [{"name":"segment","value":"sports"}]; an empty list gives [].
     */
    private static JSONArray toJson(List<ReportEvent> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (ReportEvent event : events) {
            JSONObject json = new JSONObject();
            json.put("timestamp", nullable(event.timestamp));
            json.put("placement", nullable(event.placement));
            json.put("start_time", nullable(event.startTime));
            json.put("package", nullable(event.packageName));
            JSONArray params = new JSONArray();
            for (ReportEvent.ReportParam param : event.params) {
                // Each param becomes its own object with a name and a value, the value written as
                // JSON null when unset.
                params.put(new JSONObject().put("name", param.name).put("value", nullable(param.value)));
            }
            json.put("params", params);
            array.put(json);
        }
        return array;
    }

    /** One ad event: when, where and for which package, with its targeting params. */
    final class ReportEvent {
        /**
         * Boxed Longs, so an event whose times were never set writes them as null.
         */
        private Long timestamp;
        private String placement;
        private Long startTime;
        private String packageName;
        /**
         * Starts empty, so an event without setParams writes an empty params array.
         */
        private List<ReportParam> params = new ArrayList<>();

        final void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        final void setPlacement(String placement) {
            this.placement = placement;
        }

        final void setStartTime(Long startTime) {
            this.startTime = startTime;
        }

        final void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        final void setParams(List<ReportParam> params) {
            // Keeps the caller's list itself, so later changes to that list show up in the next
            // build.
            this.params = params;
        }

        /** A name and a string value. */
        final class ReportParam {
            private String name;
            private String value;

            final void setName(String name) {
                this.name = name;
            }

            final void setValue(String value) {
                this.value = value;
            }
        }
    }
}
