// Stand-in for the streaming library's RtspClient: keeps the server address, credentials, stream
// path and transport it is given; startStream/stopStream start and stop its session (nothing is
// sent over the network).
package net.ixvaza.streaming.rtsp;

import net.ixvaza.streaming.Session;

public class RtspClient {
    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private Session mSession;
    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private String mPath;
    private int mTransport = TRANSPORT_UDP;
    private boolean mStreaming;

    public void setSession(Session session) {
        mSession = session;
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public void setStreamPath(String path) {
        mPath = path;
    }

    public void setTransportMode(int mode) {
        mTransport = mode;
    }

    public synchronized void startStream() {
        if (mStreaming) return;
        if (mSession == null || mHost == null) throw new IllegalStateException("No session or server address");
        mSession.start();
        mStreaming = true;
    }

    public synchronized void stopStream() {
        if (!mStreaming) return;
        mSession.stop();
        mStreaming = false;
    }

    public String getHost() { return mHost; }
    public int getPort() { return mPort; }
    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public String getPath() { return mPath; }
    public int getTransportMode() { return mTransport; }
    public synchronized boolean isStreaming() { return mStreaming; }
}
