// Stand-in for the Fabric crash-reporting service (not served here): it only logs the kits it is
// started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Started with " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
