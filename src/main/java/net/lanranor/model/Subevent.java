package net.lanranor.model;

public class Subevent extends Entity {

    private Subevent(String selection, String... selectionArgs) {
        super("subevent", selection, selectionArgs);
    }

    /**
     * The sub-event whose own slug is eventSlug.
     */
    public static Subevent retrieveData(String eventSlug) {
        // Matches on slug, not _id; if several rows match, the first one is used.
        return new Subevent("slug = ?", eventSlug);
    }

    /**
     * The parent event's slug.
     */
    public String getEventSlug() {
        return getString("event_slug");
    }
}
