/*
 * Builds GradientDrawable backgrounds from the theme color arrays that ReactStyleManagerModule
 * returns for fixed keys. Almost every getter draws the colors top to bottom unchanged and rounds
 * the corners with ThemeStyleManager.DEFAULT_CORNER_RADIUS. The two btnGradientTwo getters instead
 * expand the array into a bevel: a white highlight followed by each color repeated MULTIPLIER
 * times. The darkened variant first runs its colors through LanravoStyleManager. Every getter
 * builds a new drawable per call and returns null when the lookup throws one of the caught
 * exceptions, so callers must check for null.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.LanravoStyleManager;

import java.io.IOException;

import org.json.JSONException;

class ThemeGradientManager {
    /**
     * SHADE_TO_APPEND white entries come first in the bevel gradient, followed by MULTIPLIER
     * copies of each theme color.
     */
    private static final int MULTIPLIER = 15;
    /**
     * One highlight entry. Raising this lengthens the white band at the top, since each extra
     * entry adds another evenly spaced stop before the first theme color.
     */
    private static final int SHADE_TO_APPEND = 1;


    /**
     * Plain gradient: the theme colors are used as given and spaced evenly from top to bottom. On
     * IOException or JSONException the stack trace is printed and null is returned instead of a
     * drawable.
     */
    static GradientDrawable getBtnGradientOne(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("btnGradientOne", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Still null here if the lookup threw, because the assignment above never ran.
        return gradientDrawable;
    }

    /**
     * Unlike the plain getters, this one rebuilds the color array before making the drawable, so
     * the theme colors form wide flat bands rather than one continuous blend.
     */
    static GradientDrawable getBtnGradientTwo(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("btnGradientTwo", context);
            // The size is fixed up front, and the loops below fill every slot exactly once. With 3
            // theme colors it is 1 + 3 * 15 = 46 entries. A null colors array would throw
            // NullPointerException here, and the IOException and JSONException catch does not
            // handle it.
            int[] modifiedColors = new int[SHADE_TO_APPEND + (colors.length * MULTIPLIER)];

            // Both loops share index, so the color copies start right after the highlight entries.
            // Resetting it between the loops would overwrite the white stop.
            int index = 0;
            // Add shading to top of bevel
            for (int i = 0; i < SHADE_TO_APPEND; i++, index++) {
                // Opaque white in ARGB, placed at the top stop.
                modifiedColors[index] = 0xFFFFFFFF;
            }

            // Throw each array value into the CONSTANT. This allows us to remove discrete indicies
            // and expand the array to create the bevel
            for (int i = 0; i < colors.length; i++) {
                // Tracing 3 colors: slot 0 is white, slots 1 to 15 hold colors[0], 16 to 30 hold
                // colors[1] and 31 to 45 hold colors[2]. GradientDrawable spaces stops evenly, so
                // across the 45 intervals each color stays flat for 14 of them and blends into the
                // next over only one. This turns a smooth gradient into banded bevel steps.
                for (int j = 0; j < MULTIPLIER; j++, index++) {
                    modifiedColors[index] = colors[i];
                }
            }

            // The drawable gets the expanded array, not the raw colors, so the bands built above
            // define the final look.
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, modifiedColors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }


    /**
     * Same bevel layout as getBtnGradientTwo. The theme colors pass through
     * LanravoStyleManager.darkenGradient and the white highlight through darkenColor.
     */
    public static GradientDrawable getDarkenedBtnGradientTwo(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("btnGradientTwo", context);
            // Darkening happens before the array is sized, so the bevel length follows the array
            // that darkenGradient returns rather than the raw lookup.
            colors = LanravoStyleManager.darkenGradient(colors);
            int[] darkenedbevelGradient = new int[SHADE_TO_APPEND + (colors.length * MULTIPLIER)];

            int index = 0;
            // Add shading to top of bevel
            for (int i = 0; i < SHADE_TO_APPEND; i++, index++) {
                // The highlight is darkened on its own because it is not part of colors. This
                // keeps the top stop in step with the darkened theme colors.
                darkenedbevelGradient[index] = LanravoStyleManager.darkenColor(0xFFFFFFFF);
            }

            // Repeat each array value 15 times. This allows us to remove discrete indicies
            // and expand the array to create the bevel
            for (int i = 0; i < colors.length; i++) {
                // Same index arithmetic as getBtnGradientTwo: colors[i] fills slots 1 + i * 15
                // through 15 + i * 15.
                for (int j = 0; j < MULTIPLIER; j++, index++) {
                    darkenedbevelGradient[index] = colors[i];
                }
            }

            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, darkenedbevelGradient);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (Exception e) {
            // This catch takes any Exception. A failure in the darkening calls or a null array
            // also ends here, printing the trace and returning null instead of propagating.
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * As with the other plain getters, any IOException or JSONException from the lookup leaves the
     * drawable null, and nothing is retried.
     */
    static GradientDrawable getBtnGradientThree(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("btnGradientThree", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Each call builds a fresh drawable. Sharing one returned instance across views would also
     * share its mutable state, such as bounds and corner radius.
     */
    static GradientDrawable getBtnGradientStore(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("btnGradientStore", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getPlayButtonGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("playButtonGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Text gradients get the same rounded corners as buttons, because every plain getter applies
     * DEFAULT_CORNER_RADIUS wherever the drawable is shown.
     */
    static GradientDrawable getTextTicketzGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("textTicketzGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getTextCashGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("textCashGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getTextZGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("textZGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getTextNeutralGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("textNeutralGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getOverlayEntryContainerGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("overlayEntryContainerGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * The key string is the only difference between these getters. It must match the theme data's
     * key exactly, since nothing here checks it.
     */
    static GradientDrawable getBackgroundViewGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getSideMenuHighlightedGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("sideMenuHighlightedGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getCashIconGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("cashIconGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getPracticeCurrencyIconGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("practiceCurrencyIconGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getProfileIconGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("profileIconGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getProgressViewDarkGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("progressViewDarkGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Orientation is fixed to TOP_BOTTOM for every gradient here, so the first array color is
     * always drawn at the top edge.
     */
    static GradientDrawable getNavigationBarGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("navigationBarGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getSelectedCellBackgroundGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("selectedCellBackgroundGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    static GradientDrawable getPointsPrizeGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("pointsPrizeGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }

    /**
     * Last of the plain getters. A new theme gradient follows this same shape with a new key and
     * method name.
     */
    static GradientDrawable getTauntImageGradient(Context context) {
        GradientDrawable gradientDrawable = null;
        try {
            int[] colors = ReactStyleManagerModule.getGradientsByKey("tauntImageGradient", context);
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(ThemeStyleManager.DEFAULT_CORNER_RADIUS);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return gradientDrawable;
    }
}
