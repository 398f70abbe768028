/*
 * Checks LoginUtil.login against the TestHost server. A correct password calls only the success
 * callback and stores the grant and the user. A wrong one calls only the failure callback and
 * stores neither.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.lanravo.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {
    /**
     * Gives each test a fresh TestHost app and server.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void signInStoresTheGrantAndTheUser() {
        // A set-up FragmentActivity, since LoginUtil is obtained for an activity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        LoginUtil.getInstance(activity).login("lana", "lana-pass", () -> finished.set(true), () -> failed.set(true), false);
        // Waits for the success callback; the failure flag is checked after it.
        TestHost.waitFor(finished::get);

        assertFalse(failed.get());
        assertNotNull(LanravoPreferences.instance(activity).getGrant());
        assertEquals("lana", LanravoUserPreferences.instance(activity).getUser().getUsername());
    }

    @Test
    public void aWrongPasswordFailsAndStoresNoGrant() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        LoginUtil.getInstance(activity).login("lana", "wrong", () -> finished.set(true), () -> failed.set(true), false);
        // Waits for the failure callback, then checks that no grant or user was stored.
        TestHost.waitFor(failed::get);

        assertFalse(finished.get());
        assertNull(LanravoPreferences.instance(activity).getGrant());
        assertTrue(LanravoUserPreferences.instance(activity).getUser() == null);
    }
}
