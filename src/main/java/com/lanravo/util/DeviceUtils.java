package com.lanravo.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

public class DeviceUtils {
    // The ANDROID_ID many devices of one early Android release share
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private final Context mContext;

    public DeviceUtils(Context context) {
        mContext = context;
    }

    /**
     * A UUID that stays the same for this device: from ANDROID_ID, or from the build's identity
     * where ANDROID_ID is missing or shared.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId;
        if (androidId == null || androidId.length() == 0 || SHARED_ANDROID_ID.equals(androidId)) {
            source = Build.MANUFACTURER + Build.BRAND + Build.MODEL + Build.DEVICE + Build.BOARD + Build.FINGERPRINT;
        }
        return UUID.nameUUIDFromBytes(source.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
