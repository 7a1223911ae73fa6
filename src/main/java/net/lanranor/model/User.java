/*
 * Keeps the signed-in person's username, authorization, participant id and last sync time in
 * per-event SharedPreferences. login and the participant-id lookups take an explicit slug. The
 * other methods use the unified-login event slug.
 */
package net.lanranor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.RequestsManager;

/**
 * The signed-in person, in the settings of the event signed in to, where RestManager reads them.
 */
public class User {

    private static String loginSlug() {
        return AppgradeApplication.getEventSlugWithUnifiedLogin();
    }

    /**
     * Each event slug names its own preferences file.
     */
    private static SharedPreferences settings(String eventSlug) {
        return AppgradeApplication.getContext().getSharedPreferences(eventSlug, Context.MODE_PRIVATE);
    }

    public static void login(String eventSlug, String username, String authorization, long participantId) {
        // apply writes in the background. The new values can be read back at once from the same
        // preferences.
        settings(eventSlug).edit().putString("userUsername", username).putString("userAuthorization", authorization)
                .putLong("participantId", participantId).apply();
    }

    public static boolean isLoggedIn(String eventSlug) {
        // Logged in means a non-empty authorization for that event.
        return !TextUtils.isEmpty(settings(eventSlug).getString("userAuthorization", ""));
    }

    public static long getParticipantId(String eventSlug) {
        // Returns 0 when no participant id was stored.
        return settings(eventSlug).getLong("participantId", 0);
    }

    public static int getTeamId() {
        // team is read as text from the person row. It is empty when the row or column is missing,
        // which gives 0. Any other non-numeric text makes parseInt throw NumberFormatException.
        String team = Person.retrieveMyData(loginSlug()).getString("team");
        return team.isEmpty() ? 0 : Integer.parseInt(team);
    }

    public static void logout() {
        // Only the login keys are removed. lastSyncDate stays.
        settings(loginSlug()).edit().remove("userUsername").remove("userAuthorization").remove("participantId").apply();
    }

    public static void syncData() {
        RequestsManager.syncData(loginSlug());
    }

    public static long getLastSyncDate() {
        // Returns 0 when no sync was ever saved.
        return settings(loginSlug()).getLong("lastSyncDate", 0);
    }

    public static void saveSyncDate() {
        // Stores the device's wall-clock time in milliseconds.
        settings(loginSlug()).edit().putLong("lastSyncDate", System.currentTimeMillis()).apply();
    }
}
