/*
 * Shows a pushed message as a banner fragment that slides in at the top of a host container and
 * then removes itself. show() adds it with a slide animation, and onCreate reads the PushMessage
 * from the arguments and prepares a Handler and dismiss Runnable. onCreateView then picks the chat
 * or standard layout, fills it, wires up touch handling and schedules the timed removal. A tap
 * hands the message to the host activity's NotificationCallback and an upward fling dismisses
 * early. The timer, tap, fling and dismissEarly paths all go through dismissToastView, and
 * onDestroyView cancels the pending timer.
 */
package com.lanravo.fragment.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * A popup dialog to show in app notifications
 */
public class InAppNotification extends OverlayDialogFragment {

    /**
     * Shown inside a host container by show(); removes itself after
     * DISPLAY_LENGTH ms, on an upward fling, or on a tap that opens the message.
     */
    public static final String IN_APP_NOTIFICATION      = "InAppNotification";
    /**
     * Arguments key holding the PushMessage; onCreate reads it, so every instance must be created
     * with this argument set.
     */
    public static final String ARG_PUSH_MSG             = "push_message";
    public static final String DISPLAY_LENGTH_CLIENT_KEY = "inAppNotifications.displayLength";
    public static final String DISPLAY_INTERVAL_CLIENT_KEY = "inAppNotifications.displayInterval";

    public static final int DISPLAY_LENGTH;
    public static final int DISPLAY_INTERVAL;

    static {
        // Read once when the class loads, so later changes to these properties do not affect the
        // stored values. A result of -1 is treated as unset: a length of -1 gives DISPLAY_LENGTH
        // 5000, while 8000 is used as is; the interval falls back to 2000 the same way.
        int length =  LanravoPreferences.getIntClientProperty(DISPLAY_LENGTH_CLIENT_KEY);
        int interval = LanravoPreferences.getIntClientProperty(DISPLAY_INTERVAL_CLIENT_KEY);

        DISPLAY_LENGTH = (length == -1) ? 5000 : length;
        DISPLAY_INTERVAL = (interval == -1) ? 2000 : interval;
    }

    /**
     * Created in onCreate and shared by onCreateView, onDestroyView and dismissEarly, so the same
     * Runnable instance can be both posted and removed.
     */
    private Handler mHandler;
    private Runnable mDismissRunnable;
    private PushMessage mMessage;
    /**
     * Set only when the attached Context implements NotificationCallback; otherwise it stays null
     * and taps do nothing. onSingleTapUp clears it after one navigation.
     */
    private NotificationCallback mCallback;

    /**
     * Interface that delegates callbacks to activity
     */
    public interface NotificationCallback {
        void navigatePushMessage(PushMessage message);
        void notifDismissedEarly();
    }
    /**
     * Minimum distance swipes have to travel to count as fling
     */
    private static final int SWIPE_MIN_DISTANCE = 160;
    /**
     * Minimum vertical fling speed, in pixels per second as GestureDetector reports it, for an
     * upward swipe to dismiss.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The PushMessage must be present and its action non-null, since onCreateView calls
        // action.equalsIgnoreCase on it.
        mMessage  = getArguments().getParcelable(ARG_PUSH_MSG);
        mHandler = new Handler();
        mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissToastView();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationCallback) {
            mCallback = (NotificationCallback) context;
        }
    }

    /**
     * Facilitate show animation for the in app notification
     * @param notification - notification object to show
     * @param mgr -  fragment manager to use to show
     * @param container - container view id to show in
     */
    public static void show(InAppNotification notification, FragmentManager mgr, @IdRes int container) {
        // A null manager or notification makes this do nothing. commitAllowingStateLoss lets the
        // banner be added even after the host has saved its state, at the cost of it not being
        // restored.
        if(mgr != null && notification != null) {
            mgr.beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                    .add(container, notification)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        // The match ignores case, so "showChat" and "SHOWCHAT" both select the chat layout.
        boolean isChatNotification = mMessage.action.equalsIgnoreCase("showChat");
        if (isChatNotification) { //Check if the Notification if the chat notification
            rootView = inflater.inflate(R.layout.fragment_chat_in_app_notification, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_in_app_notification, container, false);
        }

        themeViews(rootView, isChatNotification);
        setTextContent(rootView, isChatNotification);

        addTouchListener(rootView);

        // The auto-dismiss timer starts when the view is created. dismissEarly() and onDestroyView
        // cancel it.
        mHandler.postDelayed(mDismissRunnable, DISPLAY_LENGTH);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The notification's view is gone, so its pending dismissal goes too.
        mHandler.removeCallbacks(mDismissRunnable);
    }

    /**
     * Only the chat layout is recoloured from the current theme; the standard layout keeps the
     * colours from its XML. The icon background gets a lightened primary colour through a LIGHTEN
     * colour filter, and the icon glyph gets the tab highlight colour.
     */
    private void themeViews(View rootView, boolean isChatNotification) {
        if (isChatNotification) {
            // Get Views
            LinearLayout header = byId(rootView, R.id.skz_chat_notification_header);
            ImageView icon = byId(rootView, R.id.skz_notification_icon);
            TextView headerText = byId(rootView, R.id.skz_chat_notification_header_text);

            LinearLayout messageContainer = byId(rootView, R.id.skz_chat_notification_message_container);
            TextView title = byId(rootView, R.id.skz_notification_title);
            TextView message = byId(rootView, R.id.skz_notification_message);

            // Set Colors
            header.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor(getContext()));

            Drawable iconBackground = icon.getBackground();
            iconBackground.setColorFilter(LanravoStyleManager.lightenColor(ThemeStyleManager.getViewPrimaryColor(getContext())), PorterDuff.Mode.LIGHTEN);
            icon.setBackground(iconBackground);
            icon.setColorFilter(ThemeStyleManager.getTabHighlightColor(getContext()));
            headerText.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));

            messageContainer.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor(getContext()));
            title.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
            message.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        }
    }


    /**
     * Both layouts must contain the title, message and icon ids used here. A null message hides
     * the message view instead of showing empty text.
     */
    private void setTextContent(View rootView, boolean isChatNotification) {
        TextView title = byId(rootView, R.id.skz_notification_title);
        ImageView icon = byId(rootView, R.id.skz_notification_icon);
        title.setText(mMessage.title);

        TextView message = byId(rootView, R.id.skz_notification_message);
        if(mMessage.message != null) {
            message.setText(mMessage.message);
        } else {
            message.setVisibility(View.GONE);
        }

        //Use local resource icons only
        if(mMessage.icon > 0 && !isChatNotification) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s", getResources().getResourceEntryName(mMessage.icon)));
            icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
        }  else if (!isChatNotification) {
             icon.setVisibility(View.GONE);
        }
    }

    private void addTouchListener(View rootView) {
        LinearLayout linearLayout = byId(rootView, R.id.skz_notification_root);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, including ACTION_DOWN, so the detector
                // keeps receiving the rest of the gesture it needs to recognise taps and flings.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Simple gesture detector to handle fling / single taps etc
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(IN_APP_NOTIFICATION, "onSingleTapUp: Initiate Deep Linking");

            // Navigation happens only when a callback exists and the message carries a navigation
            // target. The callback is cleared before removal, so a second tap during the exit
            // animation cannot navigate again.
            if(mCallback != null && mMessage.navigation != null) {
                mCallback.navigatePushMessage(mMessage);
                mCallback.notifDismissedEarly();
                mCallback = null;
                dismissToastView();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only upward swipes count: the start Y minus the end Y must exceed 160. For example,
            // a fling from y=400 to y=200 at 500 px/s gives 200 > 160 and 500 > 300, so the banner
            // is dismissed; a downward or short swipe is ignored.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if(mCallback != null) {
                    mCallback.notifDismissedEarly();
                }
                dismissToastView();
            }
            return false;
        }
    };

    /**
     * Hide toast view, animate out
     */
    public void dismissToastView() {
        // getFragmentManager() is null once the fragment is detached, so a late timer or a second
        // dismissal does nothing here. The same slide animations are set so the removal plays the
        // slide-out.
        if(getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Cancel the pending automatic dismissal and remove the in app notification right away
     */
    public void dismissEarly() {
        // The timer is cancelled before removal so the Runnable does not also run for this
        // instance.
        mHandler.removeCallbacks(mDismissRunnable);
        dismissToastView();
    }
}
