/*
 * Adds a completion report to the generic callback. mUpdated turns true once sendMessage runs, and
 * sendFinishedStatus passes it to onDone after the base's own finish handling. start fetches the
 * first page through the subclass's getPage.
 */
package net.lanranor.contentmanager.callback.get;

import java.util.function.Consumer;

import net.lanranor.contentmanager.RequestParams;
import net.lanranor.database.table.UpdateDatabaseManager;

/**
 * Downloads the pages of one content type; onDone learns whether it came through.
 */
public abstract class DownloadCallback<T> extends GenericCallback<T> {

    private final Consumer<Boolean> mOnDone;
    /**
     * Stays false if sendMessage is never called, and onDone then receives false.
     */
    private boolean mUpdated;

    DownloadCallback(RequestParams params, Consumer<Boolean> onDone) {
        super(params);
        mOnDone = onDone;
    }

    public void start() {
        getPage();
    }

    protected long getLastUpdate() {
        return UpdateDatabaseManager.getLastUpdate(mParams.type, mParams.eventSlug);
    }

    @Override
    void sendMessage() {
        mUpdated = true;
        super.sendMessage();
    }

    @Override
    void sendFinishedStatus() {
        super.sendFinishedStatus();
        // Called after the base's finish handling, so onDone sees the final state.
        mOnDone.accept(mUpdated);
    }
}
