/*
 * Holds one lead record: its active flag, contact details, related person ids, team, publication
 * time, a free-form meta map and an attachment. Only the id has a setter. Every other field is
 * read through its getter, and getActive lets an EntityUpdater choose between insert and delete.
 */
package net.lanranor.database.model.ralf;

import java.util.Map;

public class RawLead implements RawEntity {
    private long id;
    private String credential_id;
    private String name;
    private String info;
    private boolean active;
    private String type;
    private String company_name;
    private String job_title;
    private String phone;
    private String email;
    private String city;
    private String state;
    private String country;
    private String scanned_info;
    /**
     * Primitive longs such as person_id, from_person and team stay 0 when never set. They are
     * never null.
     */
    private long person_id;
    private long from_person;
    private long team;
    private long pub_date;
    /**
     * Values of any type, keyed by name. The map is null when never set.
     */
    private Map<String, Object> meta;
    /**
     * Null when the lead carries no attachment.
     */
    private RawAttachment attachment;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getCredentialId() { return credential_id; }
    public String getName() { return name; }
    public String getInfo() { return info; }
    /**
     * Satisfies RawEntity. The primitive boolean defaults to false, so a lead whose active field
     * was never set would go down the delete branch of EntityUpdater.update.
     */
    @Override
    public boolean getActive() { return active; }
    public String getType() { return type; }
    public String getCompanyName() { return company_name; }
    public String getJobTitle() { return job_title; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getCountry() { return country; }
    public String getScannedInfo() { return scanned_info; }
    public long getPersonId() { return person_id; }
    public long getFromPerson() { return from_person; }
    public long getTeam() { return team; }
    public long getPubDate() { return pub_date; }
    public Map<String, Object> getMeta() { return meta; }
    public RawAttachment getAttachment() { return attachment; }
}
