/*
 * Request body for editing a person. Public fields carry snake_case names, and the company name
 * sits in a nested meta object. The getters only read the fields. FormRegisterFragment fills it,
 * and RequestsManager.editPerson sends it and takes the path id from it.
 */
package net.lanranor.contentmanager.callback.put.jsonbody;

public class PersonBody {

    public static class Meta {
        public String company_name;

        public String getCompanyName() { return company_name; }
    }

    public long id;
    public String name;
    public String info;
    public String job_title;
    public String phone;
    public String email;
    public boolean is_available_for_meeting;
    public String type;
    /**
     * Created with the body so callers can set company_name directly.
     */
    public Meta meta = new Meta();

    public long getId() { return id; }
    public String getName() { return name; }
    public String getInfo() { return info; }
    public String getJobTitle() { return job_title; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public boolean isAvailableForMeeting() { return is_available_for_meeting; }
    public String getType() { return type; }
    public Meta getMeta() { return meta; }
}
