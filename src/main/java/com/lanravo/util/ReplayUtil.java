/*
 * Starts and stops one screen-capture stream, encoded as H.264 video without audio and sent to an
 * RTSP server given by stored replay settings. All state is static and shared: startReplay posts
 * the setup to a background handler thread created on first use, and a stream counts as started
 * while mClient is non-null. stopReplay drops any pending setup, stops the stream and clears the
 * client, session and source so a later startReplay can begin again; the handler thread is kept
 * and reused.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;

import net.ixvaza.streaming.Session;
import net.ixvaza.streaming.SessionBuilder;
import net.ixvaza.streaming.rtsp.RtspClient;
import net.ixvaza.streaming.video.VideoQuality;
import net.ixvaza.streaming.video.source.ProjectionVideoSource;

public class ReplayUtil {

    private static final String TAG = "ReplayUtil";

    /**
     * Set when the posted runnable builds a client and cleared by stopReplay; startReplay treats a
     * non-null value as already started.
     */
    private static RtspClient mClient;
    private static Activity mGameActivity;
    private static Session mSession;
    private static Handler mHandler;
    private static ProjectionVideoSource mVideoSource;

    public static void startReplay(final Activity activity, final Match match, final Tournament tournament) {
        if (mClient != null) {
            ContraUtils.log(TAG, "i", "Replay was already started");
        } else {
            final Context applicationContext = activity.getApplicationContext();

            // Below Lollipop the method returns without posting anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ContraUtils.log(TAG, "i", "OS version does not support streaming");
                return;
            } else {
                try {
                    final LanravoPreferences prefs = LanravoPreferences.instance(activity.getApplicationContext());
                    final LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());
                    final ReplaySettings replaySettings = prefs.getReplaySettings();

                    // Nothing is posted unless settings, tournament and match are all present and
                    // the match is flagged to record; a null flag counts as false.
                    if (replaySettings != null && tournament != null && match != null && Boolean.TRUE.equals(match.getRecordReplay())) {
                        if (mHandler == null) {
                            final HandlerThread handlerThread = new HandlerThread("com.lanravo.sdk.replays");
                            handlerThread.start();
                            mHandler = new Handler(handlerThread.getLooper());
                        }

                        // The setup runs later on the handler thread, so the surrounding try
                        // covers only the work up to posting, not what this runnable does.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                final Player player = match.getPlayerByUser(userPreferences.getUser());
                                if (player == null) {
                                    ContraUtils.log(TAG, "e", "Could not find player in tournament");
                                } else if (mClient == null) { // else an earlier posted start made it
                                    mVideoSource = new ProjectionVideoSource(applicationContext,
                                            LanravoContext.getReplayResultCode(),
                                            LanravoContext.getReplayResultData());

                                    final VideoQuality videoQuality = new VideoQuality();
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    // short side is fixed at 384, long side keeps the screen's aspect ratio
                                    int originalWidth = 384;
                                    // For a 1080x1920 screen: 1920 * 384 / 1080 = 682.67,
                                    // truncated to 682.
                                    int originalHeight = (int) (Math.max(metrics.heightPixels, metrics.widthPixels) * (384.0 / Math.min(metrics.heightPixels, metrics.widthPixels)));
                                    // round to nearest 16
                                    int originalHeightRounded = (int) Math.round(originalHeight / 16.0) * 16;
                                    int originalWidthRounded = (int) Math.round(originalWidth / 16.0) * 16;
                                    // Continuing the example, 682 rounds to 688 and 384 stays 384,
                                    // so portrait gives 384x688 and landscape 688x384.
                                    videoQuality.resX = prefs.isPortraitOrientation() ? Math.min(originalWidthRounded, originalHeightRounded) : Math.max(originalWidthRounded, originalHeightRounded);
                                    videoQuality.resY = prefs.isPortraitOrientation() ? Math.max(originalWidthRounded, originalHeightRounded) : Math.min(originalWidthRounded, originalHeightRounded);
                                    videoQuality.framerate = replaySettings.getFrameRate();
                                    videoQuality.bitrate = replaySettings.getBitRate();
                                    mSession = SessionBuilder.getInstance()
                                            .setContext(activity.getApplicationContext())
                                            .setAudioEncoder(SessionBuilder.AUDIO_NONE)
                                            .setVideoEncoder(SessionBuilder.VIDEO_H264)
                                            .setPreviewOrientation(1)
                                            .setVideoSource(mVideoSource)
                                            .build();

                                    mSession.getVideoTrack().setVideoQuality(videoQuality);

                                    mClient = new RtspClient();
                                    mClient.setSession(mSession);
                                    mClient.setCredentials(replaySettings.getLogin(), replaySettings.getPassword());
                                    // The port is stored as text and parsed here; a non-numeric
                                    // value throws NumberFormatException on the handler thread.
                                    mClient.setServerAddress(replaySettings.getHost(), Integer.parseInt(replaySettings.getPort()));
                                    // Each player streams to its own path: the application name,
                                    // then the player's id.
                                    mClient.setStreamPath("/" + replaySettings.getApplicationName() + "/" + player.getId());
                                    // Only the exact string "udp" selects UDP; any other value,
                                    // null included, uses TCP.
                                    mClient.setTransportMode("udp".equals(replaySettings.getNetworkProtocol()) ? RtspClient.TRANSPORT_UDP : RtspClient.TRANSPORT_TCP);
                                    mClient.startStream();
                                }
                            }
                        };

                        mHandler.post(runnable);
                    }
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", e, "Could not start replay");
                    // Clears any partial state left by the failed attempt so the next start is not
                    // blocked.
                    stopReplay();
                }
            }
        }
    }

    public static void stopReplay() {
        // A start still waiting on the handler thread is dropped, so it cannot stream after this.
        if (mHandler != null) {
            // Passing null removes every callback and message queued on this handler.
            mHandler.removeCallbacksAndMessages(null);
        }
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not stop replay");
        } finally {
            // Cleared even when stopStream throws, so mClient is null again and startReplay can
            // run.
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
    }

}
