/*
 * Every field keeps the value it was built with, except the cash and Z balances, whose setters let
 * them be changed in place on this object. CREATOR comes from creator(User.class) and rebuilds the
 * object from a Parcel.
 */
package com.lanravo.model;

/**
 * The signed-in player's account as the server sends it. Parcelled as its JSON.
 */
public class User extends JsonParcelable {
    private String id;
    private String username;
    private String email;
    private boolean emailVerified;
    private boolean canUpdateUsername;
    private String avatarUrl;
    /**
     * Cash is a double, so it can hold fractional amounts; the Z and ticketz balances are whole
     * ints.
     */
    private double cashBalance;
    private int zBalance;
    private int ticketzBalance;
    private int unreadSupportMessageCount;
    private int unreadChatMessageCount;
    private boolean showSupportMessages;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    public int getZBalance() {
        return zBalance;
    }

    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    public int getTicketzBalance() {
        return ticketzBalance;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount;
    }

    public int getUnreadChatMessageCount() {
        return unreadChatMessageCount;
    }

    public boolean shouldShowSupportMessages() {
        return showSupportMessages;
    }

    @Override
    public String toString() {
        // Only id and username are printed; email and balances are not part of the text.
        return "User{id=" + id + ", username=" + username + "}";
    }

    /**
     * Android looks up this static CREATOR field by name to recreate a User from a Parcel.
     */
    public static final Creator<User> CREATOR = creator(User.class);
}
