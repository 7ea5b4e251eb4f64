package beldenia.apps.shufflewallpapers;

import static beldenia.apps.shufflewallpapers.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(2, db.queryWallpapers(2, -1).size());
        List<CachedWallpaper> one = db.queryWallpapers(0, (int) second);
        assertEquals(1, one.size());
        assertEquals("/b.png", one.get(0).mOriginalUri);
        assertEquals("/cache/b.png", one.get(0).mCacheUri);
        assertFalse(one.get(0).mDate.isEmpty());

        assertTrue(db.deleteWallpaper(first));
        assertEquals("/b.png", db.queryWallpapers(0, -1).get(0).mOriginalUri);
        assertEquals(2, db.queryWallpapers(0, -1).size());
    }
}
