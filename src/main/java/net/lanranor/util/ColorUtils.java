package net.lanranor.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The same hue with a fifth less brightness, for the pressed state of a coloured view.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness scaled to 80%, so 0.5 becomes 0.4. Alpha is kept as it was.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
