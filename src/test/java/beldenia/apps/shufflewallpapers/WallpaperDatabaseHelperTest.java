/*
 * Checks the wallpapers table through WallpaperDatabaseHelper and WallpaperShuffler. Rows added
 * with addToDatabase are read back with queryWallpapers, whose first argument caps the count (0
 * for no cap) and whose second picks one row id (-1 for all), and they are removed by id.
 * getWallpapers also drops rows whose original file is missing, along with their cached copy.
 */
package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The wallpapers table queries. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDatabaseHelperTest {

    @Test
    public void queriesSelectAllOrOneRowAndHonourTheLimit() {
        WallpaperDatabaseHelper db = new WallpaperDatabaseHelper(app());
        assertFalse(db.hasWallpapers());
        long first = WallpaperShuffler.addToDatabase(app(), "/a.png", "/cache/a.png");
        long second = WallpaperShuffler.addToDatabase(app(), "/b.png", "/cache/b.png");
        WallpaperShuffler.addToDatabase(app(), "/c.png", "/cache/c.png");

        assertTrue(db.hasWallpapers());
        assertEquals(3, db.queryWallpapers(0, -1).size());
        // With three rows, a cap of 2 returns two.
        assertEquals(2, db.queryWallpapers(2, -1).size());
        // Selecting by the id that addToDatabase returned yields just that row with both of its
        // paths.
        List<CachedWallpaper> one = db.queryWallpapers(0, (int) second);
        assertEquals(1, one.size());
        assertEquals("/b.png", one.get(0).mOriginalUri);
        assertEquals("/cache/b.png", one.get(0).mCacheUri);
        assertFalse(one.get(0).mDate.isEmpty());

        assertTrue(db.deleteWallpaper(first));
        // After deleting the first row, /b.png comes first, and two rows remain.
        assertEquals("/b.png", db.queryWallpapers(0, -1).get(0).mOriginalUri);
        assertEquals(2, db.queryWallpapers(0, -1).size());
    }

    @Test
    public void getWallpapersDropsRowsWhoseFileIsGone() throws Exception {
        File kept = TestSupport.image("kept.png", 10, 10, 0);
        File cache = TestSupport.image("gone-cache.png", 10, 10, 0);
        // This row's original path does not exist but its cached file does, so both the row and
        // that file must go.
        WallpaperShuffler.addToDatabase(app(), "/missing/gone.png", cache.getPath());
        WallpaperShuffler.addToDatabase(app(), kept.getPath(), kept.getPath() + ".thumb");

        List<CachedWallpaper> left = WallpaperShuffler.getWallpapers(app(), 0, -1);

        assertEquals(1, left.size());
        assertEquals(kept.getPath(), left.get(0).mOriginalUri);
        // The dropped row is gone from the table itself, not only from the returned list.
        assertEquals(1, new WallpaperDatabaseHelper(app()).queryWallpapers(0, -1).size());
        assertFalse(cache.exists());
    }
}
