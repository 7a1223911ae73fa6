/*
 * Text view that, when inflated, sets its text color to the main_color resource looked up for the
 * current event slug, fixed at creation time.
 */
package net.lanranor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.util.ResourceManager;

public class ColoredTextView extends TextView {

    public ColoredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(ResourceManager.getColor(R.color.main_color, AppgradeApplication.getCurrentEventSlug()));
    }
}
