/*
 * Singleton front end over LanravoAccountManager that links user names to stored accounts and
 * their encrypted passwords. Each lookup goes through the manager's getAccountForName, which
 * rereads the accounts file and matches names case-insensitively, and each change is passed on to
 * the manager, which writes it back to the file. addAccount creates an account the first time a
 * name is seen and otherwise only replaces that account's password.
 */
package com.lanravo.sso;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

public class AccountAuthController {

    /**
     * Created by the first getInstance call; later calls ignore their context and reuse this
     * instance, so the first context passed in is the one kept.
     */
    private static AccountAuthController mInstance;
    private LanravoAccountManager mAccountManager;
    private Context mContext;

    private AccountAuthController(Context context) {
        if (mContext==null) {
            mContext = context;
        }
        this.mAccountManager = LanravoAccountManager.getInstance(mContext);
    }


    public static AccountAuthController getInstance(@NonNull Context context) {
        if (mInstance==null) {
            mInstance = new AccountAuthController(context);
        }
        return mInstance;
    }

    /**
     * Because name matching ignores case, "Bob" and "bob" resolve to the same account, and only
     * its password is updated. Any exception raised while storing a new account is caught and
     * logged, not rethrown.
     */
    public void addAccount(User user, String password) {
        //Don't let user create account twice
        LanravoAccount account = this.mAccountManager.getAccountForName(user.getUsername());
        if (account==null) {
            ContraUtils.log("Account", "i", "addAccount:no account found, create: " + user.getUsername());
            account = this.mAccountManager.createAccount(user.getUsername(), user.getId(), this.mContext);
            try {
                this.mAccountManager.addAccount(account, password);
            } catch (Exception e) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to encrypt user password");
            }
        } else {
            ContraUtils.log("Account", "i", "addAccount: account found, update password: " + user.getUsername());
            this.mAccountManager.setPassword(account, password);
        }
    }

    /**
     * Returns the decrypted password, or null when no account has this name; LanravoAccount
     * returns an empty string if decryption fails.
     */
    public String getUserCredential(String userName) {
        LanravoAccount account = this.mAccountManager.getAccountForName(userName);
        return account != null ? this.mAccountManager.getPassword(account) : null;
    }

    /**
     * Does nothing when the name is unknown, whereas addAccount would create the account.
     */
    public void updateAccountPassword(String userName, String newPassword) {
        LanravoAccount account = this.mAccountManager.getAccountForName(userName);
        if (account != null) {
            this.mAccountManager.setPassword(account, newPassword);
        }
    }

    public void deleteAccount(String userName) {
        LanravoAccount account = this.mAccountManager.getAccountForName(userName);
        this.mAccountManager.deleteAccount(account);
    }

    /**
     * A name with no stored account is ignored; otherwise the manager renames the stored entry and
     * writes the file.
     */
    public void updateUserName(String oldUserName, String newUserName) {
        LanravoAccount account = this.mAccountManager.getAccountForName(oldUserName);
        if (account != null) {
            this.mAccountManager.renameAccount(account, newUserName);
        }
    }

    public ArrayList<LanravoAccount> getLanravoAccounts() {
        return mAccountManager.getAccounts();
    }

    /**
     * Counts the list as of the manager's last file read; unlike getLanravoAccounts, this does not
     * reread the file first.
     */
    public int getAccountCount() {
        return mAccountManager.getAccountCount();
    }

    /**
     * Scans a fresh copy of the stored list and stops at the first case-insensitive match. For
     * example, stored "Alice" and input "ALICE" both lower to "alice" and match.
     */
    public boolean isAccountValid(String userName) {
        ArrayList<LanravoAccount> accounts = getLanravoAccounts();
        boolean accountIsValid = false;
        for (LanravoAccount account : accounts) {
            if (account.getName().toLowerCase().equals(userName.toLowerCase())) {
                accountIsValid = true;
                ContraUtils.log("Account", "i", "Account is valid: " + account.getName());
                break;
            }
        }
        if(!accountIsValid) ContraUtils.log("Account", "i", "Account is not valid: " + userName);
        return accountIsValid;
    }

}
