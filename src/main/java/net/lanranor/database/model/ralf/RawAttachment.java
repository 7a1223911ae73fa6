/*
 * Holds one attachment's list of image strings, exposed through a single getter.
 */
package net.lanranor.database.model.ralf;

import java.util.List;

public class RawAttachment {
    private List<String> image;

    public List<String> getImage() { return image; }
}
