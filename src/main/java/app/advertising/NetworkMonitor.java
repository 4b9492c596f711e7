package app.advertising;

import android.content.Context;

/**
 * Answers from the settings that ReportRequestTask last loaded. Before any load the SDK is not
 * disabled, reporting is on and reports go to the default report URL.
 */
final class NetworkMonitor {
    static final String SETTINGS_URL = "https://sdk.advertising.example/v1/settings";
    static final String REPORT_URL = "https://sdk.advertising.example/v1/report";

    private final PrefsStore prefs;

    private NetworkMonitor(Context context) {
        this.prefs = PrefsStore.getInstance(context);
    }

    static NetworkMonitor getInstance(Context context) {
        return new NetworkMonitor(context);
    }

    /**
     * The system property advertising.server (e.g. "http://127.0.0.1:8080"), when set, replaces
     * the scheme and host of a URL; the path stays.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("advertising.server");
        if (server == null) {
            return url;
        }
        return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    final boolean isDisabled() {
        return "true".equals(this.prefs.getString("disabled"));
    }

    final boolean isReportingEnabled() {
        return !"false".equals(this.prefs.getString("reporting"));
    }

    final String getReportUrl() {
        String url = this.prefs.getString("reportUrl");
        return url == null || url.length() == 0 ? serverUrl(REPORT_URL) : url;
    }
}
