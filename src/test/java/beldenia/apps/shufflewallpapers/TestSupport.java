package beldenia.apps.shufflewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts screens the way Android does, from the manifest, and reads what the app left behind. */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for the given activity, resolved through the manifest. */
    static Intent launcherIntent(Class<? extends Activity> activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(activity.getName())) {
                return new Intent(main).setClassName(app(), info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("no launcher entry for " + activity.getName());
    }

    /** MainActivity as the launcher starts it. */
    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent(MainActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The receiver registry is static, as in one process; each test is a fresh process. */
    static void newProcess() throws Exception {
        Field registered = WallpaperShuffler.class.getDeclaredField("receiverRegistered");
        registered.setAccessible(true);
        registered.set(null, false);
    }

    /** Picasso finds its context through the provider the manifest declares, as at app start. */
    static void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "beldenia.apps.shufflewallpapers.com.squareup.picasso");
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void click(Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertTrue(tag, view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** A real PNG of the given size in the device's Pictures folder. */
    static File image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return image(name, bitmap);
    }

    /** The bitmap as a PNG in the device's Pictures folder. */
    static File image(String name, Bitmap bitmap) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Two chosen images, 40x30 and 50x20, recorded as the picker's result would record them. */
    static File[] chooseTwoImages() throws Exception {
        File first = image("first.png", 40, 30, Color.RED);
        File second = image("second.png", 50, 20, Color.BLUE);
        WallpaperShuffler.addToDatabase(app(), first.getPath(), first.getPath() + ".thumb.png");
        WallpaperShuffler.addToDatabase(app(), second.getPath(), second.getPath() + ".thumb.png");
        return new File[]{first, second};
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The clock stands still until moved: delayed work (Picasso's batches) needs it moved.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    static Bitmap awaitWallpaper() throws InterruptedException {
        await("wallpaper set", () -> wallpaper() != null);
        return wallpaper();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE));
    }

    /** The one repeating alarm, which must fire BR_Start at the given interval. */
    static void assertAlarmEvery(int minutes) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(minutes * 60000L, scheduled.get(0).getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(BR_Start.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
    }
}
