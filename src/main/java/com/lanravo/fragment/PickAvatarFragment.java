/*
 * Shows a dialog where the signed-in user can pick a new avatar image and edit their username. It
 * then hands the result to a listener or starts a first match. onAttach loads the stored user,
 * preferences and API clients. onCreateView builds the views from the argument bundle. A picked
 * image arrives through onActivityResult and is loaded by Picasso into mAvatarTarget, which stores
 * it in mBitmap. The Next button chains server calls: avatar upload, then username patch, then
 * either beginFTUEMatch or completeFlow, depending on mStartGameOnFinish. The progress dialog is
 * shown by one step and dismissed by a later callback, and mUser is replaced by the user each
 * successful response returns.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontEditText;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Results reach the target fragment only if it implements PickAvatarListener. Without one,
 * completeFlow only dismisses the dialog, and only when it is fullscreen.
 */
public class PickAvatarFragment extends OverlayDialogFragment {

    /**
     * Bundle keys written by newInstance and read in onCreateView, setupBackgroundView and
     * onActivityCreated.
     */
    private static final String ARG_LAYOUT_ID     = ".layoutID";
    private static final String ARG_BG_ID         = ".backgroundID";
    private static final String ARG_FULLSCREEN    = ".fullscreen";
    /**
     * Request code for the image chooser; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int    SELECT_PICTURE    = 1;

    private ImageView mAvatar;
    private FontEditText mUsername;

    /**
     * Null until a picked image finishes loading; a non-null value makes Next upload the avatar.
     */
    private Bitmap mBitmap;
    private LanravoUserPreferences mPrefs;
    /**
     * Loaded from preferences on attach, compared with the username field to detect edits, and
     * replaced by the user returned after a successful update.
     */
    private User mUser;
    private UserApi mUserApi;
    /**
     * Set by the category callback to the type "Z" tournament with the lowest fee; a non-null
     * value leads to joinMatch.
     */
    private Tournament minCostTournament;
    private PickAvatarListener mListener;
    private LanravoApi lanravoApi;
    private AccountAuthController mAuthController;
    /**
     * Looked up by the username listeners, so it stays null until the field is first clicked or
     * focused.
     */
    private View mFooter;

    private String requestTransactionId;
    /**
     * False by default. When true, the background is hidden and successful saves lead to
     * beginFTUEMatch instead of completeFlow.
     */
    private boolean mStartGameOnFinish;


    public PickAvatarFragment()
    {
        // Default transaction id
        requestTransactionId = UUID.randomUUID().toString();
        mStartGameOnFinish = false;
    }
    /**
     * setupBackgroundView reads this flag only while the view is built, so it must be set before
     * onCreateView to affect the layout. The callbacks read it at the time they run.
     */
    public void setStartGameOnFinish(boolean startGameOnFinish)
    {
        this.mStartGameOnFinish = startGameOnFinish;
    }

    /**
     * Builds a PickAvatarFragment dialog instance.
     *
     * @param aLayoutID  The Layout ID as an int.
     * @param aBackgroundID DrawableRes to be used as the FTUE PickAvatarFragment background.
     * @param aFullscreen whether the dialog is shown fullscreen.
     * @return a new PickAvatarFragment dialog.
     */
    public static PickAvatarFragment newInstance(@LayoutRes int aLayoutID, @DrawableRes int aBackgroundID, boolean aFullscreen) {
        PickAvatarFragment frag = new PickAvatarFragment();
        // Only these three values are stored in the arguments; the start-game flag is kept in a
        // field and set separately.
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, aLayoutID);
        args.putInt(ARG_BG_ID, aBackgroundID);
        args.putBoolean(ARG_FULLSCREEN, aFullscreen);
        frag.setArguments(args);
        
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Resize the window when the soft keyboard is shown
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Used after a successful rename to move the stored account from the old username to the
        // new one.
        mAuthController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so mUser and the API clients are ready
        // when the views are filled.
        assignLanravoUserFields(context);
    }

    private void assignLanravoUserFields(Context context) {
        mPrefs = LanravoUserPreferences.instance(context);
        mUser = mPrefs.getUser();
        mUserApi = ApiClient.getInstance(context).user();
        lanravoApi = ApiClient.getInstance(context).api();

        // mListener stays null when the target fragment is missing or does not implement the
        // interface.
        if (getTargetFragment() instanceof PickAvatarListener) {
            mListener = (PickAvatarListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
        super.onCreateView(aInflater, aContainer, aSavedState);

        // The layout comes from the arguments; only fragment_pick_avatar receives the themed
        // colours and fonts below.
        final int layoutID = getArguments().getInt(ARG_LAYOUT_ID);
        View rootView = aInflater.inflate(layoutID, aContainer, false);
        setupBackgroundView(rootView);
        setupViewContent(rootView);
        // setupViewContent must run first, because the listener and theme setup both use
        // mUsername.
        setUsernameKeyboardListeners();
        setOnClickListeners(rootView);

        if (layoutID == R.layout.fragment_pick_avatar){
            setupPickAvatarTheme(rootView);
        }

        return rootView;
    }

    private void setupBackgroundView(View rootView) {
        final ImageView bg = byId(rootView, R.id.skz_pick_avatar_bg);
        if(!mStartGameOnFinish)
        {
            // fit() makes Picasso scale the drawable to the ImageView's measured bounds.
            int bgID = getArguments().getInt(ARG_BG_ID);
            Picasso
                    .with(getActivity())
                    .load(bgID)
                    .fit()
                    .into(bg);
        }
        else
            {
                // In start-game mode the scroll container loses its background. The touch listener
                // returns true, consuming every touch so the content cannot be scrolled. The
                // background image is made INVISIBLE, so it keeps its space in the layout.
                ScrollView container = byId(rootView, R.id.contents_container);
            container.setBackground(null);
            container.setVerticalScrollBarEnabled(false);
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            bg.setVisibility(View.INVISIBLE);
        }
    }

    private void setupViewContent(View rootView) {
        mAvatar = byId(rootView, R.id.skz_avatar);
        mUsername = byId(rootView, R.id.skz_username);

        // Shows the current avatar from its URL; a newly picked image later replaces it through
        // mAvatarTarget.
        Picasso
                .with(mAvatar.getContext())
                .load(mUser.getAvatarUrl())
                .into(mAvatar);

        // Seeding the field with the stored name keeps hasUpdatedUsername false until the user
        // edits the text.
        mUsername.setText(mUser.getUsername());
    }

    private void setUsernameKeyboardListeners() {
        // A click on a field that already has focus does not fire a focus change, so the click
        // listener hides the footer in that case too.
        mUsername.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View rootView = v.getRootView();
                mFooter = rootView.findViewById(R.id.skz_fragment_ftue_intro_footer);
                if (mFooter != null) {
                    mFooter.setVisibility(View.GONE);
                }
            }
        });

        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                View rootView = v.getRootView();
                mFooter = rootView.findViewById(R.id.skz_fragment_ftue_intro_footer);
                if (hasFocus) {
                    if (mFooter != null) {
                        mFooter.setVisibility(View.GONE);
                    }
                } else {
                    if (mFooter != null) {
                        mFooter.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Pressing back while the keyboard is open restores the footer. This uses the mFooter
        // found by an earlier click or focus, and does nothing if none was found.
        mUsername.setKeyImeChangeListener(new FontEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (mFooter != null) {
                        mFooter.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // When renaming is not allowed, the edit icon is removed and the field disabled, so its
        // text stays equal to the stored name.
        if (!mUser.getCanUpdateUsername()){
            mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUsername.setEnabled(false);
        }
    }

    private void setOnClickListeners(View rootView) {
        byIdWithClick(rootView, R.id.skz_avatar_choose, new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // The chooser returns the selected content URI to onActivityResult under
                // SELECT_PICTURE.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });

        // Order of checks: a newly picked image is uploaded first (the username follows from its
        // callback) unless a changed username has a length the check below refuses, then a changed
        // username, and only when neither changed does the flow move on.
        byIdWithClick(rootView, R.id.skz_btn_next, new View.OnClickListener() {
            @Override
            public void onClick(View aView) {

                // Worked cases: with a bitmap and an unchanged name, the avatar is uploaded. With
                // a bitmap and the name changed to "Al" (length 2), the avatar is uploaded and the
                // rename follows from its callback. With a bitmap and a 30-character name, control
                // falls to the next branch, which shows the too-long alert and uploads nothing.
                // With no bitmap and an unchanged name, the flow moves on.
                int usernameLength = mUsername.getText().toString().length();
                if (mBitmap != null && (!hasUpdatedUsername() || (usernameLength >= 2 && usernameLength <= 26))) {
                    uploadAvatar();
                }
                else if(hasUpdatedUsername())
                {
                    // Accepted lengths are 2 to 26 characters inclusive; each bound has its own
                    // alert.
                    if(mUsername.getText().toString().length() > 26)
                    {
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true);
                        dialog.show(getFragmentManager());
                    }
                    else if(mUsername.getText().toString().length() < 2)
                    {
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short, false, true);
                        dialog.show(getFragmentManager());
                    }
                    else
                    {
                        updateUsername();
                    }
                }
                else
                {
                    if (mStartGameOnFinish)
                    {
                        beginFTUEMatch();
                    }
                    else
                    {
                        completeFlow();
                    }
                }
            }
        });
    }

    /**
     * Colour 0 is fully transparent, so only the modal's themed colour shows behind the content.
     */
    private void setupPickAvatarTheme(View result) {
        final FontTextView changeLabel = byId(result, R.id.you_can_always_change);
        final FontTextView pickNameAndAvatar = byId(result, R.id.skz_pick_name_and_avatar);
        final Button nextButton = byId(result, R.id.skz_btn_next);
        final LinearLayout modal = byId(result, R.id.skz_ftue_modal_bg);
        final FrameLayout container = byId(result, R.id.container);
        container.setBackgroundColor(0);
        modal.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor(getContext()));
        pickNameAndAvatar.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        mUsername.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        nextButton.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));

        //set font
        mUsername.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        nextButton.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        changeLabel.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        pickNameAndAvatar.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));

        //animate arrow
        ImageView arrowImage;
        arrowImage = result.findViewById(R.id.arrow_ftue);
        // The arrow view must exist in fragment_pick_avatar, because the animation is attached to
        // it without a null check.
        Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        arrowImage.setAnimation(bounce);
    }

    private boolean hasUpdatedUsername()
    {
        // Exact, case-sensitive comparison, so changing only letter case or adding a space counts
        // as an update.
        return !mUser.getUsername().equals(mUsername.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fullscreen mode comes from the arguments; otherwise the host activity's title is set to
        // the profile edit title.
        if (getArguments().getBoolean(ARG_FULLSCREEN)) {
            setFullscreen(true);
        } else {
            getActivity().setTitle(R.string.skz_profile_edit_title);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", getActivity().getTitle()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and a null intent leave the current avatar
        // unchanged.
        if (resultCode != Activity.RESULT_OK || requestCode != SELECT_PICTURE || data == null)
            return;

        // The picked image is loaded asynchronously and cropped to a 640 by 640 square before
        // reaching mAvatarTarget, which stores it for upload.
        Picasso
                .with(getActivity())
                .load(data.getData())
                .resize(640, 640)
                .centerCrop()
                .into(mAvatarTarget);
    }

    /**
     * The bitmap is written to a JPEG file and sent as a multipart file. An IOException while
     * writing shows the error alert instead of making the request.
     */
    private void uploadAvatar() {
        try {
            final File image = writeBitmapToFile(mBitmap);
            final TypedFile imageTypedFile
                    = new TypedFile("image/jpeg", image);

            //send Image to API
            ProgressModalDialog.show(getFragmentManager());
            // The progress dialog shown above is dismissed by the avatar callback's failure or, on
            // success, by a later step in the chain.
            mUserApi.setAvatar(mUser.getId(), imageTypedFile, getAvatarCallback());
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to upload avatar!");
            GeneralAlertDialog dialog =GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true);
            dialog.show(getFragmentManager());
        }
    }

    private File writeBitmapToFile(Bitmap aBitmap) throws IOException {
        // A fixed name in the app's external pictures directory, so each upload overwrites the
        // previous file.
        File image = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar.jpg");
        // mkdirs creates the path, including its parents, and delete then removes the leaf. The
        // parent directories are left in place and any old avatar.jpg is removed before it is
        // written again.
        image.mkdirs();
        image.delete();
        final FileOutputStream outputStream = new FileOutputStream(image);
        // JPEG at quality 75 out of 100.
        aBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        outputStream.flush();
        outputStream.close();

        return image;
    }

    private Callback<User> getAvatarCallback() {

        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void success(final User aUser) {
                // A changed name chains into updateUsername, which finishes the flow from its own
                // callback. Otherwise the flow starts the match, or refetches the user and
                // completes.
                if (hasUpdatedUsername())
                {
                    updateUsername();
                }
                else
                {
                    if (mStartGameOnFinish) {
                        beginFTUEMatch();
                        return;
                    }
                    // completeFlow runs without waiting for getUser, so the listener receives
                    // mUser as it was before the refetch; getUserCallback later stores the fresh
                    // user and dismisses the progress dialog.
                    mUserApi.getUser(mUser.getId(), getUserCallback());
                    completeFlow();
                    LanravoModule.updateUser();
                }
            }

            @Override
            public void failure(final LanravoError aRetrofitError) {
                ProgressModalDialog.dismiss(getFragmentManager());
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true);
                dialog.show(getFragmentManager());
            }
        };
    }

    private Callback<User> getUserCallback() {
        return new Callback<User>() {
            @Override
            public void success(User aUser, Response response) {
                // Updates both the field and the stored preferences, so later screens read the new
                // avatar URL.
                mUser = aUser;
                mPrefs.updateUser(mUser);
                ProgressModalDialog.dismiss(getFragmentManager());
            }

            @Override
            public void failure(RetrofitError aRetrofitError) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information, false, true);
                dialog.show(getFragmentManager());
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to update user information after changing avatar");
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        };
    }

    private void updateUsername()
    {
        // The permission is checked again here because this method is also reached from the avatar
        // callback.
        if(mUser.getCanUpdateUsername())
        {
            UserApi.UserPatch userPatch = new UserApi.UserPatch();
            // The patch carries only the new username.
            userPatch.username = mUsername.getText().toString();
            mUserApi.updateUser(mUser.getId(), userPatch, getUpdateUserCallback());
            ProgressModalDialog.show(getFragmentManager());
        }
        else
        {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true);
            dialog.show(getFragmentManager());
        }
    }

    private Callback<User> getUpdateUserCallback()
    {
        // The activity, fragment manager and old username are captured when the request is made,
        // and the callbacks use these values.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        final String oldUsername = mUser.getUsername();

        return new Callback<User>() {
            @Override
            public void success(User aUser, final Response response) {
                // The account store is renamed before mUser is replaced, because the old username
                // was captured earlier.
                mAuthController.updateUserName(oldUsername, aUser.getUsername());
                mUser = aUser;
                mPrefs.updateUser(aUser);

                if (mStartGameOnFinish)
                {
                    beginFTUEMatch();
                }
                else
                {
                    // In the non-game path, chat is disconnected and the updated user is pushed to
                    // the module before completing.
                    LanravoModule.disconnectChat();
                    ProgressModalDialog.dismiss(fragmentManager);
                    LanravoModule.updateUser();
                    completeFlow();
                }
            }

            @Override
            public void failure(final RetrofitError aRetrofitError) {
                // Every failure shows the username-already-exists message. Its buttons are
                // configured through static setters on GeneralAlertDialog.
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(activity.getSupportFragmentManager());
                ProgressModalDialog.dismiss(fragmentManager);
            }
        };
    }

    private void beginFTUEMatch()
    {
        // The progress dialog is dismissed by the category callback or inside joinMatch.
        ProgressModalDialog.show(getFragmentManager());
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback()
    {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<TournamentCategory[]>()
        {
            @Override
            public void success(TournamentCategory[] aTournamentCategories, Response response)
            {
                //get the cheapest tournament of Z type
                int min = Integer.MAX_VALUE;
                // Example: type "Z" categories holding fees 50 and 10, plus another type holding
                // fee 0, select the fee-10 tournament. With equal fees the first one found is
                // kept, because the comparison is strict.
                for (TournamentCategory category : aTournamentCategories)
                {
                    if (category.getType().equalsIgnoreCase("Z"))
                    {
                        for (Tournament tournament : category.getTournaments()) {
                            if (tournament.getZFee() < min) {
                                min = tournament.getZFee();
                                minCostTournament = tournament;
                            }
                        }
                    }
                }
                // With no type "Z" tournament, the user skips the match and the flow completes
                // normally.
                if (minCostTournament != null) {
                    joinMatch();
                }
                else
                {
                    ProgressModalDialog.dismiss(fragmentManager);
                    ContraUtils.log(getClass().getSimpleName(), "e", "Can't get Practice tournament!!!");
                    completeFlow();
                }
            }

            @Override
            public void failure(RetrofitError aRetrofitError)
            {
                ProgressModalDialog.dismiss(fragmentManager);

                // Positive retries the request with a fresh callback from the captured activity's
                // API client; negative completes the flow without a match.
                GeneralAlertDialog.NoticeDialogListener tryAgainListener = new GeneralAlertDialog.NoticeDialogListener()
                {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog)
                    {
                        ApiClient.getInstance(activity).api().getTournamentCategories(getTournamentCategoryCallback());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog)
                    {
                        //continue to next
                        completeFlow();
                    }
                };

                ContraUtils.log(getClass().getSimpleName(), "e", aRetrofitError.getMessage() + " " + aRetrofitError.getMessage());
                // The alert text is the raw request error message.
                final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(aRetrofitError.getMessage());
                GeneralAlertDialog.setListener(tryAgainListener);
                dialog.show(activity.getSupportFragmentManager());
            }
        };
    }

    private void joinMatch()
    {
        // Skipped when the fragment is no longer attached, because every step needs the activity.
        if (getActivity() != null)
        {
            ProgressModalDialog.dismiss(getFragmentManager());
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.putExtra(HomeActivity.BEGIN_FTUE_MATCH, true);
            // The tournament is passed to HomeActivity as JSON, together with the flag that tells
            // it to begin the match.
            intent.putExtra(HomeActivity.FTUE_TOURNAMENT, Lanravo.GSON.toJson(minCostTournament));
            startActivity(intent);
            // Only a WelcomeActivity host is finished; other hosts stay on the back stack under
            // HomeActivity.
            if (getActivity() instanceof WelcomeActivity) {
                getActivity().finish();
            }
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Picasso holds Target objects weakly, so keeping this one in a field stops it being collected
     * before the image arrives.
     */
    private Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap aBitmap, Picasso.LoadedFrom aLoadedFrom) {
            // Dismisses the progress dialog that onPrepareLoad showed; both success and failure do
            // this.
            ProgressModalDialog.dismiss(getFragmentManager());
            mBitmap = aBitmap;
            mAvatar.setImageBitmap(mBitmap);
        }

        @Override
        public void onBitmapFailed(Drawable aDrawable) {
            ProgressModalDialog.dismiss(getFragmentManager());
        }

        @Override
        public void onPrepareLoad(Drawable aDrawable) {
            ProgressModalDialog.show(getFragmentManager());
        }
    };

    private void completeFlow()
    {
        // Dismiss the dialog when it is shown fullscreen.
        if (isFullscreen()) {
            dismiss();
        }

        if (mListener != null) {
            // The listener receives the current mUser, which is the server's copy after a
            // successful rename.
            mListener.onPickComplete(mUser);
        }
    }
    @Override public void onDestroy() {
        // Reverses the resize mode set in onCreate, so the host window stops resizing for the
        // keyboard.
        super.onDestroy();

        //stop adjusting the window for the soft keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Implemented by the target fragment; onPickComplete is called once the flow ends without
     * starting a match.
     */
    interface PickAvatarListener {
        void onPickComplete(User aUser);
    }
}
