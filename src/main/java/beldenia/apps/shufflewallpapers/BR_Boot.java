/*
 * Rebuilds the wallpaper schedule after boot. Before Oreo it acts only on boot completion,
 * registering the user-present receiver, refreshing the schedule and logging. On Oreo and later it
 * hands every broadcast to Boot_Oreo.
 */
package beldenia.apps.shufflewallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restores the wallpaper schedule when boot is completed.
 * From Oreo on, Boot_Oreo does the work instead.
 */
public class BR_Boot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MST_SW_Boot_Non_OREO", "Booted: Received action: " + intent.getAction());
        // On Oreo and later the action is not checked here, and Boot_Oreo gets a fresh empty
        // Intent rather than the received one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Boot_Oreo.startAfterBoot(context, new Intent());
        } else {
            if (intent == null) return;
            if (intent.getAction() == null) return;
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                WallpaperShuffler.registerUserPresentReceiver(context);
                WallpaperShuffler shuffler = new WallpaperShuffler();
                shuffler.refreshSchedule(context);

                WallpaperShuffler.logMessage(context, "MST_SW_Boot_Non_OREO",
                        "Starting Job",
                        "Starting Job from " + this.getClass().toString());
            }
        }
    }
}
