/*
 * Mirrors downloaded rows into a local table. Each JSON key becomes a column, an "id" key becomes
 * "_id", and every row is tagged with the event slug. Each row is also given a normalized search
 * text. Rows are updated in place when their id and event already exist, inserted otherwise, and
 * deleted when inactive.
 */
package net.lanranor.database.table;

import android.content.ContentValues;

import com.google.gson.JsonElement;

import java.util.Map;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.database.model.ralf.RawRow;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.util.StringNormalizer;

/**
 * Mirrors the server's items into a plain table, whose columns are the items' keys.
 */
public class TableQuery extends EntityUpdater<RawRow> {

    public TableQuery(RequestJson<RawRow> requestJson, String tableName, String eventSlug) {
        mTableName = tableName;
        // This takes the response's list as it is. A null content makes update throw.
        mData = requestJson.content;
        mEventSlug = eventSlug;
    }

    @Override
    public void insert(RawRow row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            JsonElement value = entry.getValue();
            String column = entry.getKey().equals("id") ? "_id" : entry.getKey();
            if (value.isJsonNull()) {
                values.putNull(column);
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                values.put(column, value.getAsBoolean());
            } else {
                values.put(column, value.getAsString());
            }
        }
        values.put("event_slug", mEventSlug);
        // Builds the accent-folded "name info" text that EntityListFragment matches with LIKE. It
        // is read back from values, so it uses the already converted strings.
        values.put("search_ascii", StringNormalizer.normalize(values.getAsString("name") + " " + values.getAsString("info")));
        // Updated in place, so that local columns such as calendar's alarm stay.
        if (AppgradeDatabase.mSqliteDatabase.update(mTableName, values, "_id = ? AND event_slug = ?",
                new String[]{values.getAsString("_id"), mEventSlug}) == 0) {
            // update returns the number of rows it changed. A result of 0 means no row had this
            // _id in this event, so the row is inserted instead.
            AppgradeDatabase.mSqliteDatabase.insert(mTableName, null, values);
        }
    }

    @Override
    protected void delete(RawRow row) {
        // The delete is keyed by both id and event slug, so a row with the same id in another
        // event survives. The row must contain an "id" key.
        AppgradeDatabase.mSqliteDatabase.delete(mTableName, "_id = ? AND event_slug = ?",
                new String[]{row.get("id").getAsString(), mEventSlug});
    }
}
