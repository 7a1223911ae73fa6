/*
 * Writes leads received from the server into the local lead table for one event slug. Each lead is
 * upserted: a row that matches its server id, or its pub_date and from_person pair, is
 * overwritten, or else a new row is inserted. The resulting local _id then keys the lead's single
 * attachment row. Attachments are replaced wholesale unless the lead has one still waiting to
 * sync, and delete removes lead rows by server id.
 */
package net.lanranor.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.database.model.ralf.RawAttachment;
import net.lanranor.database.model.ralf.RawLead;
import net.lanranor.database.model.ralf.RequestJson;
import net.lanranor.util.StringNormalizer;

public class LeadQuery extends EntityUpdater<RawLead> {

    /**
     * Only the response's content list is kept; the table name and slug set here scope every query
     * below.
     */
    public LeadQuery(RequestJson<RawLead> requestJson, String eventSlug) {
        mTableName = "lead";
        this.mData = requestJson.content;
        this.mEventSlug = eventSlug;
    }

    @Override
    public void insert(RawLead lead) {

        insertOrUpdateLead(lead);
    }

    private void insertOrUpdateLead(RawLead lead) {

        ContentValues values = new ContentValues();
        values.put("event_slug", mEventSlug);
        values.put("ralf_id", lead.getId());
        // Text fields get the empty string in place of null, so they are never stored as NULL;
        // fields without this guard are stored as given.
        values.put("credential_id", (lead.getCredentialId() != null) ? lead.getCredentialId() : "");
        values.put("name", (lead.getName() != null) ? lead.getName() : "");
        values.put("info", (lead.getInfo() != null) ? lead.getInfo() : "");
        values.put("sync", 1);
        values.put("active", lead.getActive());
        values.put("type", (lead.getType() != null) ? lead.getType() : "");
        values.put("company_name", (lead.getCompanyName() != null) ? lead.getCompanyName() : "");
        values.put("job_title", (lead.getJobTitle() != null) ? lead.getJobTitle() : "");
        values.put("phone", (lead.getPhone() != null) ? lead.getPhone() : "");
        values.put("email", (lead.getEmail() != null) ? lead.getEmail() : "");
        values.put("city", (lead.getCity() != null) ? lead.getCity() : "");
        values.put("state", (lead.getState() != null) ? lead.getState() : "");
        values.put("country", (lead.getCountry() != null) ? lead.getCountry() : "");
        values.put("scanned_info", (lead.getScannedInfo() != null) ? lead.getScannedInfo() : "");
        values.put("search_ascii", getSearchAscii(lead));
        values.put("person_id", lead.getPersonId());
        values.put("from_person", lead.getFromPerson());
        values.put("team", lead.getTeam());
        values.put("pub_date", lead.getPubDate());
        if (lead.getMeta() != null) {
            if (lead.getMeta().containsKey("credential_type"))
                values.put("credential_type", (String) lead.getMeta().get("credential_type"));
        }

        // check if exist.
        long ralfId = values.getAsLong("ralf_id");
        long pubDate = values.getAsLong("pub_date");
        long fromPerson = values.getAsLong("from_person");

        // A row matches by ralf_id, or by pub_date and from_person together, within this slug. For
        // ralf_id 12, pub_date 1700 and from_person 3, a row with ralf_id 40, pub_date 1700 and
        // from_person 3 still counts as the same lead.
        Cursor cursor = AppgradeDatabase.mSqliteDatabase.rawQuery(
                "SELECT * FROM lead"
                        + " WHERE (ralf_id=? OR ("
                        + "pub_date=? AND "
                        + "from_person=? ))"
                        + " AND event_slug=?",
                new String[]{String.valueOf(ralfId), String.valueOf(pubDate), String.valueOf(fromPerson), mEventSlug});

        // On the insert path this holds the new row id that SQLiteDatabase.insert returns, or -1
        // if the insert fails, and it is used as it is.
        long leadId;
        if (cursor.moveToFirst()) {

            // leadId comes from the first matching row only, while the update below rewrites every
            // row that meets the same condition.
            leadId = cursor.getLong(cursor.getColumnIndex("_id"));

            //update.
            AppgradeDatabase.mSqliteDatabase.update(mTableName,
                    values,
                    "(ralf_id=? OR ("
                            + "pub_date=? AND "
                            + "from_person=? ))"
                            + " AND event_slug=?",
                    new String[]{String.valueOf(ralfId), String.valueOf(pubDate), String.valueOf(fromPerson), mEventSlug});
        } else {
            //Insert new lead
            leadId = AppgradeDatabase.mSqliteDatabase.insert(mTableName, "_id", values);
        }

        cursor.close();

        // Set the lead id.
        lead.setId(leadId);

        // insert or update the attachments.
        insertOrUpdateAttachments(lead);
    }


    /**
     * Joins name, company, job title, info, city, state and country with single spaces, skipping
     * empty ones, and then normalizes the result. Name Ana and city Lima give "Ana Lima", while an
     * empty name with company Acme gives " Acme" with a leading space.
     */
    private String getSearchAscii(RawLead lead) {
        String searchAscii = "";

        if (!TextUtils.isEmpty(lead.getName())) {
            searchAscii = lead.getName();
        }

        if (!TextUtils.isEmpty(lead.getCompanyName())) {
            searchAscii += " ";
            searchAscii += lead.getCompanyName();
        }

        if (!TextUtils.isEmpty(lead.getJobTitle())) {
            searchAscii += " ";
            searchAscii += lead.getJobTitle();
        }

        if (!TextUtils.isEmpty(lead.getInfo())) {
            searchAscii += " ";
            searchAscii += lead.getInfo();
        }

        if (!TextUtils.isEmpty(lead.getCity())) {
            searchAscii += " ";
            searchAscii += lead.getCity();
        }

        if (!TextUtils.isEmpty(lead.getState())) {
            searchAscii += " ";
            searchAscii += lead.getState();
        }

        if (!TextUtils.isEmpty(lead.getCountry())) {
            searchAscii += " ";
            searchAscii += lead.getCountry();
        }

        return StringNormalizer.normalize(searchAscii);
    }


    /**
     * lead.getId() now holds the local _id set after the upsert, not the server id. If an unsynced
     * attachment exists, nothing here changes. Otherwise the old rows are deleted and one is
     * recreated only when the lead carries an attachment, so a lead without one ends up with none.
     */
    private void insertOrUpdateAttachments(RawLead lead) {
        // Check if this lead has a attachment not synced. if has, don't delete or register the attachment.
        if (!AppgradeDatabase.getInstance().entityHasAttachmentNotSynced("lead", lead.getId())) {

            deleteAllAttachments(lead.getId());

            if (lead.getAttachment() != null)
                createAttachments(lead);

        }
    }

    private void deleteAllAttachments(long leadId) {
        AppgradeDatabase.mSqliteDatabase.delete("attachment",
                "mode = ? AND "
                        + "link = ? AND "
                        + "event_slug = ?",
                new String[]{"lead", String.valueOf(leadId), mEventSlug});
    }

    private void createAttachments(RawLead lead) {
        RawAttachment attachment = lead.getAttachment();

        ContentValues values = new ContentValues();
        values.put("event_slug", mEventSlug);
        values.put("mode", "lead");
        values.put("link", lead.getId());
        // Only the first image URL is stored; a null image list stores an empty source.
        values.put("source", attachment.getImage() != null ? attachment.getImage().get(0) : "");
        values.put("sync", 1);

        AppgradeDatabase.mSqliteDatabase.insert("attachment", null, values);

        // Preload the attachment image into the image cache.
        if (attachment.getImage() != null) {
            // The image is fetched by the percent-decoded URL, while the stored source keeps the
            // undecoded string.
            ImageLoader.getInstance().loadImage(Uri.decode(attachment.getImage().get(0)), new SimpleImageLoadingListener() {});
        }

    }


    @Override
    protected void delete(RawLead lead) {

        // This matches on ralf_id, so lead.getId() must hold the server id here, not a local _id.
        AppgradeDatabase.mSqliteDatabase.delete("lead",
                "ralf_id = ? AND event_slug = ?",
                new String[]{String.valueOf(lead.getId()), mEventSlug});

    }

}
