/*
 * Loads typefaces from the app's assets, caches them by file name in one shared instance, and
 * builds Spannable copies of text styled with those typefaces, with color gradients or with a flat
 * color. The first call to instance() creates the singleton and keeps that Context's AssetManager.
 * getFont() serves cached typefaces and falls back to fetchFont() to load and store new ones.
 * span() and changeZStringToZSymbol() wrap typefaces in AssetTypefaceSpan, whose applyTypeFace
 * fakes the bold or italic that the new face lacks. The static helpers put a GradientSpan or a
 * ForegroundColorSpan over the whole text.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;

public class FontManager {
    public final static String Z_SYMBOL_CODE = "\ud83c\udd69";
    /**
     * Cache keyed by asset path; only successful loads are stored, so a missing font is retried on
     * every lookup.
     */
    private SimpleArrayMap<String, Typeface> fonts;
    private AssetManager assets;
    /**
     * Changes only through setDefault, which accepts only a file that loads; stays null until
     * then.
     */
    private String defaultFilename;
    private static FontManager sInstance = null;

    private FontManager() {
        fonts = new SimpleArrayMap<String, Typeface>();
    }

    public static FontManager instance(Context context) {
        return instance(context, null);
    }

    public static FontManager instance(Context context, String defFilename) {
        // Only the first call creates the instance, so Contexts passed in later are not used;
        // defFilename is still applied on every call that passes one.
        if (sInstance == null) {
            sInstance = new FontManager();
            sInstance.assets = context.getAssets();
        }
        if (defFilename != null) {
            sInstance.setDefault(defFilename);
        }
        return sInstance;
    }

    public void setDefault(String fileName) {
        // Loading the font first means a bad path leaves the previous default in place.
        if (fileName != null && getFont(fileName) != null) {
            defaultFilename = fileName;
        }
    }

    public String getDefaultFontName() {
        return defaultFilename;
    }

    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    public Typeface getFont(String filename) {
        return fonts.containsKey(filename) ? fonts.get(filename) : fetchFont(filename);
    }

    private Typeface fetchFont(String filename) {
        Typeface type = null;
        try {
            // createFromAsset reports a missing or unreadable asset with a RuntimeException; the
            // catch then returns null and nothing is cached.
            type = Typeface.createFromAsset(assets, filename);
            fonts.put(filename, type);
        }
        catch (RuntimeException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", String.format("Could not find font at '%s'", filename));
            e.printStackTrace();
        }
        return type;
    }

    public static Spannable cashSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.cash_top, R.color.cash_bottom);
    }

    public static Spannable zSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.z_top, R.color.z_bottom);
    }

    public static Spannable ticketzSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    public static Spannable gradientResourceSpan(Context ctx, CharSequence string, @ColorRes int start, @ColorRes int end) {
        int colors[] = new int[] { ctx.getResources().getColor(start), ctx.getResources().getColor(end) };
        // An angle of 0 gives a top-to-bottom gradient from the start color to the end color.
        return gradientSpan(string, colors, 0.0f);
    }

    public static Spannable gradientResourceSpan(Context ctx, CharSequence string, @ArrayRes int colors) {
        int values[] = ctx.getResources().getIntArray(colors);
        return gradientSpan(string, values, 0.0f);
    }

    public static Spannable gradientSpan(CharSequence string, int colors[], float angle) {
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        builder.setSpan(new GradientSpan(colors, angle), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static Spannable colorSpan(CharSequence string, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        builder.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public Spannable span(CharSequence string) {
        return span(string, defaultFilename);
    }

    public Spannable span(CharSequence string, String filename) {
        Typeface font = getFont(filename);
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        // With no loadable font the text comes back as an unstyled copy rather than null.
        if (font != null)
            builder.setSpan(new AssetTypefaceSpan(font), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;

    }

    /**
     * Utility function for changing the Z string into the symbol
     * @param baseString text containing a "z" after its first character
     * @return Spannable string modified so that the Z is the Z symbol instead of "Z", or null if no
     * "z" is found after the first character
     */
    public SpannableStringBuilder changeZStringToZSymbol(String baseString) {
        SpannableStringBuilder modifiedString = null;
        // The search ignores case: "Win 5Z" finds index 5. The check below excludes index 0, so a
        // string that begins with z returns null.
        int locationOfZIndex = baseString.toLowerCase().indexOf("z");
        if (locationOfZIndex > 0) {
            modifiedString = new SpannableStringBuilder(baseString);
            int spanType = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
            // The span is set on the original character before replace, and its inclusive end lets
            // it stretch over the replacement text.
            modifiedString.setSpan(new AssetTypefaceSpan(getFont("fonts/symbola.otf")), locationOfZIndex,
                    locationOfZIndex + 1, spanType);
            modifiedString.replace(locationOfZIndex, locationOfZIndex + 1, Z_SYMBOL_CODE);
        }
        return modifiedString;
    }

    /**
     * A TypefaceSpan that applies a Typeface object instead of a family name; the overrides below
     * use only the stored Typeface, not the empty family passed to super.
     */
    public static class AssetTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public AssetTypefaceSpan(Typeface type) {
            super("");
            newType = type;
        }

        @Override
        public Typeface getTypeface() {
            return newType;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Applying the typeface during measuring as well keeps layout widths consistent with
            // what is drawn.
            applyTypeFace(paint, newType);
        }

        /**
         * Apply the {@link android.graphics.Typeface}, faking bold and italic where the old style had them.
         * @param paint {@link android.graphics.Paint} to apply the style
         * @param tf {@link android.graphics.Typeface} to apply
         */
        static void applyTypeFace(Paint paint, Typeface tf) {
            int oldStyle;

            Typeface old = paint.getTypeface();

            if (old == null) {
                oldStyle = 0;
            }
            else {
                oldStyle = old.getStyle();
            }

            // These are the style bits the old typeface had and the new one lacks. An old
            // BOLD_ITALIC (3) over a BOLD face (1) gives 2, so only italic is faked, with a -0.25
            // skew.
            int fake = oldStyle & ~tf.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
