/*
 * Keeps a singleton list of name/value parameters plus a timestamp and syncs them through
 * PrefsStore under the "enhanceParamRequest" key. buildPayload turns the state into a JSON object,
 * and upload wraps that object under "core" and stores it. applyPayload reads that stored shape
 * back, restoring timestamp and params, while parseParams reads a bare object with a top-level
 * "tp". toMap flattens the parameters for callers. The base class's fetchAndApply and
 * refreshIfChanged drive the read and write paths with the key passed to super here.
 */
package app.advertising;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EnhanceParamSync extends RemoteConfigSync {
    /**
     * The key given here must match the one upload writes, or refreshIfChanged would compare
     * against a different entry than the one stored.
     */
    private static final EnhanceParamSync instance = new EnhanceParamSync("enhanceParamRequest");
    /**
     * Replaced wholesale by applyPayload and parseParams, never appended to.
     */
    private List<EnhanceParamSync.Param> params = new ArrayList<>();
    /**
     * Zero until setTimestamp or applyPayload sets it.
     */
    private long timestamp = 0L;

    private EnhanceParamSync(String key) {
        super(key);
    }

    static EnhanceParamSync getInstance() {
        return instance;
    }

    /**
     * For timestamp 5 and one param "a" = "b" this gives {"timestamp":5,"tp":[{"n":"a","v":"b"}]};
     * with no params the "tp" key is left out entirely rather than written as an empty array.
     */
    protected final String buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("timestamp", this.timestamp);
        if(this.params != null && this.params.size() > 0) {
            JSONArray array = new JSONArray();
            Iterator<EnhanceParamSync.Param> iterator = this.params.iterator();

            while(iterator.hasNext()) {
                EnhanceParamSync.Param param = iterator.next();
                JSONObject entry = new JSONObject();
                entry.put("n", param.getKey());
                entry.put("v", param.getValue());
                array.put(entry);
            }

            payload.put("tp", array);
        }

        return payload.toString();
    }

    final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Expects the shape upload writes; the "core" timestamp is read with getLong, so a missing
     * timestamp throws JSONException.
     */
    protected final void applyPayload(String data) throws JSONException {
        if(data != null && data.length() > 0) {
            JSONObject root = new JSONObject(data);
            if(!root.isNull("core")) {
                JSONObject core = root.getJSONObject("core");
                // The timestamp is overwritten before "tp" is looked at, so a document without
                // params still updates it while keeping the old list.
                this.timestamp = core.getLong("timestamp");
                if(!core.isNull("tp")) {
                    JSONArray array = core.getJSONArray("tp");
                    if(array != null && array.length() > 0) {
                        // A fresh list is filled entry by entry; an entry lacking "n" or "v"
                        // throws mid-loop and leaves the list holding only the entries before it.
                        this.params = new ArrayList<>();

                        for(int i = 0; i < array.length(); ++i) {
                            JSONObject entry = array.getJSONObject(i);
                            EnhanceParamSync.Param param = new EnhanceParamSync.Param();
                            param.setKey(entry.getString("n"));
                            param.setValue(entry.getString("v"));
                            this.params.add(param);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same entry parsing as applyPayload but for an object whose "tp" sits at top level, and the
     * timestamp is left untouched.
     */
    protected final void parseParams(String data) throws JSONException {
        if(data != null && data.length() > 0) {
            JSONObject root = new JSONObject(data);
            if(!root.isNull("tp")) {
                JSONArray array = root.getJSONArray("tp");
                if(array != null && array.length() > 0) {
                    this.params = new ArrayList<>();

                    for(int i = 0; i < array.length(); ++i) {
                        JSONObject entry = array.getJSONObject(i);
                        EnhanceParamSync.Param param = new EnhanceParamSync.Param();
                        param.setKey(entry.getString("n"));
                        param.setValue(entry.getString("v"));
                        this.params.add(param);
                    }
                }
            }
        }

    }

    /**
     * A later param with a duplicate key overwrites the earlier one in the map.
     */
    public final Map<String, Object> toMap() {
        if(this.params != null && this.params.size() > 0) {
            Map<String, Object> map = new HashMap<>();
            Iterator<EnhanceParamSync.Param> iterator = this.params.iterator();

            while(iterator.hasNext()) {
                EnhanceParamSync.Param param = iterator.next();
                map.put(param.getKey(), param.getValue());
            }

            return map;
        } else {
            // Callers get null, not an empty map, when there are no params.
            return null;
        }
    }

    /**
     * Builds {"core": <buildPayload output>} and stores it under the key the base class reads, so
     * the next refreshIfChanged compares against exactly this payload.
     */
    public final void upload(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        String payload = this.buildPayload();
        if(payload != null && payload.length() > 0) {
            root.put("core", new JSONObject(payload));
        }

        String extra = "";
        if(extra != null && extra.length() > 0) {
            root.put("extra", new JSONObject(extra));
        }

        PrefsStore prefs = PrefsStore.getInstance(context);

        // Storage failures are logged and swallowed; JSON errors from building the payload above
        // still reach the caller as JSONException.
        try {
            prefs.putString("enhanceParamRequest", root.toString());
        } catch (Throwable e) {
            Logger.log(Logger.getStackTraceString(e));
        }

    }

    final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Inner class, so each Param is tied to an enclosing EnhanceParamSync instance and created
     * through it.
     */
    public final class Param {
        private String key;
        private String value;

        public final String getKey() {
            return this.key;
        }

        public final void setKey(String key) {
            this.key = key;
        }

        public final String getValue() {
            return this.value;
        }

        public final void setValue(String value) {
            this.value = value;
        }
    }
}
