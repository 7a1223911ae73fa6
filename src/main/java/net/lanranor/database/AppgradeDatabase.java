/*
 * Opens one writable SQLite database at start-up and shares it through the static mSqliteDatabase,
 * which other classes read and write directly. Most content tables are keyed by server id plus
 * event slug, so the same id can exist in several events; lead and attachment use local
 * autoincrement ids. last_update holds sync times per type and event, and actions holds the user's
 * actions on each entity. The count helpers each answer one question for an event or entity.
 */
package net.lanranor.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local mirror of the events' content; server rows keep the server id as _id, leads as ralf_id.
 */
public class AppgradeDatabase extends SQLiteOpenHelper {

    /**
     * Null until init runs from the application's onCreate, and every static user depends on that
     * order.
     */
    public static SQLiteDatabase mSqliteDatabase;

    private static AppgradeDatabase sInstance;

    /**
     * Changes here reach only fresh installs, because onCreate runs only for a new file and the
     * version stays 1.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE person (_id INTEGER, event_slug TEXT, apid TEXT DEFAULT '', name TEXT, info TEXT,"
                    + " job_title TEXT, phone TEXT, mail TEXT, is_available_for_meeting INTEGER, type TEXT,"
                    + " company_name TEXT, photo TEXT, credential_id TEXT, team INTEGER, active INTEGER,"
                    + " search_ascii TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE subevent (_id INTEGER, event_slug TEXT, name TEXT, info TEXT, slug TEXT, active INTEGER,"
                    + " search_ascii TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE calendar (_id INTEGER, event_slug TEXT, name TEXT, info TEXT, type TEXT, start_date INTEGER,"
                    + " person_id INTEGER, alarm INTEGER DEFAULT 0, active INTEGER, search_ascii TEXT,"
                    + " PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE mail (_id INTEGER, event_slug TEXT, name TEXT, info TEXT, from_person INTEGER,"
                    + " person_id INTEGER, is_read INTEGER, active INTEGER, search_ascii TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE hyperlink (_id INTEGER, event_slug TEXT, name TEXT, info TEXT, person_id INTEGER,"
                    + " active INTEGER, search_ascii TEXT, PRIMARY KEY (_id, event_slug))",
            "CREATE TABLE lead (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, ralf_id INTEGER,"
                    + " credential_id TEXT, name TEXT, info TEXT, sync INTEGER, active INTEGER, type TEXT,"
                    + " company_name TEXT, job_title TEXT, phone TEXT, email TEXT, city TEXT, state TEXT,"
                    + " country TEXT, scanned_info TEXT, search_ascii TEXT, person_id INTEGER, from_person INTEGER,"
                    + " team INTEGER, pub_date INTEGER, credential_type TEXT)",
            "CREATE TABLE attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_slug TEXT, mode TEXT,"
                    + " link INTEGER, source TEXT, sync INTEGER)",
            "CREATE TABLE last_update (type TEXT, event_slug TEXT, last_update INTEGER, PRIMARY KEY (type, event_slug))",
            "CREATE TABLE actions (entity TEXT, entity_id INTEGER, action TEXT, value INTEGER, event_slug TEXT,"
                    + " PRIMARY KEY (entity, entity_id, action, event_slug))"
    };

    private AppgradeDatabase(Context context) {
        // onCreate runs only when appgrade.db does not exist yet; at version 1 no upgrade is
        // triggered.
        super(context, "appgrade.db", null, 1);
    }

    public static void init(Context context) {
        sInstance = new AppgradeDatabase(context);
        // getWritableDatabase opens the file on the calling thread, which is the main thread
        // during start-up, and creates it on first run.
        mSqliteDatabase = sInstance.getWritableDatabase();
    }

    public static AppgradeDatabase getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            // There are no foreign keys, so the statements do not depend on their order.
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Counts future meetings, those with start_date greater than now. Example: with now at 1000,
     * meetings at 900 and 1500 give 1. now must use the same unit as the stored start_date.
     */
    public int countMeetingAppointment(long now, String eventSlug) {
        return (int) DatabaseUtils.longForQuery(mSqliteDatabase,
                "SELECT COUNT(*) FROM calendar WHERE type = 'meeting' AND start_date > ? AND event_slug = ?",
                new String[]{String.valueOf(now), eventSlug});
    }

    // Mails from a person, not from the event.
    public int countUnreadMailsWithPerson(String eventSlug) {
        // from_person > 0 leaves out mails with 0 or a negative sender. A NULL sender or a NULL
        // is_read also fails its comparison and is not counted.
        return (int) DatabaseUtils.longForQuery(mSqliteDatabase,
                "SELECT COUNT(*) FROM mail WHERE is_read = 0 AND from_person > 0 AND event_slug = ?",
                new String[]{eventSlug});
    }

    /**
     * True when at least one attachment with sync 0 exists for this mode and link. The filter has
     * no event_slug, so every event is searched.
     */
    public boolean entityHasAttachmentNotSynced(String mode, long link) {
        return DatabaseUtils.queryNumEntries(mSqliteDatabase, "attachment", "mode = ? AND link = ? AND sync = 0",
                new String[]{mode, String.valueOf(link)}) > 0;
    }
}
