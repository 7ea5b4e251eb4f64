/*
 * Keeps a SQLite-backed list of wallpaper images with cached thumbnails and rotates the device
 * wallpaper through them on an AlarmManager schedule. addToDatabase and copyFile record images,
 * getWallpapers and filterExisting read them back while pruning entries whose original file is
 * gone, and logMessage and getLog write and read an activity log in the same database. startJob
 * cancels and re-arms a repeating BR_Start broadcast from the saved interval. changeWallpaper
 * picks the next list entry on a background thread when forced or when the interval has passed.
 * Shared state lives in preferences: the master flag, the interval label, the last change time and
 * the last used list index.
 */
package beldenia.apps.shufflewallpapers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import beldenia.apps.mylibrary.BooleanPrefs;
import beldenia.apps.mylibrary.FileUtils;
import beldenia.apps.mylibrary.ImageUtils;
import beldenia.apps.mylibrary.MiscUtils;
import beldenia.apps.mylibrary.NumberPrefs;
import beldenia.apps.mylibrary.PrefsStore;
import beldenia.apps.mylibrary.WallpaperHelper;

public class WallpaperShuffler extends AppCompatActivity {

    public static final Boolean DEFAULT_FLAG = false;

    /**
     * Stores the original path, the thumbnail path and the insertion time in epoch milliseconds;
     * insert returns -1 when the row could not be added, and that value is passed back unchanged
     * so callers can test it.
     */
    public static long addToDatabase(Context context, String originalUri, String cacheUri) {
        WallpaperDatabaseHelper database_helper = new WallpaperDatabaseHelper(context);
        SQLiteDatabase db = database_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", originalUri);
        values.put("cache_uri", cacheUri);
        values.put("date", System.currentTimeMillis());
        Long id = db.insert("wallpapers", null, values);
        Log.i("MST_SW_DBHandler", ((id != -1) ? "Added to Database. ID: " + id : "Not added to database."));
        db.close();
        return id;
    }

    /**
     * Builds the cached thumbnail at cacheUri from the original image; any exception is logged and
     * turned into false, so callers never see it.
     */
    public static Boolean copyFile(String originalUri, String cacheUri) {
        Boolean success = true;
        try {
            ImageUtils.createThumbnail(originalUri, cacheUri);
        } catch (Exception e) {
            success = false;
            Log.e("MST_SW_Functions", "Exception 04.01.2019 17:19:27: " + e.toString());
        }
        return success;
    }

    /**
     * Reads rows through queryWallpapers and then drops, via filterExisting, each entry whose
     * original image file no longer exists, so the result may be shorter than the query and
     * reading it can delete database rows.
     */
    public static ArrayList<CachedWallpaper> getWallpapers(Context context, Integer limit, Integer id) {
        WallpaperDatabaseHelper database_helper = new WallpaperDatabaseHelper(context);
        ArrayList<CachedWallpaper> wallpapers = database_helper.queryWallpapers(limit, id);
        return filterExisting(context, wallpapers);
    }

    /**
     * Keeps the query order. For surviving entries a missing thumbnail is rebuilt, and the result
     * of that rebuild is ignored, so an entry stays even if its thumbnail could not be made;
     * entries with a missing original are removed from the database and their thumbnail deleted.
     */
    private static ArrayList<CachedWallpaper> filterExisting(Context context, ArrayList<CachedWallpaper> wallpapers) {
        ArrayList<CachedWallpaper> validWallpapers = new ArrayList<>();
        for (CachedWallpaper w : wallpapers) {
            File f = new File(w.mOriginalUri);
            if (f.exists()) {
                File cacheFile = new File(w.mCacheUri);
                if (!cacheFile.exists()) copyFile(w.mOriginalUri, w.mCacheUri);
                validWallpapers.add(w);
            } else {
                removeWallpaper(context, w);
            }
        }
        return validWallpapers;
    }

    /**
     * Logs the message and records it in the log table that the Logs screen shows.
     */
    public static void logMessage(Context context, String tag, String function, String message) {
        Log.i(tag, function + ": " + message);
        WallpaperDatabaseHelper database_helper = new WallpaperDatabaseHelper(context);
        SQLiteDatabase db = database_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("action_taken", function);
        values.put("description", message);
        values.put("date", System.currentTimeMillis());
        // The date is stored in epoch milliseconds, which getLog turns back into display text.
        db.insert("log", null, values);
        db.close();
    }

    public static boolean isMasterEnabled(Context context) {
        return BooleanPrefs.getBooleanPref(context, "Boolean_Master_Enabled", false);
    }

    /**
     * Deletes the cached thumbnail before the database row and leaves the original image alone;
     * the return value reports only the row deletion.
     */
    public static boolean removeWallpaper(Context context, CachedWallpaper cachedWallpaperObject) {
        Long id = cachedWallpaperObject.mDatabaseID;
        FileUtils.deleteFile(cachedWallpaperObject.mCacheUri);
        WallpaperDatabaseHelper database_helper = new WallpaperDatabaseHelper(context);
        return database_helper.deleteWallpaper(id);
    }

    public static boolean isHideSmallDozeNotice(Context context) {
        return BooleanPrefs.getBooleanPref(context, "Boolean_Notice_Hide_Small_Doze", false);
    }

    public static String getRandomCategory(Context mContext) {
        return PrefsStore.loadPref(mContext, "String_random_wallpaper_category", "Abstract");
    }

    /**
     * The list comes through getWallpapers, which already pruned missing originals via
     * filterExisting, so this second check only catches files removed in between; it returns the
     * original images, not the thumbnails.
     */
    public static ArrayList<File> getExistingFiles(Context context) {
        ArrayList<CachedWallpaper> wallpapers = getAllWallpapers(context);
        ArrayList<File> validUrlArrayList = new ArrayList<File>();
        for (CachedWallpaper wallpaper : wallpapers) {
            File file = new File(wallpaper.mOriginalUri);
            if (file.exists()) {
                validUrlArrayList.add(file);
            } else {
                removeWallpaper(context, wallpaper);
            }
        }
        return validUrlArrayList;
    }

    /**
     * Process-wide guard so the USER_PRESENT receiver is registered once; volatile makes a write
     * on one thread visible to others.
     */
    private static volatile boolean receiverRegistered = false;

    public static void registerUserPresentReceiver(Context mContext) {
        if (receiverRegistered) return;
        // Registering on the application context ties the receiver to the application rather than
        // to the calling activity.
        Context appContext = mContext.getApplicationContext();
        UserPresentBroadcastReceiver userPresentBroadcastReceiver = new UserPresentBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(userPresentBroadcastReceiver, intentFilter);
        Log.i("MST_SW_Functions", "25-02-2019: Registered Receiver");
        receiverRegistered = true;
    }

    public static Boolean hasWallpapers(Context context) {
        WallpaperDatabaseHelper databaseHelper = new WallpaperDatabaseHelper(context);
        return databaseHelper.hasWallpapers();
    }

    public static ArrayList<LogItem> getLog(Context context) {
        WallpaperDatabaseHelper logDbHelper = new WallpaperDatabaseHelper(context);
        SQLiteDatabase db = logDbHelper.getWritableDatabase();
        // Only the newest 100 entries are read, because rows are ordered by descending ID.
        final Integer limit = 100;
        Cursor cursor = db.rawQuery("SELECT * FROM log ORDER BY ID DESC " +
                ((limit != null) ? " LIMIT " + limit : "") + ";", null);
        ArrayList<LogItem> log_arraylist = new ArrayList<LogItem>();
        while (cursor.moveToNext()) {

            Long id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
            String action_taken = cursor.getString(cursor.getColumnIndexOrThrow("action_taken"));
            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            Long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
            SimpleDateFormat formatterSameYear = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);

            Timestamp timestamp = new Timestamp(date);
            String date_set;
            // Entries from the current calendar year omit the year (pattern dd MMM hh:mm a); older
            // entries use MMM dd, yyyy hh:mm a, both on a 12-hour clock with US month names.
            if (Integer.valueOf(yearFormat.format(timestamp)).equals(Calendar.getInstance().get(Calendar.YEAR)))
                date_set = formatterSameYear.format(timestamp);
            else date_set = formatter.format(timestamp);
            log_arraylist.add(new LogItem(id, action_taken, description, date_set));
        }
        cursor.close();
        db.close();

        return log_arraylist;
    }

    private static ArrayList<CachedWallpaper> getAllWallpapers(Context context) {
        return getWallpapers(context, 0, -1);
    }

    /**
     * Resolves the saved theme name to a style resource of this package and applies it only when
     * it differs from previousThemeName. An empty previousThemeName marks the first call, so the
     * theme is set without recreating the activity, while any other change recreates it; the
     * returned name is meant to be passed in on the next call.
     */
    public final String applyTheme(Context context, String previousThemeName) {
        String current_theme = PrefsStore.loadPref(context, "STRING_THEME", "My_Light_Blue_Theme_MD");
        if (!current_theme.equals(previousThemeName)) {
            int id = context.getResources().getIdentifier(current_theme, "style", context.getPackageName());
            context.setTheme(id);
            //Update Theme
            if (!previousThemeName.equals("")) {
                recreate();
            }
        }
        return current_theme;
    }

    /**
     * When set by the user, the new state is saved and used. Otherwise the saved master flag
     * decides, userEnabled is ignored, and nothing is scheduled if it is off.
     */
    public final void startJob(Context context, Boolean byUser, Boolean userEnabled) {

        String log_message = "";
        Boolean enable_timer;
        if (byUser) {
            log_message += "By User. ";
            //------ Save Boolean in Prefs
            BooleanPrefs.setBooleanPref(context, "Boolean_Master_Enabled", userEnabled);
            enable_timer = userEnabled;
            log_message += "Enabled/Disabled: " + enable_timer + "\n";

        } else {
            log_message += "Not By User. ";
            enable_timer = isMasterEnabled(context);
            log_message += "Enabled/Disabled: " + enable_timer + "\n";
            if (!enable_timer) {
                logMessage(context, "MST_SW_Functions", "start_job", log_message + "Schedule not enabled. Returning\n");
                return;
            }
        }
        // The saved interval label is converted to minutes; the first alarm fires that many
        // minutes from now and then repeats at the same spacing, e.g. 60 minutes gives 60 × 60 ×
        // 1000 = 3,600,000 ms.
        String category = PrefsStore.loadPref(context, "String_Frequency_Interval", "Every Hour");

        Integer minutes = MiscUtils.intervalMinutes(category);

        Calendar when = MiscUtils.calendarAfterMinutes(minutes);

        Intent intent = new Intent(context, BR_Start.class);
        // The same component and request code 0 yield a matching PendingIntent each time, so
        // cancel removes an alarm set by an earlier call before a new one is armed; when the user
        // disables the timer, this cancel is what stops the schedule.
        PendingIntent jobIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(jobIntent);


        if (enable_timer) {
            log_message += "Setting Repeating Alarm for: " + MiscUtils.formatTime(when.getTimeInMillis(), true) + "\n";
            Long alarmInterval = minutes * 60L * 1000L;
            MiscUtils.setRepeatingAlarm(context, when.getTimeInMillis(), alarmInterval, jobIntent, true);
        }

        if (byUser) {
            // reschedule is passed false so changeWallpaper does not call back into startJob,
            // which has just armed the alarm.
            if (enable_timer) {
                // changeNow true forces an immediate change instead of waiting for the interval.
                changeWallpaper(context, false, false, true);
                Toast.makeText(context, "Wallpaper will be set automatically at the specified interval.", Toast.LENGTH_LONG).show();
                log_message += "Timer enabled by user.\n";
            } else {
                Toast.makeText(context, "Random wallpapers disabled", Toast.LENGTH_LONG).show();
                log_message += "Timer disabled by user.\n";
            }
        }
        logMessage(context, "MST_SW_Functions", "start_job", log_message);
    }

    /**
     * Continues only when called from the widget or the master flag is on. A change happens if it
     * is forced by the widget or changeNow, or the interval has elapsed. Rescheduling and closing
     * follow regardless.
     */
    public final void changeWallpaper(Context context, Boolean reschedule, Boolean fromWidget, Boolean changeNow) {
        String log_message = "Change Wallpaper Called. ";
        if (fromWidget) {
            log_message += "Called from Widget. ";
            Toast.makeText(context, "Changing Wallpaper", Toast.LENGTH_SHORT).show();
        }
        // Without the widget, a disabled master flag ends the call before logging, rescheduling or
        // closing.
        if (!(fromWidget || BooleanPrefs.getBooleanPref(context, "Boolean_Master_Enabled", false))) {
            log_message += "Returning from function - Schedule Not Enabled. ";
            return;
        }

        Boolean runChangeWallpaper = false;
        if (fromWidget) runChangeWallpaper = true;
        if (changeNow) runChangeWallpaper = true;


        String frequencyString = PrefsStore.loadPref(context, "String_Frequency_Interval", "Every Hour");
        // Same interval label as startJob, converted to milliseconds.
        int frequencyMillis = MiscUtils.intervalMinutes(frequencyString) * 60 * 1000;

        // With no saved time the default 0 puts timeToChange far in the past, so a first call that
        // reaches this check changes the wallpaper.
        Long lastChangedTime = NumberPrefs.getLongPref(context, "Long_Wallpaper_Updated_Millisecond", 0L);
        // For example, a last change at T and a 60-minute interval give T + 3,600,000; a call at T
        // + 3,550,000 already qualifies because of the 60,000 ms slack below.
        Long timeToChange = lastChangedTime + frequencyMillis;

        log_message += "Next wallpaper change time: " + MiscUtils.formatTime(timeToChange, true) + "\n";

        log_message += "Current time: " + MiscUtils.formatTime(System.currentTimeMillis(), true) + "\n";

        // Allow one minute of alarm delivery slack
        if (timeToChange <= (System.currentTimeMillis() + 60000L)) {
            log_message += "Setting Wallpaper. ";
            runChangeWallpaper = true;
        } else {
            log_message += "Wallpaper cannot be changed. Time has not passed.";
        }


        logMessage(context, "MST_SW_Functions", "change_wallpaper", log_message);

        if (runChangeWallpaper) {
            // Selection and bitmap work run on a new thread, so the method goes on to reschedule
            // and may close the app before the wallpaper is actually set.
            Runnable r = new Runnable() {
                public void run() {
                    // The list is read again inside the thread and arrives already pruned of
                    // missing originals.
                    ArrayList<CachedWallpaper> arrayList = getWallpapers(context, 0, -1);

                    String log_message2 = "";

                    if (arrayList.size() != 0) {
                        log_message2 += "Changing wallpaper. Array size: " + arrayList.size() + "\n";
                        // Rotation continues from the saved index: with three wallpapers and a
                        // saved index of 2, the next index 3 wraps to 0. If entries were removed
                        // since the last run, the saved index may point past the shorter list,
                        // which the same wrap handles.
                        Integer lastWallpaperIndex = NumberPrefs.getIntPref(context, "Integer_Last_Wallpaper_Index_In_Array", 0);
                        Integer nextWallpaperIndex = lastWallpaperIndex + 1;
                        if (nextWallpaperIndex >= arrayList.size()) nextWallpaperIndex = 0;
                        File f = new File(arrayList.get(nextWallpaperIndex).mOriginalUri);
                        Boolean oneExtraIteration = false;
                        Boolean fileExists = false;
                        // Scans forward from the chosen index for an existing original, removing
                        // missing ones as it goes; reaching the last index wraps once to 0, and
                        // reaching it a second time with oneExtraIteration set stops the scan,
                        // leaving f on a missing file.
                        while (!fileExists) {
                            if (!f.exists()) {
                                log_message2 += "Removing file from selected array as it does not exists: " + arrayList.get(nextWallpaperIndex) + "\n";
                                removeWallpaper(context, arrayList.get(nextWallpaperIndex));

                                if (nextWallpaperIndex == (arrayList.size() - 1)) {
                                    // oneExtraIteration prevents us from an infinite loop.
                                    // If there is not even a single file that exists, do nothing.
                                    if (oneExtraIteration) {
                                        fileExists = true;
                                        break;
                                        //Do not set wallpaper. There are no files and re-enumerating will lead to infinite loop
                                    }
                                    nextWallpaperIndex = 0;
                                    oneExtraIteration = true;
                                } else nextWallpaperIndex++;
                                f = new File(arrayList.get(nextWallpaperIndex).mOriginalUri);
                            } else {
                                fileExists = true;
                                break;
                            }
                        }


                        // f.exists() tells a found file apart from an exhausted scan, since the
                        // loop exits the same way in both cases.
                        if (f.exists()) {

                            String new_wallpaper_path = arrayList.get(nextWallpaperIndex).mOriginalUri;
                            log_message2 += "Setting Wallpaper: " + new_wallpaper_path + "\n";

                            Bitmap bitmap = ImageUtils.loadBitmap(new_wallpaper_path);
                            WallpaperHelper.setWallpaper(context, bitmap);

                            // Save Last Wallpaper Index
                            NumberPrefs.setIntPref(context, "Integer_Last_Wallpaper_Index_In_Array", nextWallpaperIndex);

                            //Update the last changed time.
                            Long timeNow = System.currentTimeMillis();
                            Log.i("MST_SW_Functions", "18-12-18: Updating wallpaper change time.");
                            // The last change time is written under the same key that
                            // changeWallpaper reads through NumberPrefs; apply writes it
                            // asynchronously.
                            SharedPreferences.Editor editor = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
                            editor.putLong("Long_Wallpaper_Updated_Millisecond", timeNow);
                            editor.apply();
                        } else {
                            // If execution reaches this point, we have checked all the files in the directory
                            // and there was no file, so we do nothing.
                            log_message2 += "No file found to set as wallpaper.\n";
                        }
                    } else {
                        log_message2 += "Changing wallpaper. No images selected. Array is null.\n";
                    }
                    logMessage(context, "MST_SW_Functions", "change_wallpaper (Runnable)", log_message2);
                }
            };
            new Thread(r).start();
        }

        // Rescheduling goes through startJob as a non-user call, so its userEnabled argument is
        // ignored and the saved master flag decides; when on, the alarm is re-armed to fire one
        // interval from now.
        if (reschedule) startJob(context, false, true);
        if (fromWidget) closeApp(context);

    }

    /**
     * finishAffinity ends this activity and those below it in its task; the compat path casts
     * context, so on older versions it must be an Activity.
     */
    private void closeApp(Context context) {
        // If app is launched using widget, then close the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            ActivityCompat.finishAffinity((Activity) context);
        }
    }

    /**
     * Because the call is not by the user, the enabled argument has no effect; startJob rereads
     * the master flag and re-arms or skips the alarm accordingly.
     */
    public final void refreshSchedule(Context context) {
        Boolean enabled = BooleanPrefs.getBooleanPref(context, "Boolean_Master_Enabled", false);
        startJob(context, false, enabled);
    }

}
