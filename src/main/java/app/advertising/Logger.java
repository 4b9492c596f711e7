package app.advertising;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Logging and the network calls of the SDK.
 */
final class Logger {
    private static String tag = "app.advertising";

    /** Logs under the app's package name from then on. */
    Logger(Context context) {
        tag = "app.advertising:" + context.getPackageName();
    }

    static void log(String message) {
        Log.d(tag, message);
    }

    static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /**
     * "wifi" on Wi-Fi, otherwise the active connection's type name in lower case ("mobile",
     * "ethernet", ..., "unknown" when it has no name), or "none" without a connection.
     */
    static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "none";
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String name = network.getTypeName();
        return name == null ? "unknown" : name.toLowerCase();
    }

    /**
     * POSTs data to url; nothing is sent without a connection, and an I/O failure is logged. The
     * timeouts are in milliseconds; json sends the data as application/json, otherwise as plain
     * text.
     */
    static void postData(String url, String data, Context context, int connectTimeout, int readTimeout, boolean json) {
        if (getNetworkType(context).equals("none")) {
            log("No connection; not posted to " + url);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            log("Posted to " + url + ": HTTP " + connection.getResponseCode());
        } catch (Exception e) {
            log(getStackTraceString(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
