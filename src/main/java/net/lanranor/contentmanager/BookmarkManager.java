/*
 * Records one user action on an entity, with its value, in the actions table on a background
 * thread. The row key is entity, entity id, action and event slug, so a repeated action replaces
 * the earlier value instead of adding a row.
 */
package net.lanranor.contentmanager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Entity;
import net.lanranor.util.BackgroundKt;

public class BookmarkManager {

    public static void saveActionAsync(Entity entity, String action, int value) {
        // Values are read from the entity on the calling thread; only the insert runs in the
        // background.
        ContentValues values = new ContentValues();
        values.put("entity", entity.getEntity());
        values.put("entity_id", entity.getId());
        values.put("action", action);
        values.put("value", value);
        values.put("event_slug", entity.getString("event_slug"));
        BackgroundKt.runOnBackground(() -> AppgradeDatabase.mSqliteDatabase.insertWithOnConflict("actions", null, values,
                SQLiteDatabase.CONFLICT_REPLACE));
    }
}
