/*
 * Builds the navigation drawer. It inflates the layout, hides rows based on stored preferences,
 * attaches click handlers, applies theme colours and fonts, and then loads badge counts over the
 * network. Two chained calls fetch the user and then that user's profile, and they fill both the
 * badge views and the shared badgeCounts map. The host activity receives badgeCounts through
 * NavigationDrawerCallbacks when a row is tapped. The host must implement that interface, because
 * onAttach rejects it otherwise.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MenuDrawerFragment extends Fragment {

    public static final String BADGE_COUNTS = "BADGE_COUNTS";
    /**
     * TROPHIES, HELP and CHAT are the keys under which counts are stored in badgeCounts and handed
     * to the host on row clicks.
     */
    public static final String TROPHIES = "TROPHIES";
    public static final String HELP = "HELP";
    public static final String CHAT = "CHAT";

    /**
     * showBadgeCount shows any count above MAX_BADGE_COUNT as this string. For example, 15 becomes
     * "9+" while 9 stays "9".
     */
    public static final String BADGE_OVERFLOW_STRING = "9+";
    public static final int MAX_BADGE_COUNT = 9;
    /**
     * Given in dp and multiplied by the display density in themeSingleIcon before use.
     */
    private static final float CORNER_RADIUS = 5f;

    /**
     * Set in onAttach and cleared in onDetach, so mListener checks it for null before forwarding.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Looked up once in assignGlobalFields, where setupStateBasedViews uses them to hide all
     * badges. The badge update methods fetch their own views by id again.
     */
    private TextView badgeAchievementsCell;
    private TextView badgeChatCell;
    private TextView badgeHelpCell;
    /**
     * Both flags are read once per view creation. They decide whether a row is shown and whether
     * it gets a click listener.
     */
    private boolean isVCOnly;
    private boolean isChatEnabled;
    /**
     * Recreated empty on each onCreateView. Until the profile request succeeds it has no TROPHIES
     * or HELP entries, so an early click hands the host a map without them.
     */
    private HashMap<String, Integer> badgeCounts;

    private View mRootView;

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavItemSelected(int id, HashMap<String, Integer> badgeCounts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment framework.
        mRootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ColorDrawable backgroundColor = new ColorDrawable();
        // An opacity of 1.0 keeps the theme's primary colour fully opaque as the drawer
        // background.
        backgroundColor.setColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(getContext()), 1.0));
        mRootView.setBackground(backgroundColor);

        // This must run first, because every later step reads the flags, the badge cell fields or
        // badgeCounts that it sets up.
        assignGlobalFields();

        setupStateBasedViews();

        setViewClickListeners();

        // The request is asynchronous, so badges stay hidden until the chained requests succeed.
        updateBadgeCountIfUserExists();

        themeCells();

        return mRootView;
    }

    private void assignGlobalFields() {
        badgeCounts = new HashMap<>();

        isVCOnly = LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
        // Chat counts as enabled only when the setting exists and equals "TRUE" exactly. The
        // containsKey check keeps equals from being called on a missing value.
        isChatEnabled = settings.containsKey("playerChat.enabled") && settings.get("playerChat.enabled").equals("TRUE");

        badgeAchievementsCell = ViewUtils.byId(mRootView, R.id.achievements_badge_text);
        badgeChatCell = ViewUtils.byId(mRootView, R.id.chat_badge_text);
        badgeHelpCell = ViewUtils.byId(mRootView, R.id.help_badge_text);
    }

    private void setupStateBasedViews() {
        // Badges start hidden and are only made visible by showBadgeCount once a positive count is
        // known.
        badgeAchievementsCell.setVisibility(View.INVISIBLE);
        badgeChatCell.setVisibility(View.INVISIBLE);
        badgeHelpCell.setVisibility(View.INVISIBLE);

        // Hides both the row and its divider, so no stray separator line is left behind.
        if (isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_friends).setVisibility(View.GONE);
        }

        if (!isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nav_div_chat).setVisibility(View.GONE);
        }

        // The exit row's whole frame is removed when the stored preferences disallow exiting.
        if (!LanravoPreferences.instance(getActivity()).isExitAllowed()) {
            mRootView.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }
    }

    private void setViewClickListeners() {
        // Listeners are attached only to rows that setupStateBasedViews left visible.
        if (!isVCOnly) {
            mRootView.findViewById(R.id.menu_friends).setOnClickListener(mListener);
        }

        if (isChatEnabled) {
            mRootView.findViewById(R.id.menu_chat).setOnClickListener(mChatListener);
        }

        // The legal row opens a confirmation dialog here instead of going through the host
        // callback.
        mRootView.findViewById(R.id.menu_legal).setOnClickListener(mLegalListener);
        mRootView.findViewById(R.id.menu_profile).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_achievements).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_account).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_help).setOnClickListener(mListener);
        mRootView.findViewById(R.id.menu_exit).setOnClickListener(mListener);
    }

    private void updateBadgeCountIfUserExists() {
        // If either request fails, the failure is ignored and the badges stay hidden with no
        // entries in badgeCounts.
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The user is stored first because updateBadgeCount reads it back from
                // LanravoUserPreferences rather than taking it as an argument.
                LanravoUserPreferences.instance(getActivity()).updateUser(user);

                // Update badge count
                ApiClient.getInstance(getActivity()).user().getUserProfile(user.getId(), new Callback<UserProfile>() {
                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        updateBadgeCount(userProfile);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Can be called from outside to refresh only the chat badge. The count comes from stored
     * preferences, not the network. When chat is disabled no CHAT entry is written. A count of 0
     * is stored but leaves the badge hidden.
     */
    public void updateChatBadgeCount() {
        TextView badgeChatCell = mRootView.findViewById(R.id.chat_badge_text);
        badgeChatCell.setVisibility(View.INVISIBLE);

        if (isChatEnabled) {
            int numChatMessages = LanravoUserPreferences.instance(getContext()).getUnreadChatMessageCount();
            badgeCounts.put(CHAT, numChatMessages);
            if (numChatMessages > 0) {
                showBadgeCount(badgeChatCell, String.valueOf(numChatMessages));
            }
        }
    }

    /**
     * Expects a user already stored in LanravoUserPreferences, which the getUser callback ensures.
     * Trophies come from the profile and unread help messages come from the stored user. Both go
     * into badgeCounts before the badges are shown.
     */
    public void updateBadgeCount(UserProfile profile) {
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        TextView badgeAchievementsCell = mRootView.findViewById(R.id.achievements_badge_text);
        TextView badgeHelpCell = mRootView.findViewById(R.id.help_badge_text);

        // Reset the values
        badgeAchievementsCell.setVisibility(View.INVISIBLE);
        badgeHelpCell.setVisibility(View.INVISIBLE);

        int numTrophies = profile.getTrophiesAwarded();
        int numHelpMessages = user.getUnreadSupportMessageCount();

        badgeCounts.put(TROPHIES, numTrophies);
        badgeCounts.put(HELP, numHelpMessages);

        // Set values from user profile
        if (numTrophies > 0) {
            showBadgeCount(badgeAchievementsCell, String.valueOf(numTrophies));
        }

        if (numHelpMessages > 0) {
            showBadgeCount(badgeHelpCell, String.valueOf(numHelpMessages));
        }

        // Saves the trophy count for other readers, then refreshes the chat badge so all three
        // badges reflect the same update.
        LanravoUserPreferences.instance(getActivity()).setUnclaimedTrophies(numTrophies);
        updateChatBadgeCount();
    }

    /**
     * The count is parsed back to an int to compare it with MAX_BADGE_COUNT. Callers always pass
     * String.valueOf of an int, so the parse succeeds. For example, "3" shows as "3" and "10"
     * shows as "9+".
     */
    private void showBadgeCount(TextView badge, String count) {
        String formattedNumber = count;
        if (Integer.parseInt(formattedNumber) > MAX_BADGE_COUNT) {
            formattedNumber = BADGE_OVERFLOW_STRING;
        }

        badge.setVisibility(View.VISIBLE);
        badge.setText(String.valueOf(formattedNumber));
    }

    /**
     * Forwards the tapped view's id together with the badgeCounts instance itself, so later
     * updates to the map are visible through it.
     */
    protected View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            if (mCallbacks != null) {
                mCallbacks.onNavItemSelected(aView.getId(), badgeCounts);
            }
        }
    };

    /**
     * Closes the drawer on its END edge, signals the chat menu through HomeActivity, and then pops
     * the fragment back stack.
     */
    protected View.OnClickListener mChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            (((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)))
                    .closeDrawer(Gravity.END);

            HomeActivity.emitRCTDeviceEvent(HomeActivity.SHOW_CHAT_MENU);

            getFragmentManager().popBackStack();
        }
    };

    protected View.OnClickListener mLegalListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.legal_dialog_message)
                    .setTitle(R.string.legal_dialog_title)
                    .setPositiveButton(R.string.legal_dialog_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If no installed app can handle the URL, startActivity throws
                            // ActivityNotFoundException and a long toast with the error string is
                            // shown instead.
                            try {
                                String url = getResources().getString(R.string.legal_dialog_url);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), getResources().getString(R.string.legal_dialog_error), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.legal_dialog_cancel, null);
            AlertDialog dialog = builder.create();
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NavigationDrawerCallbacks fails here with a clearer
            // message instead of later at click time.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops mListener from calling into a detached host.
        mCallbacks = null;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        getActivity().findViewById(fragmentId);
        // The shadow is drawn on the END edge, the same edge the chat listener closes.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
    }

    /**
     * Icons, titles and subtitles are styled the same way for all seven rows, including rows
     * hidden in setupStateBasedViews.
     */
    private void themeCells() {
        themeIcons();
        themeText();
        themeSubtext();
    }

    private void themeIcons() {
        themeSingleIcon(R.id.menu_profile_icon);
        themeSingleIcon(R.id.menu_achievements_icon);
        themeSingleIcon(R.id.menu_legal_icon);
        themeSingleIcon(R.id.menu_chat_icon);
        themeSingleIcon(R.id.menu_friends_icon);
        themeSingleIcon(R.id.menu_account_icon);
        themeSingleIcon(R.id.menu_help_icon);
    }

    /**
     * Each icon gets the second button gradient with rounded corners and a tint in the second
     * button text colour.
     */
    private void themeSingleIcon(int iconId) {
        GradientDrawable buttonBackground = ThemeStyleManager.getBtnGradientTwo(getContext());
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // The scale is the logical density. For example, density 2.0 turns the 5 dp corner into
        // 10 px.
        float dpToPxScale = displayMetrics.density;
        buttonBackground.setCornerRadius(CORNER_RADIUS * dpToPxScale);

        int btnTint = ThemeStyleManager.getBtnTextColorTwo(getContext());

        ImageView icon = mRootView.findViewById(iconId);
        // The tint recolours the icon image while the gradient sits behind it as the background.
        icon.setColorFilter(btnTint);
        icon.setBackground(buttonBackground);
    }

    private void themeText() {
        themeSingleTextView(R.id.nav_drawer_profile_text);
        themeSingleTextView(R.id.nav_drawer_achievements_text);
        themeSingleTextView(R.id.nav_drawer_legal_text);
        themeSingleTextView(R.id.nav_drawer_chat_text);
        themeSingleTextView(R.id.nav_drawer_friends_text);
        themeSingleTextView(R.id.nav_drawer_account_text);
        themeSingleTextView(R.id.nav_drawer_help_text);
    }

    /**
     * Row titles use the secondary font at the H4 size. The single-argument setTextSize treats the
     * number as scaled pixels.
     */
    private void themeSingleTextView(int textId) {
        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH4(getContext());
        int fontColor = ThemeStyleManager.getTextColorPrimary(getContext());

        TextView textView = ViewUtils.byId(mRootView, textId);
        textView.setTypeface(fontSecondary);
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }

    private void themeSubtext() {
        themeSingleSubTextView(R.id.nav_drawer_profile_subtext);
        themeSingleSubTextView(R.id.nav_drawer_achievements_subtext);
        themeSingleSubTextView(R.id.nav_drawer_legal_subtext);
        themeSingleSubTextView(R.id.nav_drawer_chat_subtext);
        themeSingleSubTextView(R.id.nav_drawer_friends_subtext);
        themeSingleSubTextView(R.id.nav_drawer_account_subtext);
        themeSingleSubTextView(R.id.nav_drawer_help_subtext);
    }

    /**
     * Row subtitles use the italic primary font at the H5 size, in the same text colour as the
     * titles.
     */
    private void themeSingleSubTextView(int textId) {
        Typeface fontPrimaryItalic = ThemeStyleManager.getFontPrimaryItalic(getContext());
        int fontSize = ThemeStyleManager.getFontSizeH5(getContext());
        int fontColor = ThemeStyleManager.getTextColorPrimary(getContext());

        TextView textView = ViewUtils.byId(mRootView, textId);
        textView.setTypeface(fontPrimaryItalic);
        textView.setTextSize(fontSize);
        textView.setTextColor(fontColor);
    }
}
