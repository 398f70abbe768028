/*
 * Listener that HomeActivity hands to AdProviderMoPub to preload an interstitial and show it
 * later. Load and show events set AdProviderMoPub.readyToDisplayAds. displayInterstitialIfLoaded
 * shows the shared interstitial when it is ready and keeps the caller's callback, which receives
 * true after the ad is dismissed. When the ad is not ready, the callback receives false at once.
 * The held activity reference is dropped when the ad is not ready, when loading fails, and shortly
 * after dismissal.
 */
package com.lanravo.mopub.mobileads;

import android.os.Handler;

import com.facebook.react.bridge.Callback;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ContraUtils;

/**
 * Class used by the Homeactivity to preload and display the Mopub interstitials
 */
public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    public HomeActivity activity;
    public MoPubInterstitial loadedInterstitial;
    public Callback callback;

    public MopubPreloadInterstitialDelegate(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks the static AdProviderMoPub.mInterstitial rather than loadedInterstitial. The callback
     * is stored only on the show path, so onInterstitialDismissed is what answers it.
     */
    public void displayInterstitialIfLoaded(Callback resultCallback){
        if(AdProviderMoPub.mInterstitial.isReady()){
            AdProviderMoPub.mInterstitial.show();
            callback = resultCallback;
        }else{
            activity = null;
            if(resultCallback != null) {
                resultCallback.invoke(false);
            }
        }

    }

    public MoPubInterstitial.MoPubInterstitialView getMoPubInterstitialView(){
        return loadedInterstitial.getMoPubInterstitialView();
    }

    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdProviderMoPub.readyToDisplayAds = true;
    }

    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdProviderMoPub.readyToDisplayAds = false;
    }

    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    /**
     * Destroys the shared interstitial at once and answers the stored callback with true only
     * once, clearing it so a later dismissal does not reuse it. After 500 ms the held activity is
     * finished only if it is no longer the current HomeActivity, and then the reference is
     * dropped.
     */
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // postDelay finish() to allow animations to finish
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((HomeActivity.getHomeActivity() != activity) && (activity != null)) {
                    activity.finish();
                }
                activity = null;
            }
        }, 500);

        AdProviderMoPub.onDestroy();

        if(callback != null) {
            callback.invoke(true);
            callback = null;
        }
    }

    /**
     * Invokes no callback. A caller learns that loading failed only when
     * displayInterstitialIfLoaded later finds the ad not ready.
     */
    public void onInterstitialFailed(MoPubInterstitial interstitial,
                                     MoPubErrorCode errorCode) {
        activity = null;
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Mopub failed to load %s", errorCode.toString()));
    }
}
