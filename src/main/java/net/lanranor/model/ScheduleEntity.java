/*
 * Wraps one calendar row so its alarm can be read, changed in memory and written back alone.
 */
package net.lanranor.model;

import android.content.ContentValues;

import net.lanranor.database.AppgradeDatabase;

public class ScheduleEntity extends Entity {

    public ScheduleEntity(long id, String eventSlug) {
        super("calendar", "_id = ? AND event_slug = ?", String.valueOf(id), eventSlug);
    }

    public String getType() {
        return getString("type");
    }

    public long getStartDate() {
        // getAsLong returns a Long that is unboxed here, so start_date must be present.
        return mValues.getAsLong("start_date");
    }

    public boolean getAlarm() {
        return mValues.getAsBoolean("alarm");
    }

    /**
     * This only changes the in-memory copy. The table is unchanged until save.
     */
    public void setAlarm(boolean alarm) {
        mValues.put("alarm", alarm);
    }

    public void save() {
        ContentValues values = new ContentValues();
        // Only the alarm column is written, so the downloaded columns of the row keep their
        // values.
        values.put("alarm", getAlarm());
        AppgradeDatabase.mSqliteDatabase.update(mEntity, values, "_id = ? AND event_slug = ?",
                new String[]{String.valueOf(getId()), getString("event_slug")});
    }
}
