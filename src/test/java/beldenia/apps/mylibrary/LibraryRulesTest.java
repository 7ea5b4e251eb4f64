/*
 * Pins down the behaviour of the library's image, time, file-name and list helpers, with
 * Robolectric running native graphics so bitmaps hold real pixels and encode to real PNG files.
 * Each test builds its own input (a bitmap, files under MiscUtils.getPicturesDirectory() or a
 * saved preference), calls one helper from ImageUtils, MiscUtils, FileUtils or StringLists, and
 * checks its exact output, including what comes back for blank, missing or undecodable input.
 */
package beldenia.apps.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The rules the schedule, the file names and the stored lists rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryRulesTest {

    @Test
    public void blurSoftensEdgesWithinItsRadiusOnly() {
        // A 40x12 image split down the middle: columns 0 to 19 black and 20 to 39 white, so the
        // only edge lies between x=19 and x=20.
        Bitmap edge = Bitmap.createBitmap(40, 12, Bitmap.Config.ARGB_8888);
        edge.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 12; y++) edge.setPixel(x, y, Color.BLACK);

        Bitmap blurred = ImageUtils.blurBitmap(edge);

        assertEquals(40, blurred.getWidth());
        assertEquals(12, blurred.getHeight());
        // Column 5 lies 14 pixels left of the edge and column 34 lies 14 pixels right of it, so
        // both keeping their pure colour bounds how far the blur reaches.
        assertEquals(Color.BLACK, blurred.getPixel(5, 6));
        assertEquals(Color.WHITE, blurred.getPixel(34, 6));
        // Reading the red channel beside the edge: the black side must rise above 60 and the white
        // side fall below 200, while the left stays darker than the right, so the edge softens
        // without flipping.
        int left = Color.red(blurred.getPixel(19, 6)), right = Color.red(blurred.getPixel(20, 6));
        assertTrue(left > 60 && left < right && right < 200);
    }

    @Test
    public void thumbnailIsA256SquareInANewFolderOrNullForANonImage() throws Exception {
        File folder = new File(MiscUtils.getPicturesDirectory());
        folder.mkdirs();
        File original = new File(folder, "wide.png");
        Bitmap wide = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(original)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The "new/.cache" folders do not exist yet, so createThumbnail has to make the parent
        // folders before writing; on success it returns the target path.
        String thumb = new File(folder, "new/.cache/wide.png").getPath();

        assertEquals(thumb, ImageUtils.createThumbnail(original.getPath(), thumb));
        Bitmap made = BitmapFactory.decodeFile(thumb);
        // A 600x300 source still gives 256x256, so the thumbnail is square whatever the source's
        // shape.
        assertEquals(256, made.getWidth());
        assertEquals(256, made.getHeight());

        File text = new File(folder, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A text file does not decode as an image, and the helper answers null rather than
        // throwing.
        assertNull(ImageUtils.createThumbnail(text.getPath(), new File(folder, "t.png").getPath()));
    }

    @Test
    public void thumbnailSaveSkipsAStreamThatCannotOpen() throws Exception {
        // A file stands where the thumbnail folder would be: the save passes over it, not throws.
        File folder = new File(MiscUtils.getPicturesDirectory(), "saved");
        folder.mkdirs();
        assertTrue(new File(folder, ".cache").createNewFile());
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);

        // run() is called directly on the test thread; the test passes only if it returns without
        // an exception.
        new ImageUtils.AsyncSaveFile(false, true, image, "saved", "a.png", null).run();
    }

    @Test
    public void intervalLabelsMapToMinutesAndUnknownOnesToAnHour() {
        String[] labels = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(beldenia.apps.shufflewallpapers.R.array.string_array_intervals);
        // Expected minutes for each label of string_array_intervals in array order, so the loop
        // needs the array to hold exactly these nine labels in this order.
        int[] minutes = {1, 5, 15, 60, 120, 240, 360, 720, 1440};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], minutes[i], MiscUtils.intervalMinutes(labels[i]));
        }
        // A label missing from the array falls back to 60 minutes.
        assertEquals(60, MiscUtils.intervalMinutes("Every Fortnight"));
    }

    @Test
    public void calendarAfterMinutesRollsOverMidnight() {
        long now = System.currentTimeMillis();
        // 1440 + 30 minutes is one day and half an hour, so the result lands on the next day and
        // past midnight.
        long later = MiscUtils.calendarAfterMinutes(1440 + 30).getTimeInMillis();
        // Seconds are kept, so the step is whole minutes give or take the time the call took.
        assertEquals(1470 * 60000L, later - now, 1000);
    }

    private static long at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // The day is fixed so only the time of day varies between the cases below.
        calendar.set(2026, Calendar.MARCH, 3, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void formatTimeUsesTwelveHoursKeepingMidnightAtZero() {
        // Hour 13 prints as 01 PM, and passing true adds the seconds.
        assertEquals("01:05:09 PM", MiscUtils.formatTime(at(13, 5, 9), true));
        assertEquals("12:30 PM", MiscUtils.formatTime(at(12, 30, 0), false));
        // Hour 0 keeps "00" with AM, while hour 12 prints as "12 PM".
        assertEquals("00:15 AM", MiscUtils.formatTime(at(0, 15, 0), false));
        assertEquals("09:45:00 AM", MiscUtils.formatTime(at(9, 45, 0), true));
    }

    @Test
    public void uniqueFileNameCountsUpPastTakenNames() throws Exception {
        File folder = new File(MiscUtils.getPicturesDirectory(), "names");
        folder.mkdirs();
        // A free name comes back unchanged. Once it is taken, _0 and then _1 go before the last
        // dot only, so "a.b" stays whole.
        assertEquals("a.b.png", FileUtils.uniqueFileName("names", "a.b.png"));
        new File(folder, "a.b.png").createNewFile();
        assertEquals("a.b_0.png", FileUtils.uniqueFileName("names", "a.b.png"));
        new File(folder, "a.b_0.png").createNewFile();
        assertEquals("a.b_1.png", FileUtils.uniqueFileName("names", "a.b.png"));
    }

    @Test
    public void joinSkipsBlanksAndQuotes() {
        // Empty items are dropped, and with the quote flag each kept item is wrapped in single
        // quotes.
        assertEquals("'a','b'", StringLists.join(new ArrayList<>(Arrays.asList("a", "", "b")), ",", true));
        assertEquals("a;b", StringLists.join(new ArrayList<>(Arrays.asList("a", "b")), ";", false));
        // A list of only blanks joins to "", while an empty or null list gives null.
        assertEquals("", StringLists.join(new ArrayList<>(Arrays.asList("", "")), ",", false));
        assertNull(StringLists.join(new ArrayList<>(), ",", false));
        assertNull(StringLists.join(null, ",", false));
    }

    @Test
    public void splitListReadsTheStoredSetting() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsStore.savePref(app, "Array_Categories_Chosen", "Nature,,City");
        // The stored value is split on the multi-character ",," separator.
        assertEquals(Arrays.asList("Nature", "City"), StringLists.loadSplitList(app, "Array_Categories_Chosen", ",,"));
        // A missing key gives a one-item list holding "", not null.
        assertEquals(Arrays.asList(""), StringLists.loadSplitList(app, "missing", ",,"));
        PrefsStore.savePref(app, "only_separators", ",,");
        // A value made only of the separator gives null.
        assertNull(StringLists.loadSplitList(app, "only_separators", ",,"));
    }
}
