/*
 * Stores and reads the server's last update time for each pair of content type and event slug, in
 * the last_update table.
 */
package net.lanranor.database.table;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import net.lanranor.database.AppgradeDatabase;

/**
 * The server's last update time per content type and event, sent back with the next download.
 */
public class UpdateDatabaseManager {

    public static void updateLastUpdateForEntityOrType(String type, long lastUpdate, String eventSlug) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("event_slug", eventSlug);
        values.put("last_update", lastUpdate);
        // With CONFLICT_REPLACE, a row that clashes with a unique constraint is replaced rather
        // than rejected.
        AppgradeDatabase.mSqliteDatabase.insertWithOnConflict("last_update", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static long getLastUpdate(String type, String eventSlug) {
        // MAX picks the newest time if several rows match. IFNULL turns "no row" into 0, so a type
        // never downloaded for that event reads as 0.
        return DatabaseUtils.longForQuery(AppgradeDatabase.mSqliteDatabase,
                "SELECT IFNULL(MAX(last_update), 0) FROM last_update WHERE type = ? AND event_slug = ?",
                new String[]{type, eventSlug});
    }
}
