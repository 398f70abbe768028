package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.model.User;

/**
 * The signed-in user's state. It shares the "lanravo" preferences file with LanravoPreferences, so
 * LanravoPreferences.clearPrefs also clears the user and these flags (the store tutorial flag is
 * one of its sticky keys).
 */
public class LanravoUserPreferences {
    private static final String USER = "user";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String HAS_SEEN_FTUE = "has_seen_ftue";
    private static final String SEEN_MAIN_TUTORIAL = "hasSeenMainTutorialSKZ";
    private static final String SEEN_CASH_TUTORIAL = "hasSeenCashTutorialSKZ";
    private static final String SEEN_STORE_TUTORIAL = "hasSeenStoreTutorialSKZ";
    private static final String SEEN_TICKETZ = "hasSeenTicketzSKZ";
    private static final String SEEN_TROPHIES = "hasSeenTrophiesSKZ";
    private static final String GENERATED_PASSWORD = "generated_password";
    private static final String UNCLAIMED_TROPHIES = "unclaimed_trophies";

    private static LanravoUserPreferences sInstance;

    private final SharedPreferences prefs;

    public LanravoUserPreferences(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized LanravoUserPreferences instance(Context context) {
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(context);
        }
        return sInstance;
    }

    /**
     * @return the stored user, or null when nobody is signed in
     */
    public User getUser() {
        String json = prefs.getString(USER, null);
        return json == null ? null : Lanravo.GSON.fromJson(json, User.class);
    }

    /**
     * Stores the user and makes its id the current user id (LanravoPreferences.getCurrentUserId).
     */
    public void updateUser(User user) {
        if (user == null) {
            prefs.edit().remove(USER).remove(LanravoPreferences.CURRENT_USER_ID).apply();
        } else {
            prefs.edit().putString(USER, Lanravo.GSON.toJson(user))
                    .putString(LanravoPreferences.CURRENT_USER_ID, user.getId()).apply();
        }
    }

    public boolean isLoggedIn() {
        return prefs.contains(USER);
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean hasSeenFTUE() {
        return prefs.getBoolean(HAS_SEEN_FTUE, false);
    }

    public void setHasSeenFTUE(boolean seen) {
        prefs.edit().putBoolean(HAS_SEEN_FTUE, seen).apply();
    }

    public void setSeenMainTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, seen).apply();
    }

    public void setSeenCashTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_CASH_TUTORIAL, seen).apply();
    }

    public void setSeenStoreTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_STORE_TUTORIAL, seen).apply();
    }

    public void setSeenTicketz(boolean seen) {
        prefs.edit().putBoolean(SEEN_TICKETZ, seen).apply();
    }

    public void setSeenTrophies(boolean seen) {
        prefs.edit().putBoolean(SEEN_TROPHIES, seen).apply();
    }

    /**
     * Keeps the password the first run generated for the new player's account.
     */
    public void setGeneratedPassword(String password) {
        prefs.edit().putString(GENERATED_PASSWORD, password).apply();
    }

    /**
     * Drops the password generated for a guest account once the user has set their own.
     */
    public void removeGeneratedPassword() {
        prefs.edit().remove(GENERATED_PASSWORD).apply();
    }

    /**
     * The stored user's unread chat messages; 0 with no user.
     */
    public int getUnreadChatMessageCount() {
        User user = getUser();
        return user == null ? 0 : user.getUnreadChatMessageCount();
    }

    public int getUnclaimedTrophies() {
        return prefs.getInt(UNCLAIMED_TROPHIES, 0);
    }

    public void setUnclaimedTrophies(int count) {
        prefs.edit().putInt(UNCLAIMED_TROPHIES, count).apply();
    }
}
