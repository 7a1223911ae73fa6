/*
 * Starts the app's server requests and stores results in the local database, telling screens about
 * outcomes through local broadcasts instead of return values. A Retrofit client is built on each
 * call for the given event slug. Content downloads go through ContentCallback or LeadCallback,
 * which report through onDone whether data came in; syncData chains several of them. Login,
 * profile edits, team changes and photo uploads each write to the database on their own path.
 */
package net.lanranor.contentmanager;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.callback.get.ContentCallback;
import net.lanranor.contentmanager.callback.get.LeadCallback;
import net.lanranor.contentmanager.callback.post.jsonbody.NewPerson;
import net.lanranor.contentmanager.callback.put.EditMyParticipantCallback;
import net.lanranor.contentmanager.callback.put.jsonbody.PersonBody;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.database.model.ralf.RawRow;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.database.table.TableQuery;
import net.lanranor.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The app's server calls; each outcome is told by a local broadcast.
 */
public class RequestsManager {

    /**
     * Passed to RestManager for every client; its unit is decided there.
     */
    private static final int TIMEOUT = 30;

    /**
     * Order in which syncData downloads. The chain stops at the first type whose download reports
     * false.
     */
    private static final String[] SYNC_TYPES = {"calendar", "lead", "mail"};

    public static RalfRequest client(String eventSlug) {
        return RestManager.createRalfClient(eventSlug, TIMEOUT);
    }

    /**
     * Uses the application context, so broadcasts still go out after the calling screen is gone.
     */
    private static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Stores the credentials and the person, then sends "login_broadcast".
     */
    public static void login(String email, String password, String type, String eventSlug) {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        credentials.put("type", type);
        // These params serve only the failure path, which reuses EditMyParticipantCallback's error
        // handling for the person type.
        RequestParams params = new RequestParams("person", eventSlug);
        client(eventSlug).login(credentials, new Callback<RalfRequest.Login>() {
            @Override
            public void success(RalfRequest.Login login, Response response) {
                RequestJson<RawRow> requestJson = new RequestJson<>();
                // The single person row is wrapped as a one-row page so TableQuery stores it like
                // downloaded content.
                requestJson.content = Collections.singletonList(login.person);
                // The person is stored before User.login and the broadcast, so the row exists when
                // receivers look it up.
                new TableQuery(requestJson, "person", eventSlug).update();
                User.login(eventSlug, login.username, login.authorization, login.person.get("id").getAsLong());
                sendBroadcast(new Intent("login_broadcast"));
            }

            @Override
            public void failure(RetrofitError error) {
                new EditMyParticipantCallback(params, null).failure(error);
            }
        });
    }

    /**
     * Leads have their own endpoint and writer; every other type takes the generic content path.
     */
    public static void download(String type, String eventSlug, Consumer<Boolean> onDone) {
        RequestParams params = new RequestParams(type, eventSlug);
        if ("lead".equals(type)) {
            new LeadCallback(params, onDone).start();
        } else {
            new ContentCallback(params, onDone).start();
        }
    }

    /**
     * Downloads the sync types one after the other; "mail_broadcast" tells the outcome.
     */
    public static void syncData(String eventSlug) {
        syncData(eventSlug, 0);
    }

    /**
     * Each next download starts only from the previous one's onDone. Example: calendar true and
     * lead false send mail_broadcast with success false, and mail is never downloaded. If all
     * three are true, the broadcast comes after mail with success true.
     */
    private static void syncData(String eventSlug, int index) {
        download(SYNC_TYPES[index], eventSlug, success -> {
            if (success && index + 1 < SYNC_TYPES.length) {
                syncData(eventSlug, index + 1);
            } else {
                sendBroadcast(new Intent("mail_broadcast").putExtra("success", success));
            }
        });
    }

    public static void getPersonHyperlinks(long id, String eventSlug) {
        RequestParams params = new RequestParams("hyperlink", eventSlug);
        // Hyperlinks come in one response, so paging is off.
        params.hasPagination = false;
        // The callback is handed to the request directly instead of through start, and its onDone
        // does nothing.
        client(eventSlug).getPersonHyperlinks(id, new ContentCallback(params, success -> {}));
    }

    public static void editPerson(PersonBody person, String eventSlug) {
        // The path id is taken from the body, so the two match.
        client(eventSlug).editPerson(person.getId(), person,
                new EditMyParticipantCallback(new RequestParams("person", eventSlug), person));
    }

    /**
     * Sets the person's team here at once, as the profile is left without waiting, then on the
     * server; "participant_finish" tells that the server took it.
     */
    public static void createOrUpdatePerson(NewPerson person) {
        // Same slug rule as the login, so the row changed is the signed-in person's in that event.
        String eventSlug = AppgradeApplication.getEventSlugWithUnifiedLogin();
        ContentValues values = new ContentValues();
        values.put("team", person.team);
        AppgradeDatabase.mSqliteDatabase.update("person", values, "_id = ? AND event_slug = ?",
                new String[]{String.valueOf(person.id), eventSlug});
        client(eventSlug).createOrUpdatePerson(person, new Callback<List<Long>>() {
            @Override
            public void success(List<Long> ids, Response response) {
                sendBroadcast(new Intent("participant_finish"));
            }

            // A failure sends no broadcast, so participant_finish listeners hear only successes.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Uploads the entity's photo and stores its URL; "profile_image_broadcast" tells the outcome.
     */
    public static void uploadImage(Bitmap bitmap, String entity, Long id, String eventSlug) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        client(eventSlug).uploadImage(entity, id, new TypedByteArray("image/jpeg", out.toByteArray()), new Callback<RawRow>() {
            @Override
            public void success(RawRow row, Response response) {
                ContentValues values = new ContentValues();
                // entity doubles as the table name, so it must be a table with a photo column,
                // such as person.
                values.put("photo", row.get("photo").getAsString());
                AppgradeDatabase.mSqliteDatabase.update(entity, values, "_id = ? AND event_slug = ?",
                        new String[]{String.valueOf(id), eventSlug});
                // success is true only after the stored photo URL has been updated.
                sendBroadcast(new Intent("profile_image_broadcast").putExtra("success", true));
            }

            @Override
            public void failure(RetrofitError error) {
                sendBroadcast(new Intent("profile_image_broadcast").putExtra("success", false));
            }
        });
    }
}
