/*
 * Looks up theme image URLs by fixed key through ReactStyleManagerModule.getImageUrlByKey and
 * returns each string as is. Each getter starts from null and keeps null if the lookup throws
 * IOException or JSONException, after printing the stack trace, so callers must handle a null URL.
 */
package com.lanravo.util.themeStyleManager;

import android.content.Context;

import com.lanravo.react.ReactStyleManagerModule;

import java.io.IOException;

import org.json.JSONException;

class ThemeImageManager {

    /**
     * Nothing is cached: every call repeats the lookup, and the returned string is not checked
     * here.
     */
    static String getBackgroundImage(Context context) {
        String backgroundURL = null;
        try {
            backgroundURL = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return backgroundURL;
    }
    static String getPrizeViewZImage(Context context) {
        String prizeViewZImage = null;
        try {
            prizeViewZImage = ReactStyleManagerModule.getImageUrlByKey("prizeViewZImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewZImage;
    }
    static String getPrizeViewCashImage(Context context) {
        String prizeViewCashImage = null;
        try {
            prizeViewCashImage = ReactStyleManagerModule.getImageUrlByKey("prizeViewCashImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewCashImage;
    }
    static String getPrizeViewLiveEventImage(Context context) {
        String prizeViewLiveEventImage = null;
        try {
            prizeViewLiveEventImage = ReactStyleManagerModule.getImageUrlByKey("prizeViewLiveEventImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewLiveEventImage;
    }
    /**
     * The bracket getters reuse the local names of the plain prize getters, but each one reads its
     * own key, here "bracketPrizeViewZImage" rather than "prizeViewZImage".
     */
    static String getBracketPrizeViewZImage(Context context) {
        String prizeViewZImage = null;
        try {
            prizeViewZImage = ReactStyleManagerModule.getImageUrlByKey("bracketPrizeViewZImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewZImage;
    }
    static String getBracketPrizeViewCashImage(Context context) {
        String prizeViewCashImage = null;
        try {
            prizeViewCashImage = ReactStyleManagerModule.getImageUrlByKey("bracketPrizeViewCashImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewCashImage;
    }
    /**
     * A null result can mean a caught lookup failure or, if the module itself returns null, a
     * missing value. The caller cannot tell the two cases apart.
     */
    static String getBracketPrizeViewLiveEventImage(Context context) {
        String prizeViewLiveEventImage = null;
        try {
            prizeViewLiveEventImage = ReactStyleManagerModule.getImageUrlByKey("bracketPrizeViewLiveEventImage", context);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return prizeViewLiveEventImage;
    }
}
