package beldenia.apps.mylibrary;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public final class WallpaperHelper {

    /**
     * Sets the wallpaper and returns an error message, empty on success.
     */
    public static String setWallpaper(Context context, Bitmap bitmap) {
        // Empty means success; callers test for an empty message rather than null.
        String errorMessage = "";
        // Invalid wallpaper to set.
        if (bitmap == null) {
            errorMessage += "Bitmap is null. Can't set wallpaper. ";
            return errorMessage;
        }

        // Setting wallpaper with new bitmap.
        WallpaperManager wallManager = WallpaperManager.getInstance(context);
        try {
            wallManager.setBitmap(bitmap);
        } catch (IOException e) {
            // Only IOException is caught; any other exception from setBitmap propagates to the
            // caller.
            errorMessage += e.toString();
            e.printStackTrace();
        }
        return errorMessage;
    }
}
