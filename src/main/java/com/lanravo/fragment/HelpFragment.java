/*
 * Builds the help menu from pairs of string resource and icon, the string ID also keying click
 * routing and badge updates. Items for the game tutorial and support messages appear only when the
 * settings or the user allow them. Taps swap the item gradient and dispatch to actions that reset
 * tutorial flags, open the FAQ, tutorial or support messages, or start the contact flow. The
 * contact flow shows a dialog when the saved user lacks an email or verification, and those
 * dialogs call back into it until the contact screen opens.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.fragment.MyAccountFragment.AccountMenuRecyclerAdapter;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Help menu. It implements the email listeners so that the dialogs targeted at this fragment can
 * send the user back into contactLanravo.
 */
public class HelpFragment extends ThemeableFragment implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {


    /**
     * Passed as true in the tutorial arguments to mark that it was opened from the help menu.
     */
    public static final String HELP = "HELP";
    /**
     * Fragment tag under which the game tutorial dialog is shown.
     */
    public static final String IMAGE_GAME_TAG = "game_image_url";
    private View mView;
    private LanravoUserPreferences mUserPrefs;
    private LanravoPreferences mPrefs;
    private User mUser;
    private AccountMenuRecyclerAdapter recyclerAdapter;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Loaded here, before onCreateView, because building the menu and setting its badge both
        // read mUser.
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserPrefs = LanravoUserPreferences.instance(activity);
        mPrefs = LanravoPreferences.instance(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        mView = inflater.inflate(R.layout.fragment_help, container, false);
        setupBackground(mView, R.id.skz_fragment_help_background);

        // Must run before updateSupportMessageState, which uses recyclerAdapter.
        setupHelpMenuRecycler();
        updateSupportMessageState();

        return mView;
    }

    private void setupHelpMenuRecycler() {
        RecyclerView recyclerView = byId(mView, R.id.help_menu_recycler);
        // The list background is the theme's primary color with the theme's tertiary opacity
        // applied.
        recyclerView.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(
                ThemeStyleManager.getViewPrimaryColor(getContext()),
                ThemeStyleManager.getOpacityTertiary(getContext())
        ));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The click listener reads this same list, so a tapped position maps to the item the
        // adapter shows.
        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();
        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),
                new RecyclerItemClickListener.BaseItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The first element of each pair is the string resource ID that serves as
                        // the item key.
                        onHelpItemSelected(menuItemsList.get(position).first);
                        setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo(getContext()));
                    }

                    @Override
                    public void onTouchDown(View view, int position) {
                        // Pressing darkens the item; a click or a swipe outside restores the
                        // normal gradient.
                        setButtonGradient(view, ThemeStyleManager.getDarkenedBtnGradientTwo(getContext()));
                    }

                    @Override
                    public void onSwipeOutside(View view, int position) {
                        setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo(getContext()));
                    }
                }
        ));
    }

    /**
     * IDs that match none of the menu strings fall through and do nothing.
     */
    private void onHelpItemSelected(int id) {
        if (id == R.string.skz_help_reset_tutorial) {
            resetTutorial();
        } else if (id == R.string.skz_help_game_tutorial) {
            showGameTutorial();
        } else if (id == R.string.skz_help_faq) {
            showFAQ();
        } else if (id == R.string.skz_help_contact) {
            contactLanravo();
        } else if (id == R.string.skz_help_support_messages) {
            showSupportMessages();
        }
    }

    private void setButtonGradient(View view, GradientDrawable gradientDrawable) {
        // When the theme returns no gradient the item keeps its current background.
        if (gradientDrawable != null) {
            LinearLayout layout = byId(view, R.id.account_item_background_container);
            layout.setBackground(gradientDrawable);
        }
    }

    private List<Pair<Integer, Integer>> getMenuItemsList() {
        final List<Pair<Integer, Integer>> menuItemsList = new ArrayList<>();

        menuItemsList.add(new Pair<>(R.string.skz_help_reset_tutorial,
                R.drawable.ic_help_reset_tutorial));
        // The tutorial item is offered only when the settings hold the image URL that
        // showGameTutorial passes on; with that key absent and support messages off, the list has
        // three items: reset, FAQ and contact.
        if (mPrefs.getSettings().containsKey("tutorial_image_url")) {
            menuItemsList.add(new Pair<>(R.string.skz_help_game_tutorial,
                    R.drawable.ic_help_game_tutorial));
        }
        menuItemsList.add(new Pair<>(R.string.skz_help_faq,
                R.drawable.ic_help_faqs));
        menuItemsList.add(new Pair<>(R.string.skz_help_contact,
                R.drawable.ic_help_contact_us));
        // The user's flag decides whether the support messages item exists at all, matching the
        // badge logic in updateSupportMessageState.
        if (mUser.shouldShowSupportMessages()) {
            menuItemsList.add(new Pair<>(R.string.skz_help_support_messages,
                    R.drawable.ic_help_speech_bubble));
        }
        return menuItemsList;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; a failed request is ignored and the badge keeps its last value.
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Persisted because contactLanravo reads the user again from preferences, not from
                // mUser.
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                mUser = user;
                updateSupportMessageState();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void updateSupportMessageState() {
        int badgeCount = 0;
        // When support messages are hidden the badge is set to 0 rather than to the unread count.
        if (mUser.shouldShowSupportMessages()) {
            badgeCount = mUser.getUnreadSupportMessageCount();
        }
        // The badge is keyed by the same string ID as the menu item, and notifyDataSetChanged
        // rebinds the rows so it shows.
        recyclerAdapter.updateBadgeCount(R.string.skz_help_support_messages, badgeCount);
        recyclerAdapter.notifyDataSetChanged();
    }

    private void resetTutorial() {
        // Clears the seen flags so the tutorials show again; the ticketz flag is cleared in both
        // the user and the app preferences.
        mUserPrefs.setSeenStoreTutorial(false);
        mUserPrefs.setSeenTicketz(false);
        mPrefs.setSeenTicketz(false);
        mUserPrefs.setSeenTrophies(false);
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_help_reset_tutorial_successful,
                false, true, false);
        dialog.show(getFragmentManager());
    }

    private void showFAQ() {
        FAQFragment faqFragment = new FAQFragment();
        // The FAQ's contact action runs the same email checks as the contact menu item.
        faqFragment.setContactLanraVoListener(new ContactLanraVoListener() {
            @Override
            public void onContactLanraVo() {
                contactLanravo();
            }
        });
        faqFragment.setTargetFragment(this, 0);
        navigateTo(faqFragment);
    }


    private void showGameTutorial() {
        GameTutorialFragment gameTutorialFragment = new GameTutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString(GameTutorialFragment.PREGAME_TUTORIAL_IMAGE_URL,
                mPrefs.getSettings().get("tutorial_image_url"));
        bundle.putBoolean(HELP, true);
        gameTutorialFragment.setArguments(bundle);
        // Shown as a dialog under its tag, not pushed with navigateTo like the other help screens.
        gameTutorialFragment.show(getFragmentManager(), IMAGE_GAME_TAG);
    }

    private void showSupportMessages() {
        navigateTo(SupportMessagesFragment.newInstance());
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    private void contactLanravo() {
        // Reading preferences rather than the field means every call, including those from
        // onAccountSaved and onEmailVerified, checks the user as last saved.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        // The email check comes before the verification check, so a user with neither gets
        // AccountRequiredDialog first.
        if (TextUtils.isEmpty(mUser.getEmail())) {
            AccountRequiredDialog save = new AccountRequiredDialog();
            save.setTargetFragment(this, 0);
            showDialog(save);
        } else if (!mUser.isEmailVerified()) {
            VerifyEmailDialog verify = new VerifyEmailDialog();
            verify.setTargetFragment(this, 0);
            showDialog(verify);
        } else {
            navigateTo(ContactUsFragment.newInstance());
        }

    }

    @Override
    public void onAccountSaved() {
        // Runs the checks again, so an account saved with an unverified email leads next to
        // VerifyEmailDialog.
        contactLanravo();
    }

    @Override
    public void onEmailVerified() {
        // Runs the checks again; the contact screen opens only if the saved user now has an email
        // and reports it verified.
        contactLanravo();
    }


    private LanravoApi lanravoApi;
    private Tournament minCostTournament;

    private void getTournaments() {
        // get the lanravoApi for retrofit
        showProgressModal();
        lanravoApi = ApiClient.getInstance(getActivity()).api();
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        getFragmentManager();
        return new Callback<TournamentCategory[]>() {

            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {
                for (TournamentCategory category : tournamentCategories) {
                    if (category.getType().equalsIgnoreCase("Z")) {
                        int minEntrance = Integer.MAX_VALUE;
                        for (Tournament tournament : category.getTournaments()) {
                            if (tournament.getZFee() < minEntrance) {
                                minEntrance = tournament.getZFee();
                                minCostTournament = tournament;
                            }
                        }
                    }
                }
                hideProgressModal();
            }

            @Override
            public void failure(RetrofitError error) {
                minCostTournament = null;
                hideProgressModal();
            }
        };
    }
}
