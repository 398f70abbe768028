/*
 * A static lookup facade that gives native Android views their theme values. Colors, corner radii,
 * border widths, opacities, enum codes and currency strings come from the style data held by
 * ReactStyleManagerModule. Fonts, font sizes, gradients and image strings are handed off to
 * ThemeFontManager, ThemeGradientManager and ThemeImageManager. Every method takes a Context,
 * passes it through and reads the data again on each call; the class keeps no state of its own
 * beyond its key constants. The map-reading methods require the nested maps they index into to be
 * present, because each one dereferences the result of its first lookup without a null check.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import com.lanravo.react.ReactStyleManagerModule;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class ThemeStyleManager {

    /**
     * Top-level key of the style map. Its value maps a style name, such as
     * viewCornerRadiusPrimary, to a map of that style's properties, such as borderRadius or
     * borderWidth.
     */
    private static final String SHEET_STYLES = "sheetStyles";
    /**
     * Top-level key whose map links names to integer codes. getSidePanelBlurStyle and
     * getStatusBarContentStyle return these codes unchanged.
     */
    private static final String ENUMS = "enums";
    /**
     * Top-level key whose map links names to plain strings, read by the practice currency getters.
     */
    private static final String CURRENCY_VALUES = "currencyValues";

    /**
     * A fixed radius that callers can use. It is separate from the themed radii: the
     * getViewCornerRadius methods return -1, not this value, when a style has no borderRadius.
     */
    public static final float DEFAULT_CORNER_RADIUS = 10.0f;

    /**
     * Each color getter passes one constant name to ReactStyleManagerModule.getColorForConstant
     * and returns its int color as is. The string literal is the only link to the theme data, so
     * it must match the key there exactly.
     */
    public static int getViewPrimaryColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewPrimaryColor", context);
    }

    public static int getViewSecondaryColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewSecondaryColor", context);
    }

    public static int getViewTertiaryColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewTertiaryColor", context);
    }

    public static int getViewHighlightColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewHighlightColor", context);
    }

    public static int getStatusBarViewBackgroundColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("statusBarViewBackgroundColor", context);
    }

    public static int getViewDividerPrimaryColor(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewDividerPrimaryColor", context);
    }

    public static int getViewDividerColorTwo(Context context){
        return ReactStyleManagerModule.getColorForConstant("viewDividerColorTwo", context);
    }

	/**
	 * The cell and indicator color getters follow the same one-key lookup as the view colors
	 * above.
	 */
	public static int getCellBackgroundColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("cellBackgroundColor", context);
	}

	public static int getCellAlternateBackgroundColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("cellAlternateBackgroundColor", context);
	}

	public static int getPlayerActivityIndicatorColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("playerActivityIndicatorColor", context);
	}

	public static int getProgressBarColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("progressBarColor", context);
	}

    /**
     * Looks up sheetStyles, then the viewCornerRadiusPrimary entry, then its borderRadius
     * property. If the property is missing, it returns -1, a negative sentinel that no real radius
     * can equal. A missing sheetStyles map or style entry instead makes the containsKey call fail
     * on null.
     */
    public static float getViewCornerRadiusPrimary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Double>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Double> viewCornerRadiusPrimary = sheetStyles.get("viewCornerRadiusPrimary");
        if(viewCornerRadiusPrimary.containsKey("borderRadius")) {
            // The value goes through String.valueOf and Float.parseFloat instead of being unboxed.
            // The Double type argument is unchecked, so any boxed number the map really holds
            // converts through its text. For example, 12.0 becomes "12.0", then 12.0f. A key that
            // is present with a null value gives "null", and parseFloat throws
            // NumberFormatException.
            String stringValue = String.valueOf(viewCornerRadiusPrimary.get("borderRadius"));
            return Float.parseFloat(stringValue);
        }
        return -1.0f;
    }

    /**
     * Same lookup as the primary radius but for viewCornerRadiusSecondary, with the same -1 result
     * when borderRadius is absent.
     */
    public static float getViewCornerRadiusSecondary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Double>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Double> viewCornerRadiusSecondary = sheetStyles.get("viewCornerRadiusSecondary");
        if(viewCornerRadiusSecondary.containsKey("borderRadius")) {
            String stringValue = String.valueOf(viewCornerRadiusSecondary.get("borderRadius"));
            return Float.parseFloat(stringValue);
        }
        return -1.0f;
    }

    /**
     * Same lookup again for viewCornerRadiusTertiary. Each call re-fetches the style map rather
     * than sharing one read with the other radius getters.
     */
    public static float getViewCornerRadiusTertiary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Double>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Double> viewCornerRadiusTertiary = sheetStyles.get("viewCornerRadiusTertiary");
        if(viewCornerRadiusTertiary.containsKey("borderRadius")) {
            String stringValue = String.valueOf(viewCornerRadiusTertiary.get("borderRadius"));
            return Float.parseFloat(stringValue);
        }
        return -1.0f;
    }

    /**
     * Reads borderWidth from the viewBorderWidthPrimary style and returns -1 when the property is
     * absent. The radius getters convert through text, but this method unboxes directly. The
     * stored object must therefore really be a Float, because the implicit cast inserted for the
     * unchecked Map<String, Float> throws ClassCastException on a Double.
     */
    public static float getViewBorderWidthPrimary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Float>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Float> viewBorderWidthPrimary = sheetStyles.get("viewBorderWidthPrimary");
        if(viewBorderWidthPrimary.containsKey("borderWidth")) {
            // A key that is present but mapped to null fails here during unboxing, not at the
            // containsKey check.
            return viewBorderWidthPrimary.get("borderWidth");
        }
        return -1.0f;
    }

    /**
     * The same border-width read for viewBorderWidthSecondary, with the same Float requirement and
     * -1 fallback.
     */
    public static float getViewBorderWidthSecondary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Float>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Float> viewBorderWidthSecondary = sheetStyles.get("viewBorderWidthSecondary");
        if(viewBorderWidthSecondary.containsKey("borderWidth")) {
            return viewBorderWidthSecondary.get("borderWidth");
        }
        return -1.0f;
    }

    /**
     * The same border-width read for viewBorderWidthTertiary, with the same Float requirement and
     * -1 fallback.
     */
    public static float getViewBorderWidthTertiary(Context context){
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, Map<String, Float>> sheetStyles = (Map) styleValues.get(SHEET_STYLES);
        Map<String, Float> viewBorderWidthTertiary = sheetStyles.get("viewBorderWidthTertiary");
        if(viewBorderWidthTertiary.containsKey("borderWidth")) {
            return viewBorderWidthTertiary.get("borderWidth");
        }
        return -1.0f;
    }

    // Shadow colors are not themed; always 0.
    public static int getViewBoxShadowPrimary(Context context){
        return 0;
    }

    /**
     * The font getters hand the Context straight to ThemeFontManager. Any loading or reuse of
     * Typeface objects happens there, not here.
     */
    public static Typeface getFontPrimary(Context context){
        return ThemeFontManager.getFontPrimary(context);
    }

    public static Typeface getFontPrimaryItalic(Context context){
        return ThemeFontManager.getFontPrimaryItalic(context);
    }

    public static Typeface getFontSecondary(Context context){
        return ThemeFontManager.getFontSecondary(context);
    }

    public static Typeface getFontRegular(Context context){
        return ThemeFontManager.getFontRegular(context);
    }

    public static Typeface getFontMedium(Context context){
        return ThemeFontManager.getFontMedium(context);
    }

    public static Typeface getFontBold(Context context){
        return ThemeFontManager.getFontBold(context);
    }

    public static Typeface getFontBoldItalic(Context context){
        return ThemeFontManager.getFontBoldItalic(context);
    }

    public static Typeface getFontDigital(Context context){
        return ThemeFontManager.getFontDigital(context);
    }

    /**
     * Text color getters use the same single-key getColorForConstant lookup as the view colors.
     */
    public static int getTextColorPrimary(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorPrimary", context);
    }

    public static int getTextColorSecondary(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorSecondary", context);
    }

    public static int getTextColorTertiary(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorTertiary", context);
    }

    public static int getTextColorFour(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorFour", context);
    }

    public static int getTextColorError(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorError", context);
    }

    public static int getTextColorCash(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorCash", context);
    }

    public static int getTextColorZ(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorZ", context);
    }

    public static int getTextColorTicketz(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorTicketz", context);
    }

    public static int getTextColorLink(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorLink", context);
    }

    public static int getTextColorMedals(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorMedals", context);
    }

    /**
     * The key read here is textColorDepositTitle, not a key spelled like the method name. Theme
     * data must use this exact string.
     */
    public static int getTextColorDepositTile(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorDepositTitle", context);
    }

    /**
     * This method reads the key textColorSelectPrize. The theme key has no Match segment, unlike
     * the method name.
     */
    public static int getTextColorMatchSelectPrize(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorSelectPrize", context);
    }

    public static int getTextColorSideMenu(Context context){
        return ReactStyleManagerModule.getColorForConstant("textColorSideMenu", context);
    }

    /**
     * Like getViewBoxShadowPrimary, the three numbered shadow getters ignore the Context and
     * always return 0.
     */
    public static int getShadowOne(Context context){
        return 0;
    }

    public static int getShadowTwo(Context context){
        return 0;
    }

    public static int getShadowThree(Context context){
        return 0;
    }

    /**
     * Font sizes are int values computed by ThemeFontManager. This class only forwards the
     * Context.
     */
    public static int getFontSizeExtraLarge(Context context){
        return ThemeFontManager.getFontSizeExtraLarge(context);
    }

    public static int getFontSizeVeryLarge(Context context){
        return ThemeFontManager.getFontSizeVeryLarge(context);
    }

    public static int getFontSizeLarge(Context context){
        return ThemeFontManager.getFontSizeLarge(context);
    }

    public static int getFontSizeMedium(Context context){
        return ThemeFontManager.getFontSizeMedium(context);
    }

    public static int getFontSizeH1(Context context){
        return ThemeFontManager.getFontSizeH1(context);
    }

    public static int getFontSizeH2(Context context){
        return ThemeFontManager.getFontSizeH2(context);
    }

    public static int getFontSizeH3(Context context){
        return ThemeFontManager.getFontSizeH3(context);
    }

    public static int getFontSizeH4(Context context){
        return ThemeFontManager.getFontSizeH4(context);
    }

    public static int getFontSizeH5(Context context){
        return ThemeFontManager.getFontSizeH5(context);
    }

    public static int getFontSizeH6(Context context){
        return ThemeFontManager.getFontSizeH6(context);
    }

    /**
     * Button text colors use the same constant-name lookup as the other colors.
     */
    public static int getBtnTextColorOne(Context context){
        return ReactStyleManagerModule.getColorForConstant("btnTextColorOne", context);
    }

    public static int getBtnTextColorTwo(Context context){
        return ReactStyleManagerModule.getColorForConstant("btnTextColorTwo", context);
    }

    public static int getBtnTextColorThree(Context context){
        return ReactStyleManagerModule.getColorForConstant("btnTextColorThree", context);
    }

	/**
	 * More single-key color lookups. The name of each method and its key match exactly.
	 */
	public static int getFeaturedMatchBarColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("featuredMatchBarColor", context);
	}

	public static int getTabHighlightColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("tabHighlightColor", context);
	}

	public static int getCheckMarkColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("checkMarkColor", context);
	}

	public static int getHighlightTurnBasedWinColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("highlightTurnBasedWinColor", context);
	}

	public static int getGiftBoxHighlightColor(Context context){
		return ReactStyleManagerModule.getColorForConstant("giftBoxHighlightColor", context);
	}

	/**
	 * Each gradient getter returns the GradientDrawable produced by ThemeGradientManager. This
	 * class adds nothing to it.
	 */
	public static GradientDrawable getBtnGradientOne(Context context){
		 return ThemeGradientManager.getBtnGradientOne(context);
	}

	public static GradientDrawable getBtnGradientTwo(Context context){
		return ThemeGradientManager.getBtnGradientTwo(context);
	}

	public static GradientDrawable getDarkenedBtnGradientTwo(Context context){
		return ThemeGradientManager.getDarkenedBtnGradientTwo(context);
	}

	public static GradientDrawable getBtnGradientThree(Context context){
		return ThemeGradientManager.getBtnGradientThree(context);
	}

	public static GradientDrawable getBtnGradientStore(Context context){
		return ThemeGradientManager.getBtnGradientStore(context);
	}

	public static GradientDrawable getPlayButtonGradient(Context context){
		return ThemeGradientManager.getPlayButtonGradient(context);
	}

	public static GradientDrawable getTextTicketzGradient(Context context){
		return ThemeGradientManager.getTextTicketzGradient(context);
	}

	public static GradientDrawable getTextCashGradient(Context context){
		return ThemeGradientManager.getTextCashGradient(context);
	}

	public static GradientDrawable getTextZGradient(Context context){
		return ThemeGradientManager.getTextZGradient(context);
	}

	public static GradientDrawable getTextNeutralGradient(Context context){
		return ThemeGradientManager.getTextNeutralGradient(context);
	}

	public static GradientDrawable getOverlayEntryContainerGradient(Context context){
		return ThemeGradientManager.getOverlayEntryContainerGradient(context);
	}

	public static GradientDrawable getBackgroundViewGradient(Context context){
		return ThemeGradientManager.getBackgroundViewGradient(context);
	}

	public static GradientDrawable getSideMenuHighlightedGradient(Context context){
		return ThemeGradientManager.getSideMenuHighlightedGradient(context);
	}

	public static GradientDrawable getCashIconGradient(Context context){
		return ThemeGradientManager.getCashIconGradient(context);
	}

	public static GradientDrawable getPracticeCurrencyIconGradient(Context context){
		return ThemeGradientManager.getPracticeCurrencyIconGradient(context);
	}

	public static GradientDrawable getProfileIconGradient(Context context){
		return ThemeGradientManager.getProfileIconGradient(context);
	}

	public static GradientDrawable getProgressViewDarkGradient(Context context){
		return ThemeGradientManager.getProgressViewDarkGradient(context);
	}

	public static GradientDrawable getNavigationBarGradient(Context context){
		return ThemeGradientManager.getNavigationBarGradient(context);
	}

	public static GradientDrawable getSelectedCellBackgroundGradient(Context context){
		return ThemeGradientManager.getSelectedCellBackgroundGradient(context);
	}

	public static GradientDrawable getPointsPrizeGradient(Context context){
		return ThemeGradientManager.getPointsPrizeGradient(context);
	}

	public static GradientDrawable getTauntImageGradient(Context context) {
		return ThemeGradientManager.getTauntImageGradient(context);
	}

    /**
     * Asks ReactStyleManagerModule.getOpacityByKey for opacityPrimary. That call can throw
     * JSONException or IOException. On either one, the stack trace is printed and 1 is returned,
     * so the caller still gets a usable value. Other exceptions are not caught and propagate.
     */
    public static double getOpacityPrimary(Context context){
        try {
            return ReactStyleManagerModule.getOpacityByKey("opacityPrimary", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

	/**
	 * Fetches the enums map and returns the sidePanelBlurStyle code, unboxed from Integer. A
	 * missing key gives null, and unboxing it throws NullPointerException, because there is no
	 * default here as there is for the opacities.
	 */
	public static int getSidePanelBlurStyle(Context context) {
		Map styleValues = ReactStyleManagerModule.getStyleValues(context);
		Map<String, Integer> enums = (Map) styleValues.get(ENUMS);
		return enums.get("sidePanelBlurStyle");
	}

	/**
	 * Same enums read for statusBarContentStyle. The returned int is whatever code the theme data
	 * stores, with no mapping applied.
	 */
	public static int getStatusBarContentStyle(Context context) {
		Map styleValues = ReactStyleManagerModule.getStyleValues(context);
		Map<String, Integer> enums = (Map) styleValues.get(ENUMS);
		return enums.get("statusBarContentStyle");
	}

    /**
     * Same fallback as getOpacityPrimary: a JSONException or IOException while reading
     * opacitySecondary yields 1.
     */
    public static double getOpacitySecondary(Context context){
        try {
            return ReactStyleManagerModule.getOpacityByKey("opacitySecondary", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Same fallback for opacityTertiary: on either checked exception, the trace is printed and 1
     * is returned.
     */
    public static double getOpacityTertiary(Context context){
        try {
            return ReactStyleManagerModule.getOpacityByKey("opacityTertiary", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * The opacityNone lookup also falls back to 1 on failure, so a failed read gives the same
     * value as an opaque theme.
     */
    public static double getOpacityNone(Context context){
        try {
            return ReactStyleManagerModule.getOpacityByKey("opacityNone", context);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * @param context to get currency
     * @return Practice currency string
     */
    public static String getPracticeCurrencyString(Context context) {
        // Reads the currencyValues map and returns the practiceCurrencyString entry. Once the map
        // exists, a missing key returns null rather than throwing, so callers must handle null.
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, String> currencyValues = (Map) styleValues.get(CURRENCY_VALUES);
        return currencyValues.get("practiceCurrencyString");
    }

    /**
     * @param context to get currency
     * @return The uri of the simple practice currency icon
     */
    public static String getPracticeCurrencySimpleIconURI(Context context) {
        // The same currencyValues lookup, for practiceCurrencySimpleIconURI. It returns null when
        // the key is absent.
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, String> currencyValues = (Map) styleValues.get(CURRENCY_VALUES);
        return currencyValues.get("practiceCurrencySimpleIconURI");
    }

    /**
     * @param context to get currency
     * @return The uri of the large full practice currency icon
     */
    public static String getPracticeCurrencyFullIconLargeURI(Context context) {
        // The same currencyValues lookup, for practiceCurrencyFullIconLargeURI. It returns null
        // when the key is absent.
        Map styleValues = ReactStyleManagerModule.getStyleValues(context);
        Map<String, String> currencyValues = (Map) styleValues.get(CURRENCY_VALUES);
        return currencyValues.get("practiceCurrencyFullIconLargeURI");
    }


    /**
     * The image getters return the String produced by ThemeImageManager for each named image. How
     * that string is built depends on ThemeImageManager.
     */
    public static String getBackgroundImage(Context context) {
        return ThemeImageManager.getBackgroundImage(context);
    }

    public static String getPrizeViewZImage(Context context) {
        return ThemeImageManager.getPrizeViewZImage(context);
    }

    public static String getPrizeViewCashImage(Context context) {
        return ThemeImageManager.getPrizeViewCashImage(context);
    }

    public static String getPrizeViewLiveEventImage(Context context) {
        return ThemeImageManager.getPrizeViewLiveEventImage(context);
    }

    /**
     * The bracket prize image getters delegate in the same way as the plain prize view images,
     * each to its own ThemeImageManager method.
     */
    public static String getBracketPrizeViewZImage(Context context) {
        return ThemeImageManager.getBracketPrizeViewZImage(context);
    }

    public static String getBracketPrizeViewCashImage(Context context) {
        return ThemeImageManager.getBracketPrizeViewCashImage(context);
    }

    public static String getBracketPrizeViewLiveEventImage(Context context) {
        return ThemeImageManager.getBracketPrizeViewLiveEventImage(context);
    }

}
