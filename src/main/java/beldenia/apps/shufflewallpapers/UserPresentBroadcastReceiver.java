/*
 * Reacts to device broadcasts. On an unlock it changes the wallpaper only when both the master
 * switch and the shuffle-on-unlock preference are set. Screen-off and shutdown broadcasts are
 * received but do nothing.
 */
package beldenia.apps.shufflewallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import beldenia.apps.mylibrary.BooleanPrefs;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MST_SW_UserPresentBR", "BroadCast Received: " + intent.getAction());

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // nothing to do when the screen turns off
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // A fresh WallpaperShuffler is created for each unlock, even when a check below
            // returns before using it.
            WallpaperShuffler shuffler = new WallpaperShuffler();

            Log.i("MST_SW_Functions", "24-02-2019: Screen Unlocked.");

            // Both preferences default to false, so with nothing stored an unlock leaves the
            // wallpaper unchanged.
            if (!BooleanPrefs.getBooleanPref(context, "Boolean_Master_Enabled", false)) {
                Log.i("MST_SW_Functions", "25-02-2019: Returning. Master not enabled");
                return;
            }

            if (BooleanPrefs.getBooleanPref(context, "BOOLEAN_SHUFFLE_ON_DEVICE_UNLOCK", false)) {
                Log.i("MST_SW_Functions", "24-02-2019: Changing Wallpaper");
                shuffler.changeWallpaper(context, false, false, true);
            }

        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            // nothing to do on shutdown
        }
    }
}
