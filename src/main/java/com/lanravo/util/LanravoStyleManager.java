package com.lanravo.util;

import android.graphics.Color;

/**
 * Colour arithmetic for the theme: ARGB ints, alpha kept unless said otherwise.
 */
public class LanravoStyleManager {
    private static final float DARKEN_FACTOR = 0.8f;
    private static final float LIGHTEN_FACTOR = 0.2f;

    public static int[] darkenGradient(int[] colors) {
        int[] darkened = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            darkened[i] = darkenColor(colors[i]);
        }
        return darkened;
    }

    /**
     * Each channel scaled down by a fifth.
     */
    public static int darkenColor(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKEN_FACTOR),
                (int) (Color.green(color) * DARKEN_FACTOR),
                (int) (Color.blue(color) * DARKEN_FACTOR));
    }

    /**
     * Each channel moved a fifth of the way to white.
     */
    public static int lightenColor(int color) {
        return Color.argb(Color.alpha(color),
                lighten(Color.red(color)), lighten(Color.green(color)), lighten(Color.blue(color)));
    }

    private static int lighten(int channel) {
        return (int) (channel + (255 - channel) * LIGHTEN_FACTOR);
    }

    /**
     * The colour with its alpha replaced by the opacity (0 transparent to 1 opaque).
     */
    public static int applyOpacityToHexColor(int color, double opacity) {
        int alpha = (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
