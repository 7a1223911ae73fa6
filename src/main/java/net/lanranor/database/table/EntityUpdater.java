/*
 * Applies a downloaded list of items to one local table. A subclass fills the table name, the
 * items and the event slug, and supplies insert and delete, which update then calls once per item.
 */
package net.lanranor.database.table;

import java.util.List;

import net.lanranor.database.model.ralf.RawEntity;

public abstract class EntityUpdater<T extends RawEntity> {

    protected String mTableName;
    protected List<T> mData;
    protected String mEventSlug;

    public abstract void insert(T item);

    protected abstract void delete(T item);

    /**
     * An active item is inserted or updated, an inactive one deleted.
     */
    public void update() {
        // mData must be set before update runs, because a for-each over a null list throws
        // NullPointerException.
        for (T item : mData) {
            if (item.getActive()) {
                insert(item);
            } else {
                delete(item);
            }
        }
    }
}
