// Stand-in for Firebase crash reporting (not served here): it only logs the message.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
