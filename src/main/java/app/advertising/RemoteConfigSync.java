/*
 * Base for configuration kept as a JSON string in PrefsStore under one key per subclass.
 * fetchAndApply loads the stored string and hands it to applyPayload, skipping null or empty
 * values. refreshIfChanged compares the stored "core" object with a fresh buildPayload result and
 * calls upload only when they differ. Errors in either path are logged and swallowed.
 */
package app.advertising;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RemoteConfigSync {
    private final String key;

    RemoteConfigSync(String key) {
        this.key = key;
    }

    protected abstract String buildPayload() throws JSONException;

    final void fetchAndApply(Context context) {
        try {
            PrefsStore prefs = PrefsStore.getInstance(context);
            String data = prefs.getString(key);
            if(data != null && data.length() > 0) {
                applyPayload(data);
            }
        } catch (Throwable e) {
            Logger.log(Logger.getStackTraceString(e));
        }

    }

    protected abstract void applyPayload(String data) throws JSONException;

    // Uploads the current payload when it differs from the stored "core" object.
    final boolean refreshIfChanged(Context context) {
        // Starts true so that a missing or empty stored value counts as changed and triggers an
        // upload.
        boolean changed = true;
        PrefsStore prefs = PrefsStore.getInstance(context);
        try {
            String stored = prefs.getString(key);
            if(stored != null && stored.length() > 0) {
                JSONObject core = (new JSONObject(stored)).getJSONObject("core");
                if(core != null) {
                    String storedPayload = core.toString();
                    // Exact string comparison of the re-serialized stored object, so any
                    // difference in key order or formatting also counts as a change.
                    if(storedPayload.equals(this.buildPayload())) {
                        changed = false;
                    }
                }
            }

            if(changed) {
                this.upload(context);
            }
        } catch (Throwable e) {
            Logger.log(Logger.getStackTraceString(e));
        }

        // On an exception, changed keeps its value at that moment, so a parse failure before the
        // comparison returns true even though upload was not called.
        return changed;
    }

    abstract void upload(Context context) throws JSONException;
}
