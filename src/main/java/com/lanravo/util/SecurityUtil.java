/*
 * Checks that an asset file ends with a Base64 signature block whose SHA-256 RSA signature matches
 * the rest of the file under a public key embedded in the code. verifySignature reads the asset,
 * cuts off the fixed-size trailing block, decodes it and verifies the remaining text with the key
 * from getPublicKey; every failure along the way ends as false.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class SecurityUtil {
    /**
     * Characters at the start of the signature section that are skipped before Base64 decoding.
     */
    private static final int PREAMBLE_SIZE = 18;
    private static final int POSTAMBLE_SIZE = 3;
    /**
     * Length of the whole trailing section, counted back from the end of the text as read.
     */
    private static final int SIGNATURE_SECTION_SIZE = 370;

    public static RSAPublicKey getPublicKey() {
        RSAPublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
                    Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3UhslzHjt2IR9/2o0zOhI1VnV6yl8EAkYLWio6WeVEFPMM0WvnfT05gve3jA5zNXyIXjjDQBbnhup2LNdRiQcszSfpYxiLWC3iPmQzXn5mdE/OYOneDzrVXYYDHGin7odRQyxfqzGg9+ikQKc2QQBV4JLHmROys9Yo/1AihHZXJ9XBuDX9rzoUyZYwIDyMhGq/6LrQhQ4A7OeQQXuca1BZZIOuiWw0xUTybRFWe0/iW6Yh1irfcpunfIq/dRwpb7pNA6D+Sne8aAYBjOIcsmvztYPxXdEJaQ0q2Pvhx5tq6pJqcF+rbJ5Zly7uOasYHTOv+D+jhNUFO16XkdJ62ljwIDAQAB".getBytes(), Base64.DEFAULT));
            // Any decoding or key error is printed and null is returned.
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Utility function to decode base64 encoded signatures and then verifying that signature against a stored public key.
     *
     * @param context Context used to reach the assets.
     * @param bundleName Name of the bundle file, located in assets.
     * @return value indicating the result of signature verification.
     */
    public static boolean verifySignature(Context context, String bundleName) {
        boolean ret = false;
        try {
          //read in the bundle
            AssetManager assetManager = context.getResources().getAssets();
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(bundleName)));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with single newlines, so other line endings become a
                    // newline and a trailing line break is lost; the signed content must match
                    // this form.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // grab signature from the bundle
            String jsCode = sb.toString();
            // Takes the last 370 characters minus the final 3; for a 1000-character text that is
            // indices 630 to 996. Text shorter than 370 characters throws here and the method
            // returns false.
            String se = jsCode.substring(jsCode.length() - SIGNATURE_SECTION_SIZE, jsCode.length() - POSTAMBLE_SIZE);
            if (se.startsWith("/*---SIGNATURE---")) {
                byte[] blob = Base64.decode(se.substring(PREAMBLE_SIZE),Base64.DEFAULT);
                // Everything before the 370-character section is the signed content; the section
                // itself, postamble included, is left out.
                jsCode = jsCode.substring(0, jsCode.length() - SIGNATURE_SECTION_SIZE);
                RSAPublicKey publicKey = getPublicKey();
                // A null key from getPublicKey makes initVerify throw, which also yields false.
                Signature signCheck = Signature.getInstance("SHA256withRSA");
                signCheck.initVerify(publicKey);
                // getBytes uses the platform default charset.
                signCheck.update(jsCode.getBytes());
                ret = signCheck.verify(blob);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
