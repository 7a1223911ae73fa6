/*
 * Checks RequestsManager downloads and their callbacks against the server that Harness starts,
 * reading results straight from the app's SQLite database: request signing, paged downloads with
 * the stored last-update value, error-only answers, retry on timeout, lead matching in LeadQuery,
 * and profile edits with their outcome broadcasts. Some tests call callbacks directly with
 * RetrofitError values to reach failure branches without a network.
 */
package net.lanranor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.*;
import java.util.List;

import net.lanranor.contentmanager.*;
import net.lanranor.contentmanager.callback.get.GenericCallback;
import net.lanranor.contentmanager.callback.put.EditMyParticipantCallback;
import net.lanranor.contentmanager.callback.put.jsonbody.PersonBody;
import net.lanranor.database.model.ralf.*;
import net.lanranor.database.table.*;

import org.junit.Test;

import retrofit.RetrofitError;

import static android.database.DatabaseUtils.queryNumEntries;
import static android.database.DatabaseUtils.stringForQuery;
import static net.lanranor.database.AppgradeDatabase.mSqliteDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RalfTest extends Harness {

    /**
     * Returns the first column of the first row of the query.
     */
    private static String query(String sql) {
        return stringForQuery(mSqliteDatabase, sql, null);
    }

    @Test
    public void signsRequestsOnlyWithStoredCredentials() throws Exception {
        // Unsigned: the public list comes, the person's mails are refused.
        assertTrue(download("subevent"));
        // The mail download reports failure before sign-in.
        assertFalse(download("mail"));
        signIn();
        assertTrue(download("mail"));
        // After sign-in the three mails are stored.
        assertEquals(3, queryNumEntries(mSqliteDatabase, "mail"));
    }

    @Test
    public void pagedDownloadStoresEveryPageAndSendsTheLastUpdateBack() throws Exception {
        signIn();
        // Recording starts before the download so each of its broadcasts is caught, in order.
        List<String> broadcasts = record("update", "REQUEST_DONE");
        assertTrue(download("calendar"));
        assertEquals(5, queryNumEntries(mSqliteDatabase, "calendar"));
        // One update broadcast carrying the type, then REQUEST_DONE.
        assertEquals(List.of("update calendar", "REQUEST_DONE"), broadcasts);
        assertEquals(1, UpdateDatabaseManager.getLastUpdate("calendar", EVENT));

        // Nothing changed since the saved last update, so nothing comes again.
        mSqliteDatabase.delete("calendar", null, null);
        assertTrue(download("calendar"));
        assertEquals(0, queryNumEntries(mSqliteDatabase, "calendar"));
    }

    @Test
    public void answerWithOnlyErrorsRecordsTheLastUpdateAndSendsNothing() throws Exception {
        signIn();
        List<String> broadcasts = record("update", "REQUEST_DONE");
        // The result callback is ignored; the stored last update shows the answer was handled.
        RequestsManager.download("agenda", EVENT, success -> {});
        waitFor(() -> UpdateDatabaseManager.getLastUpdate("agenda", EVENT) == 1);
        // The pause and idle() give any broadcast time to arrive before asserting that none came.
        Thread.sleep(200);
        idle();
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void timedOutPageIsAskedForOnceMore() {
        // An array so the anonymous class can change the count.
        int[] pages = {0};
        // getPage counts page requests and saveData does nothing, so only the retry logic runs.
        GenericCallback<RawLead> callback = new GenericCallback<RawLead>(new RequestParams("lead", EVENT)) {
            @Override
            protected void getPage() {
                pages[0]++;
            }

            @Override
            protected void saveData(RequestJson<RawLead> requestJson) {
            }
        };
        callback.failure(RetrofitError.networkError("/", new SocketTimeoutException()));
        callback.failure(RetrofitError.networkError("/", new SocketTimeoutException()));
        // Two timeouts in a row lead to one new page request: the first timeout is retried, the
        // second is not.
        assertEquals(1, pages[0]);
    }

    private static void applyLeads(String json) {
        // The TypeToken keeps the generic RawLead type for Gson; LeadQuery.update applies the
        // leads to the database with no network.
        new LeadQuery(new Gson().fromJson(json, new TypeToken<RequestJson<RawLead>>() {}.getType()), EVENT).update();
    }

    @Test
    public void leadQueryMatchesByRalfIdOrByDateAndAuthorAndKeepsUnsyncedAttachments() throws Exception {
        signIn();
        assertTrue(download("lead"));
        String names = "SELECT GROUP_CONCAT(name) FROM (SELECT name FROM lead ORDER BY _id)";
        assertEquals("Linus Torvalds,Barbara Liskov", query(names));
        // The attachment source is built from the server URL, the event slug and the file path.
        assertEquals(mServer.getUrl() + EVENT + "/photo/card-11.png", query("SELECT source FROM attachment"));

        // By ralf_id, and a new id with the same pub_date and from_person: updated, not added;
        // the attachment, not yet synced, stays.
        mSqliteDatabase.execSQL("UPDATE attachment SET sync = 0");
        // Id 12 matches by id; id 99 is new but shares pub_date and from_person with an existing
        // lead, so that lead is updated instead of a new one added.
        applyLeads("{content: [{id: 12, name: 'Barbara L.', active: true, from_person: 1, pub_date: 1700000100000},"
                + " {id: 99, name: 'Linus T.', active: true, from_person: 1, pub_date: 1700000000000}]}");
        assertEquals("Linus T.,Barbara L.", query(names));
        assertEquals(1, queryNumEntries(mSqliteDatabase, "attachment"));

        // An inactive entry for id 12 removes that lead.
        applyLeads("{content: [{id: 12, active: false}]}");
        assertEquals("Linus T.", query(names));
    }

    @Test
    public void profileEditUpdatesThePersonAndReportsConflicts() throws Exception {
        signIn();
        List<String> broadcasts = record("form_login_broadcast");
        PersonBody person = new PersonBody();
        person.id = 1;
        person.name = "Ada King";
        person.email = "ada@lanranor.net";
        RequestsManager.editPerson(person, EVENT);
        // The edit is done once the person's hyperlinks are stored, two of them.
        waitFor(() -> queryNumEntries(mSqliteDatabase, "hyperlink") == 2);
        assertEquals("Ada King", query("SELECT name FROM person"));

        // The email of another account, for the conflicting edit.
        person.email = "grace@lanranor.net";
        RequestsManager.editPerson(person, EVENT);
        // The first edit and the conflicting one each send one broadcast.
        waitFor(() -> broadcasts.size() == 2);
        // A failure passed straight to the callback adds a third broadcast without any request.
        new EditMyParticipantCallback(new RequestParams("person", EVENT), person)
                .failure(RetrofitError.networkError("/", new UnknownHostException()));
        idle();
        // One broadcast per outcome in order, each with its own extra value: the first edit, the
        // conflicting edit, then the network failure.
        assertEquals(List.of("form_login_broadcast 0", "form_login_broadcast 4", "form_login_broadcast 2"), broadcasts);
    }
}
