/*
 * Parcelable account record holding a display name, user id, installing package name, version and
 * password, with the password kept only in encrypted form. setPassword encrypts and getPassword
 * decrypts using a key string built from the package name and user id. Changing either of those
 * values therefore changes the key for that stored password. Parcel fields are written and read in
 * the same order: name, password, package, version, userId.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.util.ContraUtils;
import com.lanravo.util.CryptoUtil;

public class LanravoAccount implements Parcelable {

    protected String userId;
    protected String name;
    protected String password;
    protected String installingPackage;
    protected String version;

    private static CryptoUtil crypt = new CryptoUtil();

    /**
     * The password stays null until setPassword is called; version is always set to "1" here.
     */
    protected LanravoAccount(String name, String userId, Context context) {
        this.name = name;
        this.userId = userId;
        this.installingPackage = context.getPackageName();
        this.version = "1";
    }

    protected LanravoAccount(Parcel in) {
        this.name = in.readString();
        this.password = in.readString();
        this.installingPackage = in.readString();
        this.version = in.readString();
        this.userId = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns an empty string instead of throwing when decryption fails; the exception is only
     * logged.
     */
    protected String getPassword() {
        String fetchedPassword = "";
        try {
            fetchedPassword = crypt.decryptPassword(this.password, getSharedHashCode());
        } catch (Exception e) {
            ContraUtils.log("Accounts:", "i", "Unable to decrypt" + e);
        }
        return fetchedPassword;
    }

    /**
     * If encryption throws, the error is logged and the previous encrypted value is kept.
     */
    protected void setPassword(String newPassword) {
        try {
            this.password = crypt.encryptPassword(newPassword, getSharedHashCode());
        } catch (Exception e) {
            ContraUtils.log("Accounts:", "i", "Unable to encrypt" + e);
        }
    }

    protected String getUserId() {
        return this.userId;
    }

    /**
     * Adds two String hash codes in int arithmetic, which wraps on overflow, and returns the sum
     * as decimal text. For example, hash codes 10 and 5 give "15".
     */
    private String getSharedHashCode() {
        return String.valueOf(this.installingPackage.hashCode() + this.userId.hashCode());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.password);
        dest.writeString(this.installingPackage);
        dest.writeString(this.version);
        dest.writeString(this.userId);
    }

    public static final Parcelable.Creator<LanravoAccount> CREATOR = new Parcelable.Creator<LanravoAccount>() {
        public LanravoAccount createFromParcel(Parcel source) {
            return new LanravoAccount(source);
        }

        public LanravoAccount[] newArray(int size) {
            return new LanravoAccount[size];
        }
    };

    public String toString() {
        return "Account {name=" + name + ", userId=" + userId + ", installingPackage=" + this.installingPackage + "}";
    }

}
