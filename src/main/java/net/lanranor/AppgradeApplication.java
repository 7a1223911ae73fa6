/*
 * Keeps a static reference to the running Application so static helpers can reach resources and
 * preferences. At start-up it opens the shared database and the image loader. It also works out
 * which event slug calls should use. The current event slug is stored in a preferences file named
 * after the app event slug, under currentEventSlug, and falls back to the app event slug until
 * set. Every static getter reads sInstance, so it works only after onCreate has run.
 */
package net.lanranor;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.lanranor.database.AppgradeDatabase;
import net.lanranor.util.ResourceManager;

/**
 * Holds the app context and the event slugs: the app's own event and the current one.
 */
public class AppgradeApplication extends Application {

    private static AppgradeApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so every static getter below has an instance to read; before this they would
        // reach a null reference.
        sInstance = this;
        AppgradeDatabase.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return sInstance;
    }

    public static String getAppEventSlug() {
        return sInstance.getString(R.string.app_event_slug);
    }

    public static String getCurrentEventSlug() {
        // Example: with app slug A and nothing saved, this returns A; after
        // setCurrentEventSlug(B), it returns B.
        return sInstance.getSharedPreferences(getAppEventSlug(), MODE_PRIVATE).getString("currentEventSlug", getAppEventSlug());
    }

    public static void setCurrentEventSlug(String eventSlug) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so a getCurrentEventSlug right after sees it.
        sInstance.getSharedPreferences(getAppEventSlug(), MODE_PRIVATE).edit().putString("currentEventSlug", eventSlug).apply();
    }

    /**
     * With unified login the person signs in once, to the app event, for every sub-event.
     */
    public static String getEventSlugWithUnifiedLogin() {
        // With the flag off, each event keeps its own login, so the current event's slug is used.
        return ResourceManager.getFlag("event_unified_login_enable", getAppEventSlug()) ? getAppEventSlug() : getCurrentEventSlug();
    }

    public static boolean isAppContainer() {
        return sInstance.getResources().getBoolean(R.bool.app_container);
    }
}
