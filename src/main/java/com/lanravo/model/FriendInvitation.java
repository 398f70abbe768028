package com.lanravo.model;

/**
 * An invitation from another user, kept until the invited user has an account.
 */
public class FriendInvitation {
    private String userId;
    private String code;
}
