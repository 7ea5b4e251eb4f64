/*
 * Handles boot on Oreo and later. startAfterBoot queues a job for this service, then registers the
 * user-present receiver and refreshes the schedule directly in the caller.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class Boot_Oreo extends JobIntentService {
    public static void startAfterBoot(Context context, Intent intent) {
        Log.i("MST_SW_Boot_Oreo", "Boot Completed - After Oreo");
        // JobIntentService needs every enqueue for one class to use the same job id, here 1.
        enqueueWork(context, Boot_Oreo.class, 1, intent);

        WallpaperShuffler.registerUserPresentReceiver(context);
        WallpaperShuffler shuffler = new WallpaperShuffler();
        shuffler.refreshSchedule(context);

        WallpaperShuffler.logMessage(context, "MST_SW_Boot_Oreo",
                "Starting Job",
                "Starting Job from " + context.getClass().toString());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The rescheduling is done in startAfterBoot.
    }
}
