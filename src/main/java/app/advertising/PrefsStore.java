package app.advertising;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent key/value store, kept in the app's SharedPreferences file
 * "app.advertising". A missing key reads as null.
 */
final class PrefsStore {
    private final SharedPreferences preferences;

    private PrefsStore(Context context) {
        this.preferences = context.getSharedPreferences("app.advertising", Context.MODE_PRIVATE);
    }

    static PrefsStore getInstance(Context context) {
        return new PrefsStore(context.getApplicationContext());
    }

    final String getString(String key) {
        return this.preferences.getString(key, null);
    }

    final void putString(String key, String value) {
        this.preferences.edit().putString(key, value).commit();
    }
}
