/*
 * Loads one row, from the table named by the entity, into a ContentValues copy when constructed.
 * The getters read that copy and fall back to defaults.
 */
package net.lanranor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import net.lanranor.database.AppgradeDatabase;

/**
 * One row of the table named by its entity; a row that is absent gives id 0 and empty strings.
 */
public class Entity {

    protected final String mEntity;
    /**
     * Holds the row's columns. It stays empty when the query finds nothing.
     */
    protected final ContentValues mValues = new ContentValues();

    public Entity(String entity, String selection, String... selectionArgs) {
        mEntity = entity;
        // Queries all columns, running synchronously on the calling thread.
        Cursor cursor = AppgradeDatabase.mSqliteDatabase.query(entity, null, selection, selectionArgs, null, null, null);
        // Only the first matching row is kept. Any others are ignored.
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, mValues);
        }
        // The cursor is closed once its row is copied, so the entity holds no open cursor.
        cursor.close();
    }

    public long getId() {
        Long id = mValues.getAsLong("_id");
        // Returns 0 when no row was found.
        return id == null ? 0 : id;
    }

    public String getEntity() {
        return mEntity;
    }

    public String getString(String column) {
        String value = mValues.getAsString(column);
        // Returns "" for an absent column or a null value, so callers need no null checks.
        return value == null ? "" : value;
    }

    public String getName() {
        return getString("name");
    }
}
