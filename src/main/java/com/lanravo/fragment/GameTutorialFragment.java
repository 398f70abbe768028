/*
 * Shows a full-screen tutorial overlay dialog with an image, an OK button with a bouncing arrow
 * above it, and an optional spotlight mask around the button. Arguments from newInstance choose
 * the image source and what OK does. A non-pregame tutorial dismisses the dialog, while a pregame
 * one starts the game through ReactVersusManagerModule and stays open. onCreateView builds the
 * pieces in a fixed order, and the spotlight is inserted beneath the topmost child. The spotlight
 * appears only when the dialog was not opened from help and neither tutorial-viewed flag is set in
 * the settings file.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.react.SpotlightMaskedView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class GameTutorialFragment extends OverlayDialogFragment {

    /**
     * Argument key telling the OK button whether to start the game or just dismiss.
     */
    public static final String IS_PREGAME_TUTORIAL = GameTutorialFragment.class.getName() + ".TUTORIAL";
    public static final String PREGAME_TUTORIAL_IMAGE_URL = GameTutorialFragment.class.getName() + ".TUTORIAL.IMAGE";
    /**
     * Argument key read by setImageByBundle for the last-resort image source.
     */
    public static final String IMAGE_GAME_TAG = "game_image_url";
    /**
     * Inset applied to each of the four sides of the spotlight around the OK button.
     */
    public static final int INSET_VALUE = 4;

    private static final String TAG = GameTutorialFragment.class.getSimpleName();

    private SpotlightMaskedView mSpotlightMaskedView;

    public static GameTutorialFragment newInstance(boolean isPregame) {

        // An empty URL is treated like no URL, so setupTutorialImage falls back to its other image
        // sources.
        return newInstance(isPregame, "");

    }

    public static GameTutorialFragment newInstance(boolean isPregame, String imageUrl) {

        GameTutorialFragment frag = new GameTutorialFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_PREGAME_TUTORIAL, isPregame);
        bundle.putString(PREGAME_TUTORIAL_IMAGE_URL, imageUrl);
        frag.setArguments(bundle);

        return frag;

    }

    /**
     * Shows a non-pregame tutorial under TAG. A null manager is ignored.
     */
    public static void show(FragmentManager aMgr) {
        if (aMgr != null) {
            final GameTutorialFragment dialog = newInstance(false);
            dialog.show(aMgr, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Requires the fragment to be shown as a dialog, since the key listener is attached to
        // getDialog().
        setupOnKeyListener();

        setFullscreen(true);

        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.fragment_game_tutorial, container, false);

        Button okButton = byId(rootView, R.id.ok_button);

        setupTutorialImage(rootView);

        setupOkButton(rootView, okButton);

        setupArrowImage(rootView, okButton);

        setupFTUESpotlight(rootView, okButton);

        return rootView;
    }

    private void setupOnKeyListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // For the back key, events other than the down event, such as the key up, return
                // true and are consumed here. The down event returns false and goes on to the
                // dialog's normal handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return false; // pass on to be processed as normal
            }
        });
    }

    private void setupTutorialImage(FrameLayout rootView) {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        ImageView bg = byId(rootView, R.id.game_image);

        String tutorialImageUrl = getArguments().getString(PREGAME_TUTORIAL_IMAGE_URL);

        // Image precedence is a non-empty URL argument first, then the settings tutorial_image_url
        // when the home activity reports that a tutorial exists, then the IMAGE_GAME_TAG argument.
        if (tutorialImageUrl != null && !tutorialImageUrl.equals(""))
            Picasso.with(getActivity()).load(tutorialImageUrl).fit().into(bg);
        else if (HomeActivity.getHomeActivity().isTutorialExists())
            Picasso.with(getActivity()).load(prefs.getSettings().get("tutorial_image_url")).fit().into(bg);
        else
            setImageByBundle(bg);
    }

    private void setImageByBundle(ImageView bg) {
        Bundle bundle = getArguments();

        Picasso.with(getActivity()).load(bundle.getString(IMAGE_GAME_TAG)).fit().into(bg);
    }

    private void setupFTUESpotlight(FrameLayout rootView, Button okButton) {
        SharedPreferences prefs = getContext().getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);

        // Both flags default to false, so with nothing stored the spotlight shows unless the
        // dialog was opened from help.
        boolean legacyViewedRequirement = prefs.getBoolean(HomeActivity.SKZ_FTUE_TAB_TUTORIAL_VIEWED, false);
        boolean tutorialViewed = prefs.getBoolean(HomeActivity.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, false);

        if (shouldDisplaySpotlight(legacyViewedRequirement, tutorialViewed)) {
            addSpotlight(rootView, okButton);
        }
    }

    private void addSpotlight(FrameLayout rootView, Button okButton) {
        mSpotlightMaskedView = new SpotlightMaskedView(getContext());

        HashMap<String, Integer> insets = new HashMap<>();
        insets.put("top", INSET_VALUE);
        insets.put("bottom", INSET_VALUE);
        insets.put("left", INSET_VALUE);
        insets.put("right", INSET_VALUE);

        mSpotlightMaskedView.setInsets(insets);
        mSpotlightMaskedView.setMaskCornerRadius(ThemeStyleManager.getViewCornerRadiusPrimary(getContext()));
        mSpotlightMaskedView.setMaskView(okButton);
        mSpotlightMaskedView.setMaskRef(R.id.ok_button);


        mSpotlightMaskedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the mask stops its repeating task with false. Returning false
                // leaves the event unconsumed.
                mSpotlightMaskedView.stopRepeatingTask(false);
                return false;
            }
        });

        // Inserting at childCount - 1 places the mask just beneath the last child. With three
        // children it goes to index 2, which leaves the former third child on top.
        rootView.addView(mSpotlightMaskedView, rootView.getChildCount() - 1);
    }

    private void setupOkButton(FrameLayout rootView, Button okButton) {
        final boolean isPregame = getArguments().getBoolean(IS_PREGAME_TUTORIAL);

        View buttonBackground = byId(rootView, R.id.button_background);
        buttonBackground.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor(getContext()));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spotlight exists only when shouldDisplaySpotlight returned true. Here it is
                // stopped with true, versus false on a touch.
                if (mSpotlightMaskedView != null) {
                    mSpotlightMaskedView.stopRepeatingTask(true);
                }

                // Pregame OK starts the game but leaves this dialog showing. Other tutorials only
                // dismiss.
                if (!isPregame)
                    dismiss();
                else {
                    ReactVersusManagerModule.startGame();
                }
            }
        });
    }

    private void setupArrowImage(final FrameLayout rootView, final Button okButton) {
        final ImageView arrowImageView = rootView.findViewById(R.id.arrow_tutorial);
        arrowImageView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));

        // Waits for a layout pass because the button's measured height is 0 before then. The
        // listener removes itself, so the margin is set only once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arrowImageView.getLayoutParams();
                // The bottom margin equals the button height, so a 48 px button lifts the arrow's
                // bottom edge by 48 px.
                layoutParams.setMargins(0, 0, 0, okButton.getMeasuredHeight());
                arrowImageView.setLayoutParams(layoutParams);

                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private boolean shouldDisplaySpotlight(boolean legacyViewedRequirement, boolean tutorialViewed) {
        // True only when HelpFragment.HELP is missing or false and neither viewed flag is set.
        return !getArguments().getBoolean(HelpFragment.HELP) && !legacyViewedRequirement && !tutorialViewed;
    }
}
