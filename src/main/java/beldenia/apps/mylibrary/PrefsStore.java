/*
 * Stores and reads string settings by name in one private shared-preferences file, so loadPref
 * returns what savePref last wrote under the same name.
 */
package beldenia.apps.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

    public static void savePref(Context con, String settingName, String settingValue) {
        // Both methods must use the same file name "AppPrefs".
        SharedPreferences settingFile = con.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingFile.edit();
        editor.putString(settingName, settingValue);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // loadPref right after already sees the new value.
        editor.apply();
    }

    public static String loadPref(Context con, String settingName, String defaultValue) {
        SharedPreferences settingFile = con.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String settingValue = settingFile.getString(settingName, defaultValue);
        return settingValue;
    }
}
