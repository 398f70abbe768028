package com.lanravo.model;

/**
 * One game setting from the server (see GameSetting for the keys).
 */
public class SettingCell {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
