/*
 * ImageView subclass with only the layout-inflation constructor, adding no behaviour of its own.
 */
package net.lanranor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PersonCircleImageView extends ImageView {

    public PersonCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
