/*
 * Wraps one download response: its items, the server's update time and any errors.
 */
package net.lanranor.database.model.ralf;

import java.util.List;

public class RequestJson<T> {
    public List<T> content;
    public long last_update;
    public List<String> errors;
}
