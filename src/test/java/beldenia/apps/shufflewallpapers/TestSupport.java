package beldenia.apps.shufflewallpapers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts screens and delivers broadcasts the way Android does, from the manifest. */
final class TestSupport {

    /** The launcher's intent for the given activity, resolved through the manifest. */
    static Intent launcherIntent(Class<? extends Activity> activity) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(activity.getName())) {
                return new Intent(main).setClassName(context, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        assertEquals("launcher entry for " + activity.getName(), 1, 0);
        return null;
    }
}
