/*
 * Reads and writes int and long values by key in the same private "AppPrefs" SharedPreferences
 * file used for booleans, with a fallback default for keys that were never set.
 */
package beldenia.apps.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class NumberPrefs {

    public static Long getLongPref(Context context, String preference, Long defaultValue) {
        String filename = "AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return prefs.getLong(preference, defaultValue);
    }// End of getLongPref().

    public static void setIntPref(Context context, String preference, Integer value) {
        String filename = "AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(preference, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getIntPref already sees the new value.
        editor.apply();
    }// End of setIntPref().

    public static Integer getIntPref(Context context, String preference, Integer defaultValue) {
        String filename = "AppPrefs";
        SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        // The Integer default is unboxed for getInt, so null throws, and a key stored as a long or
        // another type throws ClassCastException.
        return prefs.getInt(preference, defaultValue);
    }// End of getIntPref().
}
