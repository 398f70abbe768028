/*
 * Loads a MoPub interstitial for a requested ad location by fetching the ad-unit list from the API
 * and picking the unit that matches the device's size class and orientation. The displayAd
 * overloads save the requested type in the static adType and ask the API for units, optionally for
 * a match. The units callback resolves the key through getUnitKey and passes it to
 * initializeProviderSDK, which builds and loads the interstitial on the UI thread.
 * displayAdForUnit skips the lookup when the key is already known. All state is static: one shared
 * mInterstitial, destroyed by onDestroy before each replacement, and the readyToDisplayAds flag
 * that listeners update.
 */
package com.lanravo.mopub.mobileads;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

public class AdProviderMoPub {

    /**
     * Single interstitial shared by the whole app. It is public so listeners can check isReady()
     * and call show() on it directly.
     */
    public static MoPubInterstitial mInterstitial;
    /**
     * Written by displayAd and read only later, when the units response arrives. If displayAd is
     * called twice before the first response lands, both responses resolve their key with the
     * second type.
     */
    private static String adType;
    /**
     * When false, all three display entry points return without requesting units or loading
     * anything.
     */
    private static boolean MOPUB_ENABLED = true;

    // Interstitial types
    public static String INTERSTITIAL = "interstitial";
    public static String MATCH_STREAM_BANNER = "match_stream_banner";
    public static String ENTICEMENT = "enticement";
    public static String LOW_BALANCE_INTERSTITIAL = "low_balance_interstitial";

    /**
     * Flipped to true by the preload delegate when an ad loads, and back to false once it is
     * shown.
     */
    public static Boolean readyToDisplayAds = false;

    /**
     * Builds and loads the interstitial on the UI thread, destroying and replacing any earlier
     * mInterstitial. The try only surrounds posting the runnable, not the work done inside run().
     */
    private static void initializeProviderSDK(final FragmentActivity activity, final String unitKey, final MoPubInterstitial.InterstitialAdListener delegate) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Initialize mopub interstitial, destroying the one it replaces
                    onDestroy();
                    // onDestroy above runs first, so the old instance is destroyed before this
                    // field is pointed at the new one.
                    mInterstitial = new MoPubInterstitial(activity, unitKey);

                    String keywords = LanravoPreferences.instance(activity).getMopubAdUnitsKeywords();

                    mInterstitial.setKeywords(keywords);

                    mInterstitial.setInterstitialAdListener(delegate);

                    // Fetch the ad
                    mInterstitial.load();
                }
            });
        }catch (Exception e){
            ContraUtils.log(AdProviderMoPub.class.getSimpleName(), "e", e, activity.getResources().getString(R.string.skz_mopub_initialization));
        }
    }

    /**
     * Returns at once; the ad is loaded only after the units request succeeds.
     */
    public static void displayAd(final FragmentActivity activity, final String type, final MoPubInterstitial.InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            adType = type;
            ApiClient.getInstance(activity).api().getMoPubUnits(getUnitsCallback(activity, delegate));
        }
    }

    public static void displayAd(final FragmentActivity activity, final String match, final String type, final MoPubInterstitial.InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            adType = type;
            ApiClient.getInstance(activity).api().getMoPubUnitsMatch(match, getUnitsCallback(activity, delegate));
        }
    }

    public static void displayAdForUnit(final FragmentActivity activity, final String adUnit, final MoPubInterstitial.InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            initializeProviderSDK(activity, adUnit, delegate);
        }
    }

    private static Callback<MoPubAdUnits[]> getUnitsCallback(final FragmentActivity activity, final MoPubInterstitial.InterstitialAdListener delegate) {
        return new LanravoCallback<MoPubAdUnits[]>(activity) {
            @Override
            public void success(MoPubAdUnits[] units) {
                initializeProviderSDK(activity, getUnitKey(units, activity), delegate);
            }

            @Override
            public void failure(LanravoError error) {
                // A failed units request is only logged: no interstitial is built and the delegate
                // gets no callback.
                ContraUtils.log(getClass().getSimpleName(), "e", error, activity.getResources().getString(R.string.skz_mopub_units_request));
            }
        };
    }

    /**
     * Builds the label compared with each ad unit's type. A large-screen device held upright gives
     * "AndroidTablet_portrait" and a normal-size phone held sideways gives
     * "AndroidPhone_landscape". Any orientation other than portrait is labelled landscape.
     */
    private static String getUnitType(FragmentActivity activity) {
        return "Android" + (AdProviderMoPub.isTablet(activity) ? "Tablet_" : "Phone_") + (AdProviderMoPub.isPortrait(activity) ? "portrait" : "landscape");
    }

    private static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static boolean isTablet(Context context) {
        // Size bucket XLARGE or LARGE counts as a tablet. Every other bucket, including undefined,
        // counts as a phone.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * MoPub keeps a single interstitial instance, so it is destroyed and cleared here.
     */
    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    /**
     * Walks the units in array order. In each entry whose location equals inAdType it returns the
     * first ad unit whose type equals the device label. If a matching location has no matching
     * type, later entries with the same location are still checked. When nothing matches it
     * returns an empty string, which initializeProviderSDK receives unchanged as the unit key.
     */
    public static String getUnitKey(String inAdType, MoPubAdUnits[] units, FragmentActivity activity) {
        String adUnitType = getUnitType(activity);
        for (MoPubAdUnits unit : units) {
            if (unit.getLocation().equals(inAdType)) {
                for (int j = 0; j < unit.getAdUnits().size(); j++) {
                    if (unit.getAdUnits().get(j).getType().equals(adUnitType)) {
                       return unit.getAdUnits().get(j).getUnit();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Resolves with the type saved by the most recent displayAd call, not necessarily the one that
     * started this request.
     */
    public static String getUnitKey(MoPubAdUnits[] units, FragmentActivity activity) {
        return getUnitKey(adType, units, activity);
    }
}
