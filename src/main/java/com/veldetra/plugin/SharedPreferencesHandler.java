package com.veldetra.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The plugin's secure storage items, kept in the app's private SharedPreferences file of the given
 * name.
 */
public class SharedPreferencesHandler {

    private final SharedPreferences prefs;

    public SharedPreferencesHandler(String prefsName, Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void store(String key, String value) {
        // commit writes before returning, so a fetch right after sees the value; its boolean
        // result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public String fetch(String key) {
        return prefs.getString(key, null);
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public Set<String> keys() {
        // Covers every key in this preferences file, not only those written through store.
        return prefs.getAll().keySet();
    }

    public void clear() {
        // Empties this named file only.
        prefs.edit().clear().commit();
    }
}
