package beldenia.apps.shufflewallpapers;

/**
 * One row of the wallpapers table: the chosen image, its cached thumbnail and the date it was
 * added, already formatted for display.
 */
public final class CachedWallpaper {

    public final Long mDatabaseID;
    public final String mOriginalUri;
    public final String mCacheUri;
    public final String mDate;

    public CachedWallpaper(Long databaseID, String originalUri, String cacheUri, String date) {
        mDatabaseID = databaseID;
        mOriginalUri = originalUri;
        mCacheUri = cacheUri;
        mDate = date;
    }
}
