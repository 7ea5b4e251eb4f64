/*
 * Stores the chosen wallpapers in SQLite: a wallpapers table holds the original path, cached path
 * and date, and a separate log table is also created. queryWallpapers is the single reader; it
 * builds a SELECT from the id and limit and turns each row into a CachedWallpaper with a formatted
 * date. It closes the cursor and database before returning, and hasWallpapers reuses it with a
 * limit of one. Each method opens its own database handle.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class WallpaperDatabaseHelper extends SQLiteOpenHelper {

    public WallpaperDatabaseHelper(Context context) {
        // Version 2: a fresh install runs onCreate, and a database still at version 1 goes through
        // onUpgrade.
        super(context, "shuffleWallpapers.db", null, 2);
    }

    public final Boolean hasWallpapers() {
        // One row is enough to answer, so the limit keeps the query from reading the whole table.
        Integer limit = 1;

        ArrayList<CachedWallpaper> wallpapers =
                queryWallpapers(limit, -1);

        if (wallpapers.size() == 0)
            return false;

        return true;
    }

    public final Boolean deleteWallpaper(Long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The id is concatenated into the statement. The method returns false only when an
            // exception is thrown, so deleting an id with no row still returns true.
            String query = "DELETE FROM wallpapers WHERE ID=" + id + ";";
            db.execSQL(query);
            db.close();
        } catch (Exception e) {
            Log.i("MST_SW_DBHandler", "Error in deleting item from database: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * An id of -1 selects every row through "ID > -1", and any other id matches exactly. A limit
     * of 0 or less adds no LIMIT. For example, (1, -1) builds "SELECT * FROM wallpapers WHERE ID >
     * -1 LIMIT 1;".
     */
    public final ArrayList<CachedWallpaper> queryWallpapers(Integer limit, Integer id) {
        String comparator;

        ArrayList<CachedWallpaper> wallpapers;

        if (id != -1) {
            comparator = "=";
        } else {
            comparator = ">";
        }

        String limitClause = "";

        if (limit > 0) {
            limitClause = " LIMIT " + limit;
        }

        String query = "SELECT * FROM wallpapers WHERE ID " + comparator + " " + id + limitClause + ";";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        wallpapers = new ArrayList<>();

        while (cursor.moveToNext()) {
            CachedWallpaper wallpaper;

            Long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
            String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
            String cacheUri = cursor.getString(cursor.getColumnIndexOrThrow("cache_uri"));
            // Dates are epoch milliseconds in an INTEGER column, and 0 is treated as no date.
            Long dateMillis = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

            Log.i("MST_LIB_functions_misc", "TimeStamp:" + dateMillis + ":");

            String returnDate = "";

            // A 0 date leaves the returned date as an empty string.
            if (dateMillis == 0) {
                // no date stored, leave it empty
            } else {
                Log.i("MST_LIB_functions_misc", "Not Returning");

                SimpleDateFormat sdfDateTime = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
                SimpleDateFormat sdfDateTimeShort = new SimpleDateFormat("dd MMM hh:mm a");
                SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

                Timestamp timestamp = new Timestamp(dateMillis);

                String dateTime = sdfDateTime.format(timestamp);
                String dateTimeShort = sdfDateTimeShort.format(timestamp);
                String year = sdfYear.format(timestamp);
                // The stored year is found by formatting with yyyy and compared with Calendar's
                // current year. A match uses the short day-month-time pattern without the year,
                // and any other year uses the full pattern.
                Integer storedYear = Integer.valueOf(year);

                Calendar now = Calendar.getInstance();
                Integer currentYear = now.get(Calendar.YEAR);

                if (storedYear.equals(currentYear)) {
                    returnDate = dateTimeShort;
                } else {
                    returnDate = dateTime;
                }
            }


            wallpaper = new CachedWallpaper(rowId, uri, cacheUri, returnDate);

            wallpapers.add(wallpaper);
        }

        // Both the cursor and the database are closed before returning, so only the built list
        // outlives the call.
        cursor.close();
        db.close();

        return wallpapers;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Both tables share the same shape: an autoincrement ID, two text columns and an INTEGER
        // date.
        sqLiteDatabase.execSQL("CREATE TABLE wallpapers (ID INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, cache_uri TEXT, date INTEGER );");
        sqLiteDatabase.execSQL("CREATE TABLE log (ID INTEGER PRIMARY KEY AUTOINCREMENT, action_taken TEXT, description TEXT, date INTEGER );");

    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 adds the log table; from any other old version nothing
        // changes.
        if (oldVersion == 1)
            sqLiteDatabase.execSQL("CREATE TABLE log (ID INTEGER PRIMARY KEY AUTOINCREMENT, action_taken TEXT, description TEXT, date INTEGER );");
    }
}
