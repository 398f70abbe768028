/*
 * Shows a themed two-button menu leading to the trophy and Ticketz screens, with a count badge on
 * the trophy button. Badge counts travel in the fragment arguments from newInstance; when they are
 * absent, zeros are used. onCreate builds the normal and pressed button backgrounds, which
 * onCreateView's theming and the touch listener then use. The touch and click listeners cooperate
 * through mClickAllowed: a press sets it, dragging off the button clears it, and a click navigates
 * only while it is set. Both destinations first pop the whole back stack. Trophies then replaces
 * the contents container with an animated transaction added to the back stack, while Ticketz is
 * pushed through LanravoModule.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * The fragment to handle launching into the Trophy and Ticketz views.
 */
public class AchievementsFragment extends ThemeableFragment {

    private View mRootView;

    /**
     * One instance is set as background on both buttons.
     */
    private GradientDrawable mButtonBackground;
    private GradientDrawable mButtonPressedBackground;
    /**
     * Starts false and is written only by mTouchListener. Its value carries over from one gesture
     * to the next.
     */
    private boolean mClickAllowed;

    public AchievementsFragment() { }

    public static AchievementsFragment newInstance(HashMap<String, Integer> badgeCounts) {
        Bundle args = new Bundle();
        args.putSerializable(MenuDrawerFragment.BADGE_COUNTS, badgeCounts);
        AchievementsFragment fragment = new AchievementsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme lookups use the application context; getActivity must be non-null here.
        Context context = getActivity().getApplicationContext();
        mButtonBackground = ThemeStyleManager.getBtnGradientTwo(context);
        mButtonPressedBackground = ThemeStyleManager.getDarkenedBtnGradientTwo(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching; the caller adds the returned root to the container.
        mRootView = inflater.inflate(R.layout.fragment_achievements, container, false);

        // Read before theming, but applied only after the listeners are wired.
        HashMap<String, Integer> badgeCounts = getArgsBadgeCounts();

        //Set background image
        setupBackground(mRootView, R.id.skz_achievements_background);

        // Needs mRootView inflated and the backgrounds from onCreate, so it must follow both.
        themeMenu();
        ImageView backgroundImage = byId(mRootView, R.id.skz_achievements_background);
        // fit() waits until the image view is measured, then scales bg_app to its size.
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(backgroundImage);

        mRootView.findViewById(R.id.achievements_menu_trophies_button).setOnClickListener(mListener);
        mRootView.findViewById(R.id.achievements_menu_ticketz_button).setOnClickListener(mListener);

        // The same touch listener is used for both buttons; it casts each to AppCompatImageView,
        // which is what themeMenu finds under these ids.
        mRootView.findViewById(R.id.achievements_menu_trophies_button).setOnTouchListener(mTouchListener);
        mRootView.findViewById(R.id.achievements_menu_ticketz_button).setOnTouchListener(mTouchListener);

        //Update the badge count
        updateBadgeCount(badgeCounts);

        return mRootView;
    }

    private HashMap<String, Integer> getArgsBadgeCounts() {
        HashMap<String, Integer> badgeCounts;

        // The stored value is cast unchecked. A missing or null entry falls through to the default
        // map.
        if (getArguments() != null && getArguments().get(MenuDrawerFragment.BADGE_COUNTS) != null) {
            badgeCounts =
                    (HashMap<String, Integer>) getArguments().get(MenuDrawerFragment.BADGE_COUNTS);
        } else {
            // The default has TROPHIES at 0, so the trophy badge stays hidden.
            badgeCounts = new HashMap<>();
            badgeCounts.put(MenuDrawerFragment.TROPHIES, 0);
            badgeCounts.put(MenuDrawerFragment.CHAT, 0);
            badgeCounts.put(MenuDrawerFragment.HELP, 0);
        }
        return badgeCounts;
    }

    private void themeMenu() {
        Context context = getActivity().getApplicationContext();
        int viewPrimaryColor = ThemeStyleManager.getViewPrimaryColor(context);
        int iconFontColor = ThemeStyleManager.getBtnTextColorTwo(context);
        double containerOpacity = ThemeStyleManager.getOpacityTertiary(context);
        Typeface fontSecondary = ThemeStyleManager.getFontSecondary(context);

        // Both stops use the same colour, giving a solid fill with rounded corners of 10 pixels.
        // The one drawable is shared by both outlines.
        int colors[] = new int[2];
        colors[0] = viewPrimaryColor;
        colors[1] = viewPrimaryColor;
        GradientDrawable outlineGradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        outlineGradientDrawable.setCornerRadius(10);

        //Color the two options
        View ticketzOutline = mRootView.findViewById(R.id.achievements_menu_ticketz_outline);
        AppCompatImageView ticketzButton = mRootView.findViewById(R.id.achievements_menu_ticketz_button);
        AppCompatImageView ticketzImg = mRootView.findViewById(R.id.achievements_menu_ticketz_img);
        FontTextView ticketzText = mRootView.findViewById(R.id.achievements_menu_ticketz_text);

        View trophiesOutline = mRootView.findViewById(R.id.achievements_menu_trophies_outline);
        AppCompatImageView trophiesButton = mRootView.findViewById(R.id.achievements_menu_trophies_button);
        AppCompatImageView trophiesImg = mRootView.findViewById(R.id.achievements_menu_trophies_img);
        FontTextView trophiesText = mRootView.findViewById(R.id.achievements_menu_trophies_text);

        AutoResizeTextView trophyBadgeText = mRootView.findViewById(R.id.achievements_menu_trophy_badge_text);

        ticketzOutline.setBackground(outlineGradientDrawable);
        ticketzButton.setBackground(mButtonBackground);
        ticketzImg.setColorFilter(iconFontColor);
        ticketzText.setTextColor(iconFontColor);
        ticketzText.setTypeface(fontSecondary);

        trophiesOutline.setBackground(outlineGradientDrawable);
        trophiesButton.setBackground(mButtonBackground);
        trophiesImg.setColorFilter(iconFontColor);
        trophiesText.setTextColor(iconFontColor);
        trophiesText.setTypeface(fontSecondary);

        trophyBadgeText.setTypeface(fontSecondary);

        View trophyMenuContainer = mRootView.findViewById(R.id.achievements_menu_container);
        // The container takes the primary colour passed through applyOpacityToHexColor with the
        // tertiary opacity.
        trophyMenuContainer.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(viewPrimaryColor, containerOpacity));
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            int viewId = aView.getId();
            // Any other id, or a click with mClickAllowed false, does nothing.
            if (viewId == R.id.achievements_menu_ticketz_button && mClickAllowed) {
                showTicketz();
            } else if (viewId == R.id.achievements_menu_trophies_button && mClickAllowed) {
                showTrophies();
            }
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            AppCompatImageView imgView = (AppCompatImageView)view;
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                imgView.setBackground(mButtonPressedBackground);
                mClickAllowed = true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // The touch coordinates are relative to the view, so the bounds are taken from (0, 0).
                Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
                // Example: on a 200 by 100 button, a finger moving to (210, 50) falls outside, so
                // the background resets and the click is blocked. Moving back inside does not
                // re-enable it, because only ACTION_DOWN sets the flag.
                if(!r.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    imgView.setBackground(mButtonBackground);
                    mClickAllowed = false;
                }
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Restores the background but leaves mClickAllowed untouched, so the click that follows
                // an up still navigates. A cancel is followed by no click.
                imgView.setBackground(mButtonBackground);
            }
            // Returning false leaves the event unconsumed, so the view's own handling still
            // produces the click that mListener receives.
            return false;
        }
    };

    private void showTicketz() {
        // Does nothing unless LanravoModule exists. It pushes the Ticketz view, then pops the whole
        // back stack by removing through the first entry inclusive.
        if(LanravoModule.getInstance() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            LanravoModule.getInstance().pushTicketzOTA();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
                fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Forces the queued pop to run now instead of on a later pass.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    private void showTrophies() {
        Fragment showFragment = new TrophyHomeFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Example: with entries A then B on the stack, popping through A inclusive empties it
        // synchronously. After the commit, the stack holds only the trophy entry.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The animations apply only to operations added after them, so they are set before the
        // replace.
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left, R.anim.slide_out_right)
                .replace(R.id.contents_container, showFragment);

        // Pressing back reverses the replace, using the pop animations slide_in_qtr_left and
        // slide_out_right.
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Public, so it may be called again after creation. It needs mRootView, which exists only
     * after onCreateView.
     */
    public void updateBadgeCount(HashMap<String, Integer> badgeCounts){
        //Show the badge on the trophy button
        FrameLayout badgeTrophiesCell = byId(mRootView, R.id.achievements_menu_trophy_badge);
        // Hidden first, so a later call with zero hides a badge shown earlier.
        badgeTrophiesCell.setVisibility(View.INVISIBLE);
        // The drawer's counts lack TROPHIES until its profile request succeeds; the badge then
        // stays hidden.
        if (badgeCounts.get(MenuDrawerFragment.TROPHIES) != null && badgeCounts.get(MenuDrawerFragment.TROPHIES) > 0) {
            badgeTrophiesCell.setVisibility(View.VISIBLE);
            
            // The count is turned into a string and parsed back to compare it. A count above
            // MAX_BADGE_COUNT shows BADGE_OVERFLOW_STRING; otherwise, for example, 7 shows as "7".
            String badgeCountText = String.valueOf(badgeCounts.get(MenuDrawerFragment.TROPHIES));
            Integer badgeCountNum = Integer.parseInt(badgeCountText);
            if (badgeCountNum > MenuDrawerFragment.MAX_BADGE_COUNT) {
                badgeCountText = MenuDrawerFragment.BADGE_OVERFLOW_STRING;
            }
            AutoResizeTextView trophyBadgeText = mRootView.findViewById(R
                    .id.achievements_menu_trophy_badge_text);
            trophyBadgeText.setText(badgeCountText);
        }
    }

    @Override
    public String getTitle() {
        // Taken from a string resource, so it follows the device language.
        return getString(R.string.skz_menu_achievements);
    }
}
