// Stand-in for MoPub's MoPubInterstitial: an ad service whose load reports loaded (or failed
// without an ad unit) and whose show reports shown, then dismissed, on the main thread.
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /** The view the ad is shown in. */
    public static class MoPubInterstitialView extends View {
        public MoPubInterstitialView(Context context) {
            super(context);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private final MoPubInterstitialView mView;
    private InterstitialAdListener mListener;
    private String mKeywords;
    private boolean mReady;
    private boolean mDestroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
        mView = new MoPubInterstitialView(activity);
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) return;
                // No ad is fetched, so any non-empty ad unit loads; MoPub makes a network request
                // that can also fail, for example with no fill.
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                } else {
                    mReady = true;
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public boolean show() {
        if (!isReady()) return false;
        mReady = false;
        final InterstitialAdListener listener = mListener;
        if (listener != null) {
            listener.onInterstitialShown(this);
            // Dismissal is posted right after showing, with no user action; MoPub reports it only
            // when the user closes the ad.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            });
        }
        return true;
    }

    public MoPubInterstitialView getMoPubInterstitialView() {
        return mView;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }
}
