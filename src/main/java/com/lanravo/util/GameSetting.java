package com.lanravo.util;

/**
 * Settings the server sends as SettingCell key/value pairs (see LanravoPreferences.updateSettings),
 * each with the value used while the server has not sent it.
 */
public enum GameSetting {
    // OFF, CASH (cash tournaments only) or any other value for every match
    HEARTBEAT_STATUS("heartbeat.status", "OFF"),
    HEARTBEAT_SECONDS("heartbeat.seconds", "5"),
    OTA_BASE_PACKAGE_URL("ota.basePackageUrl", null),
    CUSTOM_THEME_URL("theme.customThemeUrl", null),
    COGNITO_REGION("cognito.region", "us-east-1"),
    COGNITO_POOL_ID("cognito.poolId", null),
    VERSUS_MAX_PLAY_AGAIN_Z("versus.maxPlayAgainZ", "3"),
    VERSUS_MAX_PLAY_AGAIN_CASH("versus.maxPlayAgainCash", "3");

    private final String key;
    private final String defaultValue;

    GameSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
