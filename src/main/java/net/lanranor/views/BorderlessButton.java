/*
 * Button that takes the platform's borderless button style as its default style when inflated from
 * layout XML.
 */
package net.lanranor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BorderlessButton extends Button {

    public BorderlessButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
