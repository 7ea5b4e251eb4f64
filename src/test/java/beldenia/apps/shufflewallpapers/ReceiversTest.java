/*
 * Sends the broadcasts the app's receivers handle: the BR_Start alarm intent, boot, the app's own
 * update and a package replacement carrying a package URI. send() broadcasts and idles the main
 * looper; deliver() calls each matching manifest receiver by hand. Tests check whether the
 * wallpaper changed, the saved change time and index, and the alarms left scheduled. The 40-wide
 * image is first in the rotation and the 50-wide one second.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import beldenia.apps.mylibrary.BooleanPrefs;
import beldenia.apps.mylibrary.NumberPrefs;

/** The broadcasts Android sends to the receivers the manifest declares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiversTest {

    @Before
    public void freshProcess() throws Exception {
        newProcess();
    }

    private static void send(Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper runs the queued delivery before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** As Android delivers it: to each receiver the manifest declares for it (Robolectric matches
     *  manifest receivers on the action alone, so a broadcast with data would reach none). */
    private static void deliver(Intent intent) throws Exception {
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app(), intent);
        }
    }

    private static void masterOn() {
        BooleanPrefs.setBooleanPref(app(), "Boolean_Master_Enabled", true);
    }

    private static long lastChange() {
        return NumberPrefs.getLongPref(app(), "Long_Wallpaper_Updated_Millisecond", 0L);
    }

    @Test
    public void alarmSetsTheNextImageOnceTheIntervalHasPassed() throws Exception {
        chooseTwoImages();
        masterOn();
        // Marking index 1 as the last one set means the next change wraps around. refreshSchedule
        // then schedules the alarm that is fired below.
        NumberPrefs.setIntPref(app(), "Integer_Last_Wallpaper_Index_In_Array", 1);
        new WallpaperShuffler().refreshSchedule(app());
        PendingIntent alarm = alarms().getNextScheduledAlarm().operation;

        long before = System.currentTimeMillis();
        // Sending the alarm's PendingIntent delivers the same intent the alarm would.
        alarm.send();
        ShadowLooper.idleMainLooper();

        // Index 1 was the last one set, so the rotation wraps to the first image.
        assertEquals(40, awaitWallpaper().getWidth());
        // The saved change time is at least the moment before firing, and the index moves to 0.
        await("time saved", () -> lastChange() >= before);
        assertEquals(0, (int) NumberPrefs.getIntPref(app(), "Integer_Last_Wallpaper_Index_In_Array", -1));
        assertAlarmEvery(60);
    }

    @Test
    public void alarmBeforeTheIntervalOrWithMasterOffChangesNothing() throws Exception {
        chooseTwoImages();
        // With the master off, BR_Start sets nothing and schedules nothing.
        send(new Intent(app(), BR_Start.class));
        Thread.sleep(200);
        assertNull(wallpaper());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        masterOn();
        long recent = System.currentTimeMillis() - 60000L;
        // This is written to "AppPrefs", the file lastChange() reads back. A change one minute ago
        // is within the hourly interval, so the receiver skips changing but still reschedules.
        app().getSharedPreferences("AppPrefs", 0).edit().putLong("Long_Wallpaper_Updated_Millisecond", recent).commit();
        send(new Intent(app(), BR_Start.class));
        Thread.sleep(200);
        assertNull(wallpaper());
        assertEquals(recent, lastChange());
        assertAlarmEvery(60);
    }

    @Test
    public void bootAndUpdateRebuildTheScheduleWhenMasterIsOn() throws Exception {
        // With the master off, none of the three broadcasts schedules anything.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName())));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        masterOn();
        // Another package's replacement is ignored even with the master on. Only a URI naming this
        // app reschedules.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName())));
        assertAlarmEvery(60);
    }

    @Test
    public void bootRebuildsTheSchedule() {
        masterOn();
        // Boot alone, with the master on, puts the hourly alarm back.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertAlarmEvery(60);
    }

    @Test
    public void ownUpdateRebuildsTheSchedule() {
        masterOn();
        // The app's own update, with the master on, puts the hourly alarm back.
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertAlarmEvery(60);
    }
}
