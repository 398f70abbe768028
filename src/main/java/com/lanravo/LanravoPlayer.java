package com.lanravo;

import com.lanravo.model.User;

/**
 * What the game may know about the signed-in player (Lanravo.getPlayerDetails). Empty without a
 * signed-in user.
 */
public class LanravoPlayer {
    private final String userId;
    private final String username;
    private final String avatarUrl;

    public LanravoPlayer(User user) {
        userId = user == null ? null : user.getId();
        username = user == null ? null : user.getUsername();
        avatarUrl = user == null ? null : user.getAvatarUrl();
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
