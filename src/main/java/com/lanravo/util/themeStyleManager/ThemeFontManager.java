/*
 * Resolves theme fonts and font sizes by asking ReactStyleManagerModule for the value stored under
 * a fixed key. The Typeface getters take the returned font name, build the asset path
 * "fonts/<name>.otf" and load it with Typeface.createFromAsset, so each named font must exist as
 * an .otf file under the assets fonts folder. The size getters pass the module's int through
 * unchanged. Nothing is cached here: every call repeats the lookup and, for fonts, creates a new
 * Typeface.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Typeface;

import com.lanravo.react.ReactStyleManagerModule;

class ThemeFontManager {

    /**
     * Example: if the lookup for "fontPrimary" yields "ThemeSans", the asset read is
     * "fonts/ThemeSans.otf". A null name would still concatenate, giving "fonts/null.otf". Only
     * the .otf extension is ever tried.
     */
    static Typeface getFontPrimary(Context context) {
        String fontPrimary = ReactStyleManagerModule.getFontForConstant("fontPrimary", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPrimary +".otf");
    }
    static Typeface getFontPrimaryItalic(Context context) {
        String fontPrimaryItalic = ReactStyleManagerModule.getFontForConstant("fontPrimaryItalic", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPrimaryItalic +".otf");
    }
    static Typeface getFontSecondary(Context context) {
        String fontSecondary = ReactStyleManagerModule.getFontForConstant("fontSecondary", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontSecondary +".otf");
    }
    static Typeface getFontRegular(Context context) {
        String fontRegular = ReactStyleManagerModule.getFontForConstant("fontRegular", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontRegular +".otf");
    }
    static Typeface getFontMedium(Context context) {
        String fontMedium = ReactStyleManagerModule.getFontForConstant("fontMedium", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontMedium +".otf");
    }
    static Typeface getFontBold(Context context) {
        String fontBold = ReactStyleManagerModule.getFontForConstant("fontBold", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontBold +".otf");
    }
    static Typeface getFontBoldItalic(Context context) {
        String fontBoldItalic = ReactStyleManagerModule.getFontForConstant("fontBoldItalic", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontBoldItalic +".otf");
    }
    /**
     * Same pattern as the other font getters; only the lookup key differs, and it must match the
     * key in the theme data character for character.
     */
    static Typeface getFontDigital(Context context) {
        String fontDigital = ReactStyleManagerModule.getFontForConstant("fontDigital", context);
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontDigital +".otf");
    }

    /**
     * Size getters do no scaling or unit conversion: the int goes straight to the caller, so any
     * unit handling is left to the caller or the module.
     */
    static int getFontSizeExtraLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeExtraLarge", context);
    }
    static int getFontSizeVeryLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeVeryLarge", context);
    }
    static int getFontSizeLarge(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeLarge", context);
    }
    static int getFontSizeMedium(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeMedium", context);
    }
    /**
     * The H1 to H6 getters follow the same pass-through and differ only in the key string.
     */
    static int getFontSizeH1(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH1", context);
    }
    static int getFontSizeH2(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH2", context);
    }
    static int getFontSizeH3(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH3", context);
    }
    static int getFontSizeH4(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH4", context);
    }
    static int getFontSizeH5(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH5", context);
    }
    static int getFontSizeH6(Context context) {
        return ReactStyleManagerModule.getFontSizeForConstant("fontSizeH6", context);
    }
}
