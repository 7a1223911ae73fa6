/*
 * Lets an updater ask any downloaded item whether it is still active.
 */
package net.lanranor.database.model.ralf;

public interface RawEntity {
    boolean getActive();
}
