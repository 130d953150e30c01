package nl.caltarex.bevingmeter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in a private preferences file of the given name.
 */
public class SharedPreferencesController {

    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesController(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    public void remove(String key) {
        mSharedPreferences.edit().remove(key).commit();
    }
}
