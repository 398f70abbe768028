/*
 * Parcelable model of a Lanravo push, built from a Firebase data map. parsePush fills in badge,
 * title, message and the app icon. When a deepLinkUrl key is present, it takes the action from the
 * URL host and maps known actions to a navigation name. The object then travels through intents to
 * PushRoutingService and HomeActivity. writeToParcel and CREATOR must handle fields in the same
 * order.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class PushMessage implements Parcelable {
    public static final String PUSH_MESSAGE = "PushMessage";
    public static final String BADGE = "badge";
    public static final String ACTION = "action";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String DEEP_LINK_URL = "deepLinkUrl";

    /**
     * Push action types, taken from the host of the deep link URL.
     */
    public static class Type {
        /**
         * These are compared case-sensitively with the URL host in parsePush.
         */
        static final String SHOW_STORE = "showStore";
        public static final String SHOW_CHAT = "showChat";
        static final String SHOW_LEADERBOARDS = "showLeaderboards";
        static final String SHOW_TROPHIES = "showTrophies";
        static final String SHOW_INVITE_FRIENDS = "showInviteFriend";
        static final String SHOW_MATCH = "matchSelect";
        static final String GET_PROMO = "redeemPromoCode";
    }

    /**
     * Screen names set for each recognised action. An unrecognised action leaves navigation null.
     */
    public static class Navigation {
        public static final String CHAT = "chat";
        public static final String STORE = "store";
        public static final String LEADERBOARD = "leaderboard";
        public static final String TROPHY = "trophies";
        public static final String INVITE = "invite";
        public static final String TOURNAMENT = "tournament";
        public static final String PROMO = "promo";
    }

    /**
     * -1 when the data has no badge key; PushRoutingService updates the launcher badge only for
     * values of 0 or more.
     */
    public int badgeCount;
    public String action;
    public String id;
    public String navigation;
    /**
     * Stays empty when the data has no deepLinkUrl key.
     */
    public String deepLinkUrl = "";
    public String title;
    public String message;
    public int icon;
    public int smallIcon;

    public PushMessage(String action) {
        this.action = action;
    }

    /**
     * Creates a new PushMessage from the given push data.
     */
    static PushMessage parsePush(Context context, Map<String, String> data) {
        // action starts empty and stays empty when the data carries no deep link.
        PushMessage push = new PushMessage("");
        try {
            // If this lookup throws, icon and smallIcon stay 0 and handlePushIcon fills them in
            // later.
            push.icon = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
            push.smallIcon = push.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A badge value that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException out of parsePush.
        push.badgeCount = data.containsKey(BADGE) ? Integer.parseInt(data.get(BADGE)) : -1;
        push.title = data.get(TITLE);
        push.message = data.get(MESSAGE);
        push.id = "";
        if(data.keySet().contains(DEEP_LINK_URL)) {
            push.deepLinkUrl = data.get(DEEP_LINK_URL);
            // The action is the URL host; for example, a URL whose host is showStore ends with
            // navigation "store".
            Uri parsed = Uri.parse(push.deepLinkUrl);
            push.action = parsed.getHost();
            // Fallback for a deep link with no host: an action value of "chat", in any letter
            // case, is treated as showChat.
            if (push.action == null && data.get(ACTION) != null && data.get(ACTION).equalsIgnoreCase("chat")) {
                push.action = Type.SHOW_CHAT;
            }
            if(push.action != null) {
                // An action that matches no case keeps its value, and navigation stays null.
                switch(push.action) {
                    case Type.SHOW_CHAT:
                        push.navigation = Navigation.CHAT;
                        break;
                    case Type.SHOW_STORE:
                        push.navigation = Navigation.STORE;
                        break;
                    case Type.SHOW_LEADERBOARDS:
                        push.navigation = Navigation.LEADERBOARD;
                        break;
                    case Type.SHOW_TROPHIES:
                        push.navigation = Navigation.TROPHY;
                        break;
                    case Type.SHOW_INVITE_FRIENDS:
                        push.navigation = Navigation.INVITE;
                        break;
                    case Type.SHOW_MATCH:
                        push.navigation = Navigation.TOURNAMENT;
                        break;
                    case Type.GET_PROMO:
                        push.navigation = Navigation.PROMO;
                        break;
                }
            }
        }
        return push;
    }

    @Override
    public String toString() {
        String msg = message!=null ? message : "None";
        String deep = deepLinkUrl!=null ? deepLinkUrl : "None";
        // Null navigation or title prints as "null"; only message and deepLinkUrl are replaced by
        // "None".
        return String.format("%s[%s]: %s | Content: %s: %s | Deep: %s | Badge: %s", action, id, navigation, title, msg, deep, String.valueOf(badgeCount));
    }

    /**
     * Reads back in exactly the order writeToParcel writes: action, id, icon, badgeCount,
     * smallIcon, title, message, navigation, deepLinkUrl.
     */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            // action is read first because the constructor takes it.
            PushMessage msg = new PushMessage(in.readString());
            msg.id = in.readString();
            msg.icon = in.readInt();
            msg.badgeCount = in.readInt();
            msg.smallIcon = in.readInt();
            msg.title = in.readString();
            msg.message = in.readString();
            msg.navigation = in.readString();
            msg.deepLinkUrl = in.readString();
            return msg;
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(id);
        dest.writeInt(icon);
        dest.writeInt(badgeCount);
        dest.writeInt(smallIcon);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(navigation);
        dest.writeString(deepLinkUrl);
    }
}
