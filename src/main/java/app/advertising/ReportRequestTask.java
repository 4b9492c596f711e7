/*
 * Runs one settings round trip on AsyncTask's background thread: it reads the request
 * EnhanceParamSync stored, POSTs it as JSON, and only on HTTP 200 reads the whole body, writes the
 * three settings keys into PrefsStore and passes the raw answer to EnhanceParamSync.parseParams.
 * Any exception, from the connection or from JSON parsing, is logged and the task returns null.
 */
package app.advertising;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the SDK's settings: sends what EnhanceParamSync.upload stored under
 * "enhanceParamRequest" to the settings URL and keeps the answer, the disabled and reporting
 * flags and the report URL for NetworkMonitor and its "tp" params for EnhanceParamSync. A failed
 * load is logged and changes nothing.
 */
final class ReportRequestTask extends AsyncTask<Object, Object, Object> {
    private final Context context;

    ReportRequestTask(Context context) {
        this.context = context.getApplicationContext();
    }

    protected final Object doInBackground(Object... args) {
        PrefsStore prefs = PrefsStore.getInstance(this.context);
        HttpURLConnection connection = null;
        try {
            String request = prefs.getString("enhanceParamRequest");
            connection = (HttpURLConnection) new URL(NetworkMonitor.serverUrl(NetworkMonitor.SETTINGS_URL)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // With nothing stored yet, an empty JSON object is sent instead.
            out.write((request == null ? "{}" : request).getBytes("UTF-8"));
            out.close();
            // Any other status returns before the store is touched, so the previous settings stay.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Settings not loaded: HTTP " + connection.getResponseCode());
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            String answer = body.toString("UTF-8");
            // A body that is not a JSON object throws here, before any key is written.
            JSONObject settings = new JSONObject(answer);
            // Each key is rewritten on every successful load, so one missing from the answer falls
            // back to its default: disabled "false", reporting "true", reportUrl "", which
            // NetworkMonitor turns into the default report URL.
            prefs.putString("disabled", String.valueOf(settings.optBoolean("disabled", false)));
            prefs.putString("reporting", String.valueOf(settings.optBoolean("reporting", true)));
            prefs.putString("reportUrl", settings.optString("reportUrl", ""));
            EnhanceParamSync.getInstance().parseParams(answer);
        } catch (Exception e) {
            Logger.log(Logger.getStackTraceString(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
