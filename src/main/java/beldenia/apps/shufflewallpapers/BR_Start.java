/*
 * Changes the wallpaper once for each broadcast that reaches it, passing true, false, false to
 * WallpaperShuffler.changeWallpaper.
 */
package beldenia.apps.shufflewallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BR_Start extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MST_SW_BR_Start", "Broadcast Received. Changing Wallpaper");
        WallpaperShuffler shuffler = new WallpaperShuffler();
        shuffler.changeWallpaper(context,
                true, false, false);
    }
}
