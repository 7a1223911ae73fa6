/*
 * Handles the server's reply to an edit of the user's own participant profile. On success it
 * copies the fields of the submitted PersonBody into the local person table, chooses which rows to
 * update by app mode and unified login, asks RequestsManager for the person's hyperlinks, and
 * broadcasts form_login_broadcast with error 0. On failure it maps the RetrofitError to a code and
 * sends the same broadcast. Receivers can tell the outcomes apart only by that integer extra.
 */
package net.lanranor.contentmanager.callback.put;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import net.lanranor.AppgradeApplication;
import net.lanranor.contentmanager.BookmarkManager;
import net.lanranor.contentmanager.RequestParams;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.contentmanager.callback.put.jsonbody.PersonBody;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.model.Person;
import net.lanranor.model.Subevent;
import net.lanranor.util.ResourceManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditMyParticipantCallback implements Callback<List<Long>> {

    protected RequestParams mParams;
    protected PersonBody mPerson;

    public EditMyParticipantCallback(RequestParams params, PersonBody person) {
        mPerson = person;
        mParams = params;
    }

    @Override
    public void failure(RetrofitError error) {
        int code = loginFailure(error);
        sendBroadcast(code);
    }

    protected void sendBroadcast(int errorCode) {

        Intent intent = new Intent("form_login_broadcast");
        intent.putExtra("error", errorCode);

        LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(intent);

    }

    @Override
    public void success(List<Long> ids, Response response) {

        ContentValues values = new ContentValues();
        values.put("name", mPerson.getName());
        values.put("info", mPerson.getInfo());
        values.put("job_title", mPerson.getJobTitle());
        values.put("phone", mPerson.getPhone());
        values.put("mail", mPerson.getEmail());
        values.put("is_available_for_meeting", mPerson.isAvailableForMeeting());
        values.put("type", mPerson.getType());
        // company_name is written only when meta is present; otherwise the update leaves that
        // column as it was.
        if (mPerson.getMeta() != null) {
            values.put("company_name", mPerson.getMeta().getCompanyName());
        }

        // Two slugs are in play here. The app's slug drives the logged-in person lookup and the
        // flag check, while mParams.eventSlug scopes the row updates and the subevent.
        String eventSlug = AppgradeApplication.getAppEventSlug();
        // Retrieve the logged-in person's data.
        Person person = Person.retrieveMyData(eventSlug);

        if (AppgradeApplication.isAppContainer()) {
            AppgradeDatabase.mSqliteDatabase.update("person",
                    values,
                    "_id = ? AND event_slug= ?",
                    new String[]{String.valueOf(mPerson.getId()), mParams.eventSlug});
        } else if (ResourceManager.getFlag("event_unified_login_enable", eventSlug) && !person.getApid().isEmpty()) {
            // When the event_unified_login_enable flag is set and the apid is not empty, an
            // accessed action is saved for the subevent. The update then matches on apid alone, so
            // every person row sharing that apid changes, whatever its event slug.
            Subevent subevent = Subevent.retrieveData(mParams.eventSlug);
            BookmarkManager.saveActionAsync(subevent, "accessed", 1);
            AppgradeDatabase.mSqliteDatabase.update(
                    "person",
                    values,
                    "apid = ?",
                    new String[]{String.valueOf(person.getApid())});
        } else {
            AppgradeDatabase.mSqliteDatabase.update(
                    "person",
                    values,
                    "_id = ? AND event_slug= ?",
                    new String[]{String.valueOf(mPerson.getId()), mParams.eventSlug});
        }

        // Update the person's hyperlinks table.
        RequestsManager.getPersonHyperlinks(mPerson.getId(), mParams.eventSlug);

        sendBroadcast(0);
    }


    /**
     * Codes are 1 for a plain IOException or an Unauthorized response, 2 for an unknown host, 4
     * for HTTP 409 and 5 for anything else. The cause checks compare exact classes, so an
     * UnknownHostException, although it is an IOException subclass, reaches the second test, and a
     * SocketTimeoutException gets 5.
     */
    private int loginFailure(RetrofitError error) {
        if (error.isNetworkError()) {
            // Error was network error.
            if (isIOException(error)) {
                return 1;
            } else if (isUnknownHostException(error)) {
                return 2;
            } else {
                return 5;
            }
        } else {
            if (isUnauthorizedException(error)) {
                return 1;
            } else if (isConflictError(error)) {
                return 4;
            } else {
                return 5;
            }
        }
    }

    private boolean isUnauthorizedException(RetrofitError error) {
        // This compares the HTTP reason phrase, not the status code, so the text must equal
        // Unauthorized exactly.
        return error.getResponse() != null && error.getResponse().getReason().equals("Unauthorized");
    }

    private boolean isConflictError(RetrofitError error) {
        return error.getResponse() != null && error.getResponse().getStatus() == 409;
    }

    private boolean isIOException(RetrofitError error) {
        return error.getCause().getClass().equals(IOException.class);
    }

    private boolean isUnknownHostException(RetrofitError error) {
        return error.getCause().getClass().equals(UnknownHostException.class);
    }

}
