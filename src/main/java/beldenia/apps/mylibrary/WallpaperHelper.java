package beldenia.apps.mylibrary;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public final class WallpaperHelper {

    /**
     * Sets the wallpaper and returns an error message, empty on success.
     */
    public static String setWallpaper(Context curActovity, Bitmap wallHelper) {
        // Empty means success; callers test for an empty message rather than null.
        String errorMessage = "";
        // Invalid wallpaper to set.
        if (wallHelper == null) {
            errorMessage += "Bitmap is null. Can't set wallpaper. ";
            return errorMessage;
        }

        // Setting wallpaper with new bitmap.
        WallpaperManager wallManager = WallpaperManager.getInstance(curActovity);
        try {
            wallManager.setBitmap(wallHelper);
        } catch (IOException e) {
            // Only IOException is caught; any other exception from setBitmap propagates to the
            // caller.
            errorMessage += e.toString();
            e.printStackTrace();
        }
        return errorMessage;
    }
}
