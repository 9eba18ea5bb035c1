/*
 * Wraps one private SharedPreferences file with the app id as key and a long time as value; create
 * is the only way to build it.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per app id, when the licence file was last fetched from the server.
 */
public class UpdateTimeStore {

    private static final String PREFS_NAME = "qn_update_time";

    private final SharedPreferences prefs;

    private UpdateTimeStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static UpdateTimeStore create(Context context) {
        return new UpdateTimeStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public long get(String appId, long defaultValue) {
        return prefs.getLong(appId, defaultValue);
    }

    public void put(String appId, long time) {
        // apply saves to disk in the background, so put returns before the write finishes, while
        // get in this process sees the new value at once.
        prefs.edit().putLong(appId, time).apply();
    }
}
