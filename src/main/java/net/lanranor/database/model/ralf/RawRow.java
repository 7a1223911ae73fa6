package net.lanranor.database.model.ralf;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * An item of a plain table: its keys are the table's columns, "id" standing for "_id".
 */
public class RawRow extends LinkedHashMap<String, JsonElement> implements RawEntity {

    @Override
    public boolean getActive() {
        // A row without an "active" key counts as active, so it is inserted.
        return !containsKey("active") || get("active").getAsBoolean();
    }
}
