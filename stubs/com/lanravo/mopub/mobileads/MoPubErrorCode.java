// Stand-in for MoPub's MoPubErrorCode: why an ad did not load.
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
