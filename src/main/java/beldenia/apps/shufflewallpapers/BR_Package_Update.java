/*
 * Rebuilds the wallpaper schedule when a package broadcast names this app's own package.
 */
package beldenia.apps.shufflewallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class BR_Package_Update extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();

        Log.i("MST_SW_BR_Pack_Up", "Some Package Updated");
        if(uri == null) return;
        // The data URI reads package:<name>, so an update of any other package fails this match
        // and is ignored.
        if (uri.toString().equals("package:" + context.getPackageName())) {
            // package has been updated
            Log.i("MST_SW_BR_Pack_Up", "My Package Updated");
            WallpaperShuffler shuffler = new WallpaperShuffler();
            shuffler.refreshSchedule(context);
        }
    }
}
