/*
 * Drives the Logs screen under Robolectric. The first test switches the master on in MainActivity
 * so the app writes its own log rows. It then opens Logs from the menu and checks that the
 * LogAdapter lists those rows newest first, with today's short date. The second test starts from
 * an empty log, then inserts a row straight into the "log" table to check how a row from an
 * earlier year is dated.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Builds Logs through its full lifecycle with the given intent. Its adapter fills in the
     * background, so callers wait for the count.
     */
    private static RecyclerView open(Intent intent) throws Exception {
        Logs logs = Robolectric.buildActivity(Logs.class, intent).setup().get();
        return logs.findViewById(R.id.LOG_RV_Main);
    }

    @Test
    public void logsScreenShowsWhatTheAppDidNewestFirst() throws Exception {
        newProcess();
        MainActivity main = startMain();
        ((Switch) main.findViewById(R.id.pref_master_enable)).performClick();
        // Turning the master on writes three rows: start_job, change_wallpaper and
        // change_wallpaper (Runnable).
        await("three entries", () -> WallpaperShuffler.getLog(app()).size() == 3);

        shadowOf(main).clickMenuItem(R.id.action_logs);
        Intent logs = shadowOf(main).getNextStartedActivity();
        assertEquals(Logs.class.getName(), logs.getComponent().getClassName());
        RecyclerView list = open(logs);
        await("shown", () -> list.getAdapter().getItemCount() == 3);

        List<LogItem> shown = ((LogAdapter) list.getAdapter()).logs;
        assertEquals(3, list.getAdapter().getItemCount());
        // Ids fall strictly from first to last, so the newest row is on top.
        assertTrue(shown.get(0).id > shown.get(1).id && shown.get(1).id > shown.get(2).id);
        assertEquals("change_wallpaper", shown.get(2).title);
        assertTrue(shown.get(2).description.startsWith("Change Wallpaper Called."));
        // The two newer rows may land in either order, so only their joined titles are checked.
        String titles = shown.get(0).title + shown.get(1).title;
        assertTrue(titles, titles.contains("start_job") && titles.contains("change_wallpaper (Runnable)"));
        String today = new SimpleDateFormat("dd MMM", Locale.US).format(new Date());
        // Today's rows show "dd MMM hh:mm AM/PM", with no year.
        assertTrue(shown.get(0).date, shown.get(0).date.matches(today + " \\d\\d:\\d\\d [AP]M"));

        // Measuring and laying out the list at 480x800 makes it bind its first row, so the row's
        // view text can be read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(R.id.CV_Title);
        assertEquals(shown.get(0).title, title.getText().toString());
    }

    @Test
    public void emptyLogStaysEmptyAndOldEntriesShowTheirYear() throws Exception {
        RecyclerView list = open(new Intent(app(), Logs.class));
        // The sleep and the looper idle let the background load finish before the list is checked
        // as still empty.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());

        Calendar old = Calendar.getInstance();
        // A row from an earlier year shows month, day and year with a 12-hour time, so 21:07
        // becomes "09:07 PM".
        old.set(2019, Calendar.FEBRUARY, 25, 21, 7);
        SQLiteDatabase db = new WallpaperDatabaseHelper(app()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("action_taken", "Starting Job");
        values.put("description", "Boot");
        values.put("date", old.getTimeInMillis());
        // The row is written with the table's own columns, action_taken, description and date in
        // milliseconds, bypassing the app's logging.
        db.insert("log", null, values);
        db.close();
        assertEquals("Feb 25, 2019 09:07 PM", WallpaperShuffler.getLog(app()).get(0).date);
    }
}
