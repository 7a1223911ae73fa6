/*
 * Reads the signed-in participant's row from the person table for an event, and adds getters for
 * its photo, credential id and apid.
 */
package net.lanranor.model;

public class Person extends Entity {

    private Person(String selection, String... selectionArgs) {
        super("person", selection, selectionArgs);
    }

    public static Person retrieveMyData(String eventSlug) {
        // The id comes from User's stored participant id. It is 0 when nobody is logged in for
        // that event, and then no row usually matches and all getters return "".
        return new Person("_id = ? AND event_slug = ?", String.valueOf(User.getParticipantId(eventSlug)), eventSlug);
    }

    public String getPhoto() {
        return getString("photo");
    }

    public String getCredentialId() {
        return getString("credential_id");
    }

    public String getApid() {
        return getString("apid");
    }
}
