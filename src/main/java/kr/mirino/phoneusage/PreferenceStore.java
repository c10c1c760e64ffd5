package kr.mirino.phoneusage;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's settings store: its default shared preferences. */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static void save(Context context, String key, long value) {
        // apply updates the values in memory at once and writes the file in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
}
