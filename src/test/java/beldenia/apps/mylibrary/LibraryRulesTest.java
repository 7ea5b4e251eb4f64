package beldenia.apps.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The rules the schedule, the file names and the stored lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void intervalLabelsMapToMinutesAndUnknownOnesToAnHour() {
        String[] labels = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(beldenia.apps.shufflewallpapers.R.array.string_array_intervals);
        int[] minutes = {1, 5, 15, 60, 120, 240, 360, 720, 1440};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], minutes[i], MiscUtils.intervalMinutes(labels[i]));
        }
        assertEquals(60, MiscUtils.intervalMinutes("Every Fortnight"));
    }

    @Test
    public void calendarAfterMinutesRollsOverMidnight() {
        long now = System.currentTimeMillis();
        long later = MiscUtils.calendarAfterMinutes(1440 + 30).getTimeInMillis();
        // Seconds are kept, so the step is whole minutes give or take the time the call took.
        assertEquals(1470 * 60000L, later - now, 1000);
    }

    private static long at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 3, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void formatTimeUsesTwelveHoursKeepingMidnightAtZero() {
        assertEquals("01:05:09 PM", MiscUtils.formatTime(at(13, 5, 9), true));
        assertEquals("12:30 PM", MiscUtils.formatTime(at(12, 30, 0), false));
        assertEquals("00:15 AM", MiscUtils.formatTime(at(0, 15, 0), false));
        assertEquals("09:45:00 AM", MiscUtils.formatTime(at(9, 45, 0), true));
    }

    @Test
    public void uniqueFileNameCountsUpPastTakenNames() throws Exception {
        File folder = new File(MiscUtils.getPicturesDirectory(), "names");
        folder.mkdirs();
        assertEquals("a.b.png", FileUtils.uniqueFileName("names", "a.b.png"));
        new File(folder, "a.b.png").createNewFile();
        assertEquals("a.b_0.png", FileUtils.uniqueFileName("names", "a.b.png"));
        new File(folder, "a.b_0.png").createNewFile();
        assertEquals("a.b_1.png", FileUtils.uniqueFileName("names", "a.b.png"));
    }

    @Test
    public void joinSkipsBlanksAndQuotes() {
        assertEquals("'a','b'", StringLists.join(new ArrayList<>(Arrays.asList("a", "", "b")), ",", true));
        assertEquals("a;b", StringLists.join(new ArrayList<>(Arrays.asList("a", "b")), ";", false));
        assertEquals("", StringLists.join(new ArrayList<>(Arrays.asList("", "")), ",", false));
        assertNull(StringLists.join(new ArrayList<>(), ",", false));
        assertNull(StringLists.join(null, ",", false));
    }

    @Test
    public void splitListReadsTheStoredSetting() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsStore.savePref(app, "Array_Categories_Chosen", "Nature,,City");
        assertEquals(Arrays.asList("Nature", "City"), StringLists.loadSplitList(app, "Array_Categories_Chosen", ",,"));
        assertEquals(Arrays.asList(""), StringLists.loadSplitList(app, "missing", ",,"));
        PrefsStore.savePref(app, "only_separators", ",,");
        assertNull(StringLists.loadSplitList(app, "only_separators", ",,"));
    }
}
