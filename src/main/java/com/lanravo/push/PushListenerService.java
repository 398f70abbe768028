/*
 * Receives Firebase data messages and drops all of them unless a user is stored and push is
 * enabled. Messages whose sender starts with "lanravo" are logged, checked against the stored game
 * ID, parsed into a PushMessage, given a fallback title and icons, and passed to
 * PushRoutingService. Such a push stops early if it has neither a title nor a message. Every other
 * message is re-broadcast with each data entry copied as a string extra. handleLanravoPush is
 * public and static so other callers can route raw push data the same way.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Map;

/**
 * Pushes whose sender starts with "lanravo" are handled here. All others are re-broadcast under
 * PUSH_ACTION for the host app.
 */
public class PushListenerService extends FirebaseMessagingService {
    // Lanravo push type
    public final static String SENDER = "sender";
    public final static String LANRAVO = "lanravo";
    public final static String GAME_ID = "gameId";

    // Custom broadcast action
    private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Every push is dropped, including non-Lanravo ones, when no user is stored or push is
        // disabled.
        if(LanravoUserPreferences.instance(this).getUser()==null || !LanravoPreferences.instance(this).isPushEnabled()) {
            return;
        }

        handleMessageReceived(message.getFrom(), message.getData());
    }

    private void handleMessageReceived(String from, Map<String, String> data) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Message from :%s", from));
        // A message with no sender key takes the re-broadcast branch.
        String sender = data.get(SENDER);
        // Lanravo generated push
        if (sender != null && sender.startsWith(LANRAVO)) {
            contraLog(data);
            handleLanravoPush(this, data);
        }
        // Native generated push, re-broadcast
        else {
            broadcast(data);
        }
    }

    private void broadcast(Map<String, String> data) {
        Intent broadcast = new Intent(PUSH_ACTION);
        for (String key : data.keySet()) {
            broadcast.putExtra(key, data.get(key));
        }
        sendBroadcast(broadcast);
    }

    private void contraLog(Map<String, String> data) {
        for (String key : data.keySet()) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("%s: %s", key, data.get(key)));
        }
    }

    /**
     * Returns without routing when context or data is null, when the game ID does not match, or
     * when no title is left after handlePushTitle.
     */
    public static void handleLanravoPush(Context context, Map<String, String> data) {
        if (context == null || data == null) return;

        String gameId = getGameId(context, data);
        if (gameId == null) return;

        PushMessage push = PushMessage.parsePush(context, data);

        handlePushTitle(context, push);
        handlePushIcon(context, push);

        // Still no content to show, do nothing
        if (push.title == null) return;

        startPushRouting(context, push);
    }

    /**
     * Returns the push's gameId only when it equals the stored one. A missing or different value
     * is thrown and caught, so the warning is logged and null is returned. For example, stored
     * "42" and pushed "7" gives null, and the push is dropped.
     */
    private static String getGameId(@NonNull Context context, @NonNull Map<String, String> data) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String gameId = "";
        try {
            gameId = data.get(GAME_ID);
            if (gameId == null || !gameId.equals(prefs.getGameId())) {
                throw new IllegalStateException("Wrong gameId: "+gameId);
            }
        } catch (Exception e) {
            ContraUtils.log("PushListenerService", "w", String.format("Push received for wrong game: %s != %s", gameId, prefs.getGameId()));
            gameId = null;
        }
        return gameId;
    }

    /**
     * If only a message is present, it is promoted: {message:"Hi"} becomes title "Hi" with the
     * default notification text as body. If both are missing, the title stays null and the caller
     * drops the push.
     */
    private static void handlePushTitle(Context context, PushMessage push) {
        if (push.title == null) {
            if (push.message != null) {
                ContraUtils.log("PushListenerService", "d", String.format("Promoting message to title: %s", push.message));
                push.title = push.message;
                push.message = context.getString(R.string.skz_notification_default_text);
            } else {
                ContraUtils.log("PushListenerService", "w", String.format("No notification title or message, ignoring this push: %s", push));
            }
        }
    }

    /**
     * parsePush already sets icon from the package manager, so 0 here means that lookup failed.
     * Both icons then fall back to the icon in ApplicationInfo.
     */
    private static void handlePushIcon(Context context, PushMessage push) {
        // No custom icon, use app as default
        if (push.icon == 0) {
            push.icon = context.getApplicationInfo().icon;
            push.smallIcon = context.getApplicationInfo().icon;
        }
    }

    /**
     * PushMessage is Parcelable, so it travels as an intent extra. The routing service then
     * chooses between the tray, the bus and stored preferences.
     */
    private static void startPushRouting(Context context, PushMessage push) {
        Intent routing = new Intent(context, PushRoutingService.class);
        routing.putExtra(PushRoutingService.EXTRA_PUSH_MSG, push);
        context.startService(routing);
    }

}
