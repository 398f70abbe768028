/*
 * Holds replay streaming settings as read-only fields and is filled from outside, as nothing here
 * sets them.
 */
package com.lanravo.model;

/**
 * Where and how replays are streamed (RTSP), and the base of the links that share them.
 */
public class ReplaySettings {
    private String host;
    /**
     * The port is kept as text, so callers must parse it if they need a number.
     */
    private String port;
    private String login;
    private String password;
    private String applicationName;
    private String networkProtocol;
    private int frameRate;
    private int bitRate;
    private String shareBaseUrl;

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * "udp" or "tcp".
     */
    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getShareBaseUrl() {
        return shareBaseUrl;
    }

    @Override
    public String toString() {
        // The login and password are left out, so logging this object does not print them.
        return "ReplaySettings{host=" + host + ", port=" + port + ", application=" + applicationName
                + ", protocol=" + networkProtocol + ", frameRate=" + frameRate + ", bitRate=" + bitRate + "}";
    }
}
