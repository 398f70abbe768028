// Stand-in for grafika's GlUtil: checkGlError throws for the error the stand-in surfaces and
// programs last left, as the real one does for glGetError.
package com.android.grafika.gles;

public class GlUtil {
    private static int sError;

    static synchronized void setError(int error) {
        sError = error;
    }

    public static synchronized void checkGlError(String op) {
        int error = sError;
        sError = 0;
        if (error != 0) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
