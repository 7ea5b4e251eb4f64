package beldenia.apps.mylibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public final class MiscUtils {

    /**
     * Maps a schedule label to minutes, for example "Every 6 Hours" gives 360. Any label not
     * listed, including "Every Hour", gives 60. A null label throws, because a switch on a null
     * String throws NullPointerException.
     */
    public static int intervalMinutes(String interval) {
        // Just getting the interval from the text.
        Integer Interval_Minutes = 0;
        switch (interval) {
            case "Every 12 Hours":
                Interval_Minutes = 720;
                break;
            case "Every 6 Hours":
                Interval_Minutes = 360;
                break;
            case "Every 4 Hours":
                Interval_Minutes = 240;
                break;
            case "Every 2 Hours":
                Interval_Minutes = 120;
                break;
            case "Every Hour":
            // The default shares the hourly branch, so an unknown or misspelled label quietly
            // schedules hourly.
            default:
                Interval_Minutes = 60;
                break;
            case "Every 15 Minutes":
                Interval_Minutes = 15;
                break;
            case "Every 5 Minutes":
                Interval_Minutes = 5;
                break;
            case "Every Minute":
                Interval_Minutes = 1;
                break;
            case "Every Day":
                Interval_Minutes = 1440;
                break;
        }

        Log.i("MST_LIB_functions_misc", "Alarm: " + interval);
        return Interval_Minutes;
    }


    /*
        Checks if we have a permission, optionally requesting it when we don't.
    */
    public static Boolean requestPermission(Context context, String permission, Boolean requestIfNot, Integer requestCode) {
        // Determine which permission activity is trying to find.
        permission = "android.permission." + permission;

        // Pass the permission name without the prefix, for example "READ_EXTERNAL_STORAGE". Below
        // M, permissions are granted at install, so the result is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checking if we have permission.
            if (ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i("MST_LIB_functions_misc", "02-02-19 11:19 AM: We have the permission.");
                return true;
            } else {
                // request from user.
                if (requestIfNot) {
                    // Requesting casts the context to Activity, so requestIfNot may be true only
                    // when an Activity is passed. The user's answer arrives later in
                    // onRequestPermissionsResult; this call still returns false.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                }

                return false;
            }
        } else {
            // Must be older OS. Permission Granted on installation.
            return true;
        }
    }


    public static String getPicturesDirectory() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * Returns {longer side, shorter side}, for example {1920, 1080} for a 1080x1920 display. When
     * preferPortrait is set and the device is not in portrait, the order flips to {1080, 1920}.
     */
    public static int[] getScreenSize(Context context, Boolean preferPortrait) {
        // Getting Width and Height
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        android.graphics.Point p = new android.graphics.Point();
        // From KitKat the real size includes the system bars. Older versions report only the app's
        // usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            d.getRealSize(p);
        } else {
            d.getSize(p);
        }

        // Got the values, will store it initially.
        // We're checking which is height and which is width.
        int screenHeight = 0;
        int screenWidth = 0;
        // Sorting by length makes the result independent of how the display is currently rotated.
        if (p.y > p.x) {
            screenHeight = p.y;
            screenWidth = p.x;
        } else {
            screenHeight = p.x;
            screenWidth = p.y;
        }

        // Making one array to return.
        int[] screenSize = {screenHeight, screenWidth};

        //Need portrait, Not portrait, Swap the locations.
        if (preferPortrait) {
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                screenSize[0] = screenWidth;
                screenSize[1] = screenHeight;
            }
        }

        return screenSize;
    }

    /**
     * The scale is the display's logical density, its dpi bucket over 160. For example, 320 dpi
     * gives 2.0, so 10 dp becomes 20 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Keeps today's date and seconds and moves only the hour and minute.
     */
    public static Calendar calendarAfterMinutes(Integer minutesAfterCurrent) {
        // Getting time for this calendar.
        Calendar rightNow = Calendar.getInstance();

        // Converting entire time to minutes.
        Integer hourNow = rightNow.get(Calendar.HOUR_OF_DAY);
        Integer minuteNow = rightNow.get(Calendar.MINUTE);

        // Example: at 23:50 plus 20 minutes, the total is 1450, giving hour 24 and minute 10. A
        // lenient Calendar rolls this into 00:10 the next day.
        Integer allMinutesNow = hourNow * 60 + minuteNow + minutesAfterCurrent;

        // Converting minutes to hour and minute.
        // If minutes are greater than 60, for example, 87 minutes later maybe
        // Then allMinutesNow = 60 + 27 = 87.
        // 27 will go in custom minutes; & 60 / 60 will go inside Custom Hour.
        Integer customHour = allMinutesNow / 60;
        Integer customMinute = allMinutesNow % 60;

        rightNow.set(Calendar.HOUR_OF_DAY, customHour);
        rightNow.set(Calendar.MINUTE, customMinute);

        return rightNow;
    }

    /**
     * Formats as hh:mm[:ss] AM/PM. For example, 13:05:09 becomes "01:05:09 PM", 12:30 becomes
     * "12:30 PM", and 00:15 becomes "00:15 AM".
     */
    public static String formatTime(Long timeMilliSeconds, Boolean includeSeconds) {
        // Getting AM PM ETC for this time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSeconds);

        // Getting necessary Information of hour, minute and seconds.
        Integer hour = cal.get(Calendar.HOUR_OF_DAY);
        Integer minute = cal.get(Calendar.MINUTE);
        // -1 marks "no seconds" for the check further down; a real second is never negative.
        Integer second = includeSeconds ? cal.get(Calendar.SECOND) : -1;

        String amPM = "AM";
        if (hour >= 12) {
            // Then definitely PM.
            amPM = "PM";
        }
        // Noon stays 12, while midnight stays 00 because only hours from 13 upward are reduced.
        if (hour >= 13) {
            // Convert to 12-hour format.
            hour -= 12;
        }

        String dateToShow = "";

        if (hour < 10) dateToShow = dateToShow + "0" + hour.toString();
        else dateToShow = dateToShow + hour.toString();

        dateToShow = dateToShow + ":";
        if (minute < 10) dateToShow = dateToShow + "0" + minute.toString();
        else dateToShow = dateToShow + minute.toString();

        if (second != -1) {
            dateToShow = dateToShow + ":";
            if (second < 10) dateToShow = dateToShow + "0" + second.toString();
            else dateToShow = dateToShow + second.toString();
        }

        dateToShow = dateToShow + " " + amPM;
        return dateToShow;
    }


    /**
     * Checks if the network is connected.
     */
    public static final class NetworkCheck {
        /**
         * Checks if network is connected.
         *
         * @param c required to get ConnectivityManager
         */
        public static boolean isNetworkConnected(Context c) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network means offline. Only Wi-Fi and mobile types count, so any other
            // type such as Ethernet returns false.
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true; //"Wifi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true; //"Mobile Data";
                }
            }
            return false; //"No Network";
        }

    }

    /**
     * When waking is requested, the alarm is exact and uses RTC_WAKEUP. Otherwise it is inexact
     * and uses RTC, which fires only once the device is awake anyway.
     */
    public static void setRepeatingAlarm(Context context,
                                  Long firstTriggerMillis,
                                  Long firstRepeatInterval,
                                  PendingIntent PI,
                                  Boolean Wake_When_Sleep) {
        AlarmManager AM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // For waking.
        Integer typeOfAlarm = AlarmManager.RTC;
        if(Wake_When_Sleep) typeOfAlarm = AlarmManager.RTC_WAKEUP;

        // Just for logging.
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(firstTriggerMillis);
        // Calendar.MONTH is zero-based, so January appears as 0 in this log line.
        String dateAlarm =
                calCurrent.get(Calendar.DAY_OF_MONTH) +
                        "/" + calCurrent.get(Calendar.MONTH) +
                        "/" + calCurrent.get(Calendar.YEAR) + " at " +
                        calCurrent.get(Calendar.HOUR_OF_DAY) + ":" + calCurrent.get(Calendar.MINUTE) + ":" +
                        calCurrent.get(Calendar.SECOND);
        Log.i("MST_LIB_functions_misc", "set_repeating_alarm: Real alarm set for: " + dateAlarm);

        if(Wake_When_Sleep) {
            AM.setRepeating(typeOfAlarm,
                    firstTriggerMillis,
                    firstRepeatInterval,
                    PI);
        } else {
            AM.setInexactRepeating(typeOfAlarm,
                    firstTriggerMillis,
                    firstRepeatInterval,
                    PI);
        }
    }

    /**
     * Below M there are no battery optimizations to be exempt from, so the result is true.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return res;
    }

    public static boolean isBatteryOptimizationIgnoredFor(Context context, String packageName){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return res;
    }
}
