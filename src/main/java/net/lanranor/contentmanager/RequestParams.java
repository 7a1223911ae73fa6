/*
 * Mutable state of one request for a content type and event. It starts at page 1 with pagination
 * on; getPersonHyperlinks turns pagination off.
 */
package net.lanranor.contentmanager;

public class RequestParams {
    public String type;
    public String eventSlug;
    public int page = 1;
    public boolean hasPagination = true;
    public boolean isRequestFirstTry = true;
    public long responseLastUpdate;

    public RequestParams(String type, String eventSlug) {
        this.type = type;
        this.eventSlug = eventSlug;
    }
}
