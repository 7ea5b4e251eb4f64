/*
 * Joins string lists into one delimited string, and splits a stored setting back into a list that
 * it reads through PrefsStore.
 */
package beldenia.apps.mylibrary;

import android.content.Context;

import java.util.ArrayList;

public final class StringLists {

    /**
     * Returns null for a null or empty list, and an empty string when every entry is blank; for
     * example a, blank, b joined with ", " in quotes gives 'a', 'b'.
     */
    public static String join(ArrayList<String> whatToAdd, String splitWith, Boolean putInQuotes) {
        String addTo = "";

        // If the list is null.
        if (whatToAdd == null) return null;

        // Size is zero.
        if (whatToAdd.size() == 0) return null;

        // Blank strings are skipped.
        Boolean hasAdded = false;
        for (int i = 0; i < whatToAdd.size(); i++) {
            if (!whatToAdd.get(i).equals("")) {
                // Only need split with when something was added before.
                if (hasAdded) {
                    addTo = addTo + splitWith;
                }
                if (putInQuotes) addTo = addTo + "'";
                addTo = addTo + whatToAdd.get(i);
                if (putInQuotes) addTo = addTo + "'";
                hasAdded = true;
            }
        }
        return addTo;
    }

    public static ArrayList<String> loadSplitList(Context con, String settingName, String splitWith) {

        ArrayList<String> splitList = new ArrayList<>();
        String settingVal = PrefsStore.loadPref(con, settingName, "");
        // split takes a regular expression and drops trailing empty pieces, so an unset setting
        // gives one blank entry, while a value made only of separators gives none.
        String[] allString = settingVal.split(splitWith);

        if (allString.length == 0) {
            return null;
        } else {
            for (String oneString : allString) {
                splitList.add(oneString);
            }
            return splitList;
        }
    }
}
