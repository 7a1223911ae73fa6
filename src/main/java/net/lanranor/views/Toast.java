/*
 * Subclass of the platform Toast that only forwards the context constructor.
 */
package net.lanranor.views;

import android.content.Context;

public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }
}
