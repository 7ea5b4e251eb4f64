/*
 * Reads and writes boolean values by key in the app's private "AppPrefs" SharedPreferences file,
 * with a fallback default for keys that were never set.
 */
package beldenia.apps.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class BooleanPrefs {

    public static Boolean getBooleanPref(Context context, String preference, Boolean defaultValue) {
        String filename = "AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // The Boolean default is unboxed for getBoolean, so passing null throws, and a key stored
        // with another type throws ClassCastException.
        return prefs.getBoolean(preference, defaultValue);
    }// End of getBooleanPref().

    public static void setBooleanPref(Context context, String preference, Boolean value) {
        String filename = "AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(preference, value);
        editor.apply();
    }// End of setBooleanPref().
}
