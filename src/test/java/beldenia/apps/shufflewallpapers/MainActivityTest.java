/*
 * Exercises MainActivity and the screens it opens, under Robolectric with native graphics. Each
 * test starts from newProcess(). Tests save preferences through BooleanPrefs, PrefsStore or
 * NumberPrefs before startMain() to shape what the screen restores. They then act by clicking
 * views found by id or tag. They check the outcome in preferences, the scheduled alarms, the
 * wallpaper that was set, toasts and started intents. The two images from chooseTwoImages differ
 * in width, and the 50x20 one is the second in the rotation.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.esafirm.imagepicker.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import beldenia.apps.mylibrary.BooleanPrefs;
import beldenia.apps.mylibrary.DisableBatteryOptimize;
import beldenia.apps.mylibrary.MiscUtils;
import beldenia.apps.mylibrary.NumberPrefs;
import beldenia.apps.mylibrary.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void freshProcess() throws Exception {
        // Run before every test, because each test expects no master flag, alarm or wallpaper left
        // over from another.
        newProcess();
    }

    @Test
    public void startsFromLauncherWithItsControls() {
        MainActivity activity = startMain();

        assertNotNull(activity.findViewById(R.id.pref_master_enable));
        assertNotNull(activity.findViewById(R.id.pref_shuffle_on_device_unlock));
        Spinner interval = activity.findViewById(R.id.SP_Interval);
        // Nine interval labels, with "Every Hour" selected by default, which matches the 60-minute
        // alarm the other tests expect.
        assertEquals(9, interval.getCount());
        assertEquals("Every Hour", interval.getSelectedItem().toString());
        // These controls are found by tag rather than by id.
        for (String tag : new String[]{"BT_Open_Image_Selection_Page", "BT_Open_Image_Removal_Page",
                "Library_Battery_Optimize", "Hide_Notice_Small_Doze", "add_widget"}) {
            assertNotNull(tag, activity.getWindow().getDecorView().findViewWithTag(tag));
        }
        // Starting the screen stores a positive device width. RandomWallpaperTest depends on this
        // before it launches its own screen.
        assertTrue(NumberPrefs.getIntPref(activity, "Integer_Device_Width", 0) > 0);
        System.out.println("MainActivity is up: " + activity.getTitle() + ", interval " + interval.getSelectedItem());
    }

    @Test
    public void masterSwitchOnSchedulesAndChangesWallpaperNow() throws Exception {
        chooseTwoImages();
        MainActivity activity = startMain();

        ((Switch) activity.findViewById(R.id.pref_master_enable)).performClick();

        // A single click stores the master flag, schedules the hourly alarm and sets a wallpaper
        // straight away.
        assertTrue(WallpaperShuffler.isMasterEnabled(activity));
        assertAlarmEvery(60);
        Bitmap set = awaitWallpaper();
        // The rotation starts after index 0, at the second image.
        assertEquals(50, set.getWidth());
        assertEquals(20, set.getHeight());
        // With images chosen, the no-images warning is not shown.
        assertFalse(ShadowToast.showedToast("Please choose at least one image to shuffle wallpapers."));
    }

    @Test
    public void masterSwitchWithoutImagesWarnsAndOffCancels() {
        MainActivity activity = startMain();
        Switch master = activity.findViewById(R.id.pref_master_enable);

        master.performClick();
        // Without images, the switch still turns on and schedules the hourly alarm, but warns with
        // a toast.
        assertTrue(ShadowToast.showedToast("Please choose at least one image to shuffle wallpapers."));
        assertAlarmEvery(60);

        // A second click turns the master off, cancels every alarm and toasts that shuffling is
        // disabled.
        master.performClick();
        assertFalse(WallpaperShuffler.isMasterEnabled(activity));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("Random wallpapers disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedMasterIsRestoredWithoutRescheduling() {
        // Preferences saved before start play the part of an earlier session.
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
        PrefsStore.savePref(app(), "String_Frequency_Interval", "Every 6 Hours");

        MainActivity activity = startMain();

        assertTrue(((Switch) activity.findViewById(R.id.pref_master_enable)).isChecked());
        assertEquals("Every 6 Hours", ((Spinner) activity.findViewById(R.id.SP_Interval)).getSelectedItem());
        assertEquals("Every 6 Hours", PrefsStore.loadPref(app(), "String_Frequency_Interval", ""));
        // Restoring the saved state must neither schedule an alarm nor set a wallpaper.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(wallpaper());
    }

    @Test
    public void intervalPickedByTheUserReschedules() {
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
        MainActivity activity = startMain();
        Spinner interval = activity.findViewById(R.id.SP_Interval);

        // The touch comes before the selection so the screen treats the change as the user's. A
        // selection set on restore, as in the test above, does not reschedule.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Index 5 is "Every 4 Hours", which is 240 minutes in the interval table.
        interval.setSelection(5);
        ShadowLooper.idleMainLooper();

        assertEquals("Every 4 Hours", PrefsStore.loadPref(app(), "String_Frequency_Interval", ""));
        assertAlarmEvery(240);
    }

    @Test
    public void unlockChangesWallpaperOnlyWhenMasterAndUnlockAreOn() throws Exception {
        chooseTwoImages();
        MainActivity activity = startMain();

        ((Switch) activity.findViewById(R.id.pref_shuffle_on_device_unlock)).performClick();
        // The unlock switch only stores its preference.
        assertTrue(BooleanPrefs.getBooleanPref(app(), "BOOLEAN_SHUFFLE_ON_DEVICE_UNLOCK", false));
        // With unlock on but the master off, a user-present broadcast sets no wallpaper. The sleep
        // gives any background change time to appear.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        assertNull(wallpaper());

        // Once the master is on as well, the same broadcast sets the second image, the one 50
        // wide.
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertEquals(50, awaitWallpaper().getWidth());
    }

    @Test
    public void pickedImagesAreCachedAsThumbnailsAndRecorded() throws Exception {
        // Storage is granted first, so the click opens the picker instead of asking for permission
        // as in the next test.
        grantStorage();
        File saved = chooseTwoImages()[0];
        File a = image("a.png", 600, 400, 0xff336699);
        File b = image("b.png", 300, 500, 0xff996633);
        MainActivity activity = startMain();

        click(activity, "BT_Open_Image_Selection_Page");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(553, picker.requestCode);
        // Images already recorded are handed to the picker in its "excluded" list.
        assertTrue(picker.intent.getStringArrayListExtra("excluded").contains(saved.getAbsolutePath()));

        ArrayList<Image> chosen = new ArrayList<>();
        chosen.add(new Image(a.getPath()));
        chosen.add(new Image(b.getPath()));
        // The two picked images come back as the "selectedImages" list in an OK result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selectedImages", chosen));

        File cache = new File(MiscUtils.getPicturesDirectory(), ".Shuffle Wallpapers");
        // The rows are written in the background, so the test waits for four: the two chosen
        // earlier at positions 0 and 1, then the new ones in pick order.
        await("both recorded", () -> WallpaperShuffler.getWallpapers(app(), 0, -1).size() == 4);
        List<CachedWallpaper> rows = WallpaperShuffler.getWallpapers(app(), 0, -1);
        assertEquals(a.getPath(), rows.get(2).mOriginalUri);
        // Thumbnails go to ".Shuffle Wallpapers" as wallpaper_N.png. N runs 0 and 1 across these
        // two picks, while the save count goes from 0 to 2.
        assertEquals(new File(cache, "wallpaper_0.png").getPath(), rows.get(2).mCacheUri);
        assertEquals(b.getPath(), rows.get(3).mOriginalUri);
        assertEquals(new File(cache, "wallpaper_1.png").getPath(), rows.get(3).mCacheUri);
        assertEquals(2, (int) NumberPrefs.getIntPref(app(), "Integer_Automatic_Save_Count", 0));
        Bitmap thumbnail = android.graphics.BitmapFactory.decodeFile(rows.get(3).mCacheUri);
        assertEquals(256, thumbnail.getWidth());
        assertEquals(256, thumbnail.getHeight());
    }

    @Test
    public void pickerAsksForStoragePermissionAndExplainsADenial() {
        MainActivity activity = startMain();

        click(activity, "BT_Open_Image_Selection_Page");
        // Without storage permission, the click asks for it instead of opening the picker.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial is answered with a toast that explains the need.
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("We need storage permission to show image picker.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryScreenSaysWhetherTheAppIsExempt() {
        MainActivity activity = startMain();
        // The big doze notice is shown while the app is not exempt from battery optimization.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_big_doze_notice).getVisibility());

        click(activity, "Library_Battery_Optimize");
        Intent doze = shadowOf(activity).getNextStartedActivity();
        // The button opens DisableBatteryOptimize and passes the app's package name as an extra.
        assertEquals(DisableBatteryOptimize.class.getName(), doze.getComponent().getClassName());
        assertEquals(app().getPackageName(), doze.getStringExtra("STRING_BATTERY_OPTIMIZE_PACKAGE_NAME"));

        DisableBatteryOptimize screen = Robolectric.buildActivity(DisableBatteryOptimize.class, doze).setup().get();
        Button settings = screen.findViewById(R.id.BT_openPowerSettings);
        // While the app is not exempt, the screen shows the failure text and a visible button. The
        // button opens the system battery-optimization settings for a result.
        assertEquals(activity.getString(R.string.Battery_Optimize_Failure),
                ((TextView) screen.findViewById(R.id.TV_stop_battery_optimize)).getText().toString());
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Once the app is marked exempt, a freshly built screen shows the success text and hides
        // the button.
        shadowOf(app().getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        screen = Robolectric.buildActivity(DisableBatteryOptimize.class, doze).setup().get();
        assertEquals(activity.getString(R.string.Battery_Optimize_Success),
                ((TextView) screen.findViewById(R.id.TV_stop_battery_optimize)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.BT_openPowerSettings).getVisibility());

        // The light theme asked for, and then no accent given, keep the light blue theme.
        Intent light = new Intent(doze).putExtra("BOOLEAN_BATTERY_OPTIMIZE_DARK_THEME", false);
        assertEquals(R.style.My_Light_Blue_Theme_MD,
                Robolectric.buildActivity(DisableBatteryOptimize.class, light).setup().get().getThemeResId());
        light.removeExtra("STRING_BATTERY_OPTIMIZE_ACCENT_COLOR");
        assertEquals(R.style.My_Light_Blue_Theme_MD,
                Robolectric.buildActivity(DisableBatteryOptimize.class, light).setup().get().getThemeResId());

        // Started with no extras, the screen finishes itself during create.
        assertTrue(Robolectric.buildActivity(DisableBatteryOptimize.class).create().get().isFinishing());
    }

    @Test
    public void smallDozeNoticeCanBeHidden() {
        // The small notice shows when the master is on.
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
        MainActivity activity = startMain();
        View small = activity.findViewById(R.id.layout_small_doze_notice);
        assertEquals(View.VISIBLE, small.getVisibility());

        // Hiding stores the choice and hides the view at once.
        click(activity, "Hide_Notice_Small_Doze");

        assertTrue(WallpaperShuffler.isHideSmallDozeNotice(app()));
        assertEquals(View.GONE, small.getVisibility());
    }

    @Test
    public void shortcutStartsTheWidgetWhichChangesWallpaperAndCloses() throws Exception {
        chooseTwoImages();
        MainActivity activity = startMain();

        // The button pins exactly one shortcut, labelled "Change Wallpaper", whose intent starts
        // the widget activity.
        click(activity, "add_widget");
        List<ShortcutInfo> pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Change Wallpaper", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(widget.class.getName(), shortcut.getComponent().getClassName());

        // The widget sets the next image (width 50) and finishes. With the master off, it leaves
        // no alarm behind.
        widget shown = Robolectric.buildActivity(widget.class, shortcut).setup().get();
        assertEquals(50, awaitWallpaper().getWidth());
        assertTrue(shown.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // With the master on, the same shortcut also schedules the hourly alarm again.
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
        Robolectric.buildActivity(widget.class, shortcut).setup();
        assertAlarmEvery(60);
    }
}
