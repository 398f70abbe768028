package com.lanravo.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanravo.Lanravo;
import com.lanravo.TestHost;
import com.lanravo.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthControllerTest {
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void aSavedAccountIsReadBackRenamedAndDeleted() {
        AccountAuthController accounts = AccountAuthController.getInstance(host.app);
        User user = Lanravo.GSON.fromJson("{\"id\":\"1\",\"username\":\"lana\"}", User.class);
        accounts.addAccount(user, "lana-pass");
        assertEquals(1, accounts.getAccountCount());
        assertEquals("lana-pass", accounts.getUserCredential("lana"));

        accounts.updateUserName("lana", "lana2");
        assertTrue(accounts.isAccountValid("lana2"));
        assertEquals("lana-pass", accounts.getUserCredential("lana2"));

        accounts.deleteAccount("lana2");
        assertFalse(accounts.isAccountValid("lana2"));
        assertEquals(0, accounts.getAccountCount());
    }
}
