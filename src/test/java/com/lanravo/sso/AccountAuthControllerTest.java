/*
 * Checks the saved-account store behind AccountAuthController and LanravoAccountManager in the
 * TestHost app. Accounts are added with a credential, read back by username, renamed and deleted,
 * with the credential kept across a rename. It also covers an account object held while other
 * accounts are added, and a stored account read under a changed Android device id.
 */
package com.lanravo.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lanravo.Lanravo;
import com.lanravo.TestHost;
import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthControllerTest {
    /**
     * Gives each test a fresh TestHost app.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void aSavedAccountIsReadBackRenamedAndDeleted() {
        // After one add there is one account, and its credential is found by username.
        AccountAuthController accounts = AccountAuthController.getInstance(host.app);
        User user = Lanravo.GSON.fromJson("{\"id\":\"1\",\"username\":\"lana\"}", User.class);
        accounts.addAccount(user, "lana-pass");
        assertEquals(1, accounts.getAccountCount());
        assertEquals("lana-pass", accounts.getUserCredential("lana"));

        // A rename keeps the credential; it is then found under the new name.
        accounts.updateUserName("lana", "lana2");
        assertTrue(accounts.isAccountValid("lana2"));
        assertEquals("lana-pass", accounts.getUserCredential("lana2"));

        accounts.deleteAccount("lana2");
        assertFalse(accounts.isAccountValid("lana2"));
        assertEquals(0, accounts.getAccountCount());
    }

    /**
     * The account object is taken before other accounts are added, and the manager still renames
     * and deletes it by that object.
     */
    @Test
    public void anAccountHeldAcrossAReloadIsStillRenamedAndDeleted() {
        AccountAuthController accounts = AccountAuthController.getInstance(host.app);
        accounts.addAccount(user("1", "lana"), "lana-pass");
        LanravoAccountManager manager = LanravoAccountManager.getInstance(host.app);
        LanravoAccount lana = manager.getAccountForName("lana");
        accounts.addAccount(user("2", "rival"), "rival-pass");

        assertTrue(manager.renameAccount(lana, "lana2"));
        assertTrue(accounts.isAccountValid("lana2"));
        assertEquals("lana-pass", accounts.getUserCredential("lana2"));
        accounts.addAccount(user("3", "third"), "third-pass");
        assertTrue(manager.deleteAccount(lana));
        assertFalse(accounts.isAccountValid("lana2"));
        // Of the three accounts added, deleting "lana2" leaves "rival" and "third".
        assertEquals(2, manager.getAccounts().size());
    }

    @Test
    public void accountsThisDeviceCannotDecryptAreKept() {
        AccountAuthController accounts = AccountAuthController.getInstance(host.app);
        accounts.addAccount(user("1", "lana"), "lana-pass");
        // The device id is saved so it can be restored after the account has been read under
        // another id.
        String deviceId = Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Another app sees the shared file under a different device id.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
        // Under another device id the account reads as invalid.
        assertFalse(accounts.isAccountValid("lana"));

        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // With the original id back the credential reads again, so the account was kept rather
        // than removed.
        assertEquals("lana-pass", accounts.getUserCredential("lana"));
    }

    /**
     * Builds a User with only id and username set, parsed by the SDK's Gson.
     */
    private static User user(String id, String username) {
        return Lanravo.GSON.fromJson("{\"id\":\"" + id + "\",\"username\":\"" + username + "\"}", User.class);
    }
}
