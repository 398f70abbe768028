/*
 * Hashes the first signing certificate with SHA-1 and prints the hash as colon-separated uppercase
 * hex. A missing signature and any failure both give "(NONE)"; a failure is also logged.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class Fingerprint {

    /**
     * The SHA-1 fingerprint of the app's signing certificate, e.g. "AB:12:...", or "(NONE)".
     */
    @SuppressWarnings("deprecation")
    public static String fingerprint(Context context) {
        try {
            // GET_SIGNATURES is deprecated, which is why the method suppresses deprecation
            // warnings.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "(NONE)";
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                if (text.length() > 0) {
                    text.append(':');
                }
                // With a Byte argument, %02X prints the unsigned value, so -85 becomes "AB" and 5
                // becomes "05"; the 20 digest bytes give 59 characters.
                text.append(String.format("%02X", b));
            }
            return text.toString();
        } catch (Exception e) {
            ContraUtils.log("Fingerprint", "e", e, "Could not read the signing certificate");
            return "(NONE)";
        }
    }
}
