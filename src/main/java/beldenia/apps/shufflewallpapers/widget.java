/*
 * Activity that, once created, forces a wallpaper change, restarts the schedule and closes its
 * task.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.os.Bundle;

public class widget extends WallpaperShuffler {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.changeWallpaper(getApplicationContext(), true, true, true);
    }

}
