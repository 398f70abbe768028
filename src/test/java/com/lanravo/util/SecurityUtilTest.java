package com.lanravo.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {

    @Test
    public void refusesABundleWithoutAValidSignatureBlock() {
        // The project ships no signed JavaScript bundle, so the home screen's check must refuse.
        assertFalse(SecurityUtil.verifySignature(RuntimeEnvironment.getApplication(), "index_android_bundle"));
    }
}
