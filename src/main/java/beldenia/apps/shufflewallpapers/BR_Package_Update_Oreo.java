/*
 * Rebuilds the wallpaper schedule on every broadcast it receives, without checking the intent's
 * action or data.
 */
package beldenia.apps.shufflewallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BR_Package_Update_Oreo extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MST_SW_Pack_Update_OREO", "Oreo: My Package Updated");
        WallpaperShuffler shuffler = new WallpaperShuffler();
        shuffler.refreshSchedule(context);
    }
}
