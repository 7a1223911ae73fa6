/*
 * Looks up app resources by id or by name. For flags and colours, a value stored in the event's
 * own preferences takes precedence over the resource.
 */
package net.lanranor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.lanranor.AppgradeApplication;

/**
 * Reads resources; an event's settings (SharedPreferences named by its slug) override flags and colours.
 */
public class ResourceManager {

    private static Resources resources() {
        return AppgradeApplication.getContext().getResources();
    }

    private static int identifier(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists. The callers below
        // treat 0 as "none".
        return resources().getIdentifier(name, type, AppgradeApplication.getContext().getPackageName());
    }

    private static SharedPreferences settings(String eventSlug) {
        return AppgradeApplication.getContext().getSharedPreferences(eventSlug, Context.MODE_PRIVATE);
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    /**
     * The string resource of that name, or "" when there is none.
     */
    public static String getString(String name) {
        int id = identifier(name, "string");
        return id == 0 ? "" : getString(id);
    }

    public static String getAlias(String name) {
        // Same lookup as getString(String), for alias names.
        return getString(name);
    }

    public static boolean getFlag(String name) {
        // Uses the current event's settings.
        return getFlag(name, AppgradeApplication.getCurrentEventSlug());
    }

    public static boolean getFlag(String name, String eventSlug) {
        int id = identifier(name, "bool");
        // A setting stored under the flag's name wins. Otherwise the bool resource is used, or
        // false when none exists. For example, a flag with neither gives false.
        return settings(eventSlug).getBoolean(name, id != 0 && resources().getBoolean(id));
    }

    public static int getColor(int id, String eventSlug) {
        // The settings key is the colour resource's entry name, and a stored int replaces the
        // resource colour.
        return settings(eventSlug).getInt(resources().getResourceEntryName(id), resources().getColor(id));
    }

    /**
     * The drawable "icon_detail_" + type, or 0 when there is none.
     */
    public static int getDetailIcon(String type) {
        // For example, type "talk" looks up icon_detail_talk.
        return identifier("icon_detail_" + type, "drawable");
    }
}
