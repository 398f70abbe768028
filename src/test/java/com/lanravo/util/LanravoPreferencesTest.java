/*
 * Checks which server URL the preferences pick and which setting survives clearing. The host's
 * lanravo_server_url metadata wins; without it the sandbox URL is used, and production metadata
 * switches to the production URL. A virtual-currency-only setting from the server stays set after
 * both kinds of clear.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanravo.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanravoPreferencesTest {
    /**
     * Gives each test a fresh TestHost app and server.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void theHostsServerUrlWinsElseProductionOrSandbox() {
        LanravoPreferences prefs = LanravoPreferences.instance(host.app);
        assertEquals(host.server.getBaseUrl(), prefs.getServerUrl());

        // Removing the host's URL leaves the sandbox URL, since production is not set.
        host.setMetaData("lanravo_server_url", null);
        assertEquals(LanravoPreferences.LANRAVO_SANDBOX_URL, prefs.getServerUrl());
        host.setMetaData(LanravoPreferences.METADATA_PRODUCTION, "true");
        assertEquals(LanravoPreferences.LANRAVO_PRODUCTION_URL, prefs.getServerUrl());
    }

    @Test
    public void clearingKeepsAVirtualCurrencyOnlyGameSo() {
        host.server.setSetting("virtual_currency_only", "true");
        // Signing in loads the server settings, including virtual_currency_only.
        host.signIn();
        LanravoPreferences prefs = LanravoPreferences.instance(host.app);
        assertTrue(prefs.isVirtualCurrencyOnly());
        prefs.clearPrefsExceptGrantInfo();
        assertTrue(prefs.isVirtualCurrencyOnly());
        prefs.clearPrefs();
        assertTrue(prefs.isVirtualCurrencyOnly());
    }
}
