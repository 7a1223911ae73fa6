/*
 * Image view that, when inflated, tints its image with the main_color resource looked up for the
 * current event slug, so the tint follows the event active at creation time.
 */
package net.lanranor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.util.ResourceManager;

public class ColoredImageView extends ImageView {

    public ColoredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilter(ResourceManager.getColor(R.color.main_color, AppgradeApplication.getCurrentEventSlug()));
    }
}
