/*
 * Hosts the home screen: a React Native root view and instance manager kept in static fields so
 * they outlive activity instances, a side navigation drawer, and native fragments pushed over the
 * React content. onCreate builds or reuses the React instance and root view, and the first
 * React-context init then sends welcome-back, handles a pending match intent and applies the
 * themed background. JS calls in through gotoDestination, the navigation helpers and the
 * emitRCTDeviceEvent overloads, while mPushedFragments records pushed fragments so clearFragments
 * can remove them. Queued push messages are shown one at a time on mNotificationsHandler, and push
 * or deep-link navigation polls each second, for up to 15 seconds, until setHomeScreenMounted and
 * setChatClientConnected report readiness. When the host is a Unity game whose activity is gone,
 * each lifecycle method returns early and onResume restarts the Unity activity.
 */
package com.lanravo.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.vizir.rn.paypal.PayPalPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.facebook.common.logging.FLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.lanravo.BuildConfig;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsPackage;
import com.lanravo.util.GameUtils;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.rnds.DirectedScrollViewPackage;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * The drawer-listener methods are empty, and the React instance-event listener is dropped after
 * the first context init, so onReactContextInitialized runs at most once per registration.
 */
public class HomeActivity extends LanravoInternalActivity
        implements MenuDrawerFragment.NavigationDrawerCallbacks,
        ForgotLoginDialog.ResetPasswordListener,
        InAppNotification.NotificationCallback,
        DrawerLayout.DrawerListener,
        DefaultHardwareBackBtnHandler,
        ReactInstanceManager.ReactInstanceEventListener {
    /**
     * Request and result codes. checkForPlowIntent opens the replay of the PLOW_PLAYERS for
     * SHOW_CUSTOM_REPLAY, aborts for CANCEL_MATCH and submits a score for any other value.
     */
    public static final int SUBMIT_SCORE = 123;
    public static final int CANCEL_MATCH = 321;
    public static final int CANCEL_TURN = 111;
    public static final int REPORT_TURN = 333;
    public static final int SHOW_CUSTOM_REPLAY = 322;
    public static final int SHOW_REPLAY = 323;
    public static final String CHAT_ROOM_NAME = "chatRoomName";
    public static final String USER_DID_LOGIN = "USER_DID_LOGIN";
    public static final String HOME_ACTIVITY = "HOME_ACTIVITY";
    public static final String SCORE = "score";
    public static final String LAUNCH_SSO = "LAUNCH_SSO";
    public static final String UPDATE_USER_SUMMARY = "UpdateUserSummary";
    public static final String HOME_SCREEN_DID_APPEAR = "HomeScreenDidAppear";
    public static final String FTUE_TOURNAMENT = "FTUE_TOURNAMENT";
    public static final String ROOM_NAME = "roomName";
    public static final String SHOW_CHAT_MENU = "ShowChatMenu";
    public static final int STORE_Z_PAGE = 0;
    public static final int STORE_HOME_PAGE = 1;
    public static final int STORE_CASH_PAGE = 2;
    public static final String BEGIN_FTUE_MATCH = "BEGIN_FTUE_MATCH";
    /**
     * Both keys are read from the "lanravo" shared preferences in onCreate. When neither is true,
     * the tutorial is treated as unseen and a fresh root view is started even if one survived from
     * an earlier instance.
     */
    public static final String SKZ_FTUE_TAB_TUTORIAL_VIEWED = "SKZFTUETabTutorialViewed";
    public static final String SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED = "SKZFTUEMatchStreamTutorialViewed";
    public static final String ERROR = "Error";
    public static final String IS_NOTIFICATION = "isNotification";
    public static final String PLOW_MATCH = "plow_match";
    public static final String DEEP_LINK_STORE = "showStore";
    public static final String PLOW_TYPE = "plow_type";
    /**
     * Request code handed to the Play services error dialog when onResume finds the services
     * unavailable.
     */
    private static final int GMS_REQUEST = 12345;
    public static final String PLOW_PLAYERS = "plow_players";
    /**
     * Given to the PayPalPackage constructor and matched in onActivityResult, which forwards those
     * results to the weakly held package.
     */
    private static final int PAY_PAL_REQUEST_ID = 9;
    /**
     * Request code of the screen-capture permission; its result releases the semaphore that
     * checkScreenRecordPermission waits on.
     */
    private static final int SCREEN_RECORDING_PERMISSION_CODE = 17;
    private static final String REDBOX_PERMISSION_MESSAGE = "Overlay permissions needs to be granted in order for react native apps to run in dev mode";
    public static final String SYS_UI_VISIBILITY_CHANGE = "onSystemUiVisibilityChange";
    /**
     * setupSystemUiVisibility matches Build.MODEL by substring, so every model whose name contains
     * this prefix gets the custom system UI handling and all others get none.
     */
    public static final String SMSG_S8_DEVICE_NAME = "SM-G95";
    public static final String RELOAD_DIALOG_MESSAGE = "Uh oh! Doesn't look like that worked. Please try again.";
    public static final String HOME = "home";

    /**
     * Extras that handleReload puts on the restart intent; setupReactStartupExceptionHandlers
     * shows the reload dialog when the first one is true.
     */
    public static final String SHOW_RELOAD_DIALOG = "showReloadDialog";
    public static final String RELOAD_COUNT = "reloadCount";
    public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";
    /**
     * Upper bound on consecutive startup reloads. A start carrying reloadCount 15 can still
     * reload, and the new intent then carries 16, at which point handleCaughtException stops
     * reloading.
     */
    public static final int MAX_RELOAD_ATTEMPTS = 16;

    private LanravoApi mLanravoApi;
    private MatchManager mManager;
    private CognitoTrackManager mCognitoTrackManager;
    /**
     * Static and package-visible: true from onStart to onStop of whichever instance passed the
     * Unity check last.
     */
    static boolean isActive = false;
    /**
     * Static; onResume resets it to false on each resume.
     */
    private static boolean hasMatchResult = false;

    /**
     * Weak references, so these packages can be collected once the React instance drops them;
     * every access through get() may therefore yield null.
     */
    private static WeakReference<PayPalPackage> sPayPalPackage;
    private static WeakReference<InAppBillingBridgePackage> sBillingPackage;
    private static WeakReference<ExtraDimensionsPackage> sExtraDimensionsPackage;
    /**
     * Static so one React instance and one root view serve every HomeActivity instance of the
     * process; onCreate detaches the root view from its old parent before reattaching it.
     */
    private static ReactInstanceManager sReactInstanceManager;
    private static ReactRootView sReactRootView;
    /**
     * The root view is built on this wrapper, and each onCreate swaps the base context to the new
     * activity, so a reused root view always points at the latest instance.
     */
    private static MutableContextWrapper sActivityWrapper;

    /**
     * Set true once the first React context has been initialized.
     */
    private static boolean sReactContextInitialized;
    /**
     * Static, so the welcome-back event is attempted at most once per process; checkForWelcomeBack
     * sets it even when the event could not be sent.
     */
    private static boolean sHasCheckedWelcomeBack = false;

    private MenuDrawerFragment mMenuDrawerFragment;
    /**
     * Fragments pushed by navigateTo, gotoLeagues or addPushedFragment; clearFragments removes
     * them. A HashSet, so pushing the same fragment twice keeps one entry.
     */
    private Set<Fragment> mPushedFragments;

    private boolean isRegistered = false;
    private boolean hasSetupBackground = false;
    private boolean isNavDrawerClosed = true;
    /**
     * Both flags are set from outside through the setters. Home-mounted stops the startup
     * exception polling thread, lets the initial UI visibility step run and gates all queued
     * navigation; chat-connected is additionally needed for chat and callback navigation.
     */
    private boolean mIsHomeScreenMounted;
    private boolean mIsChatClientConnected;
    private boolean isActivityFirstCreated;
    private boolean mIsDisplayingNotification;
    /**
     * Checked by checkScreenRecordPermission together with the stored replay result data.
     */
    private boolean mScreenRecordPermissionsAcquired;

    /**
     * Created with zero permits for each permission request, so acquire blocks until
     * onActivityResult releases it.
     */
    private Semaphore mScreenRecordingSemaphore;
    /**
     * Created in onCreate on the main looper; runs mDisplayNotificationRunnable for queued in-app
     * notifications.
     */
    private Handler mNotificationsHandler;
    /**
     * The latest callback given to fetchDeviceContacts; the flag below stops a second fetch while
     * one is running.
     */
    private com.facebook.react.bridge.Callback mContactsCallback;
    private boolean mIsFetchingContacts;

    private String mCurrentChatRoomName;

    /**
     * Rebuilt on each onResume from the push messages saved in preferences, then grown by
     * onPushAvailable.
     */
    private Queue<PushMessage> mPushMessages;
    /**
     * The most recently created instance. onDestroy clears it only if it still points at the
     * destroyed instance, so destroying an older instance leaves a newer one in place.
     */
    private static HomeActivity sHomeActivity = null;

    /**
     * Passed as the initial lifecycle state when the React instance manager is built.
     */
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_RESUME;
    private String deepLinkUrl = null;
    private Player mPlayer;
    private LanravoPreferences prefs;

    /**
     * -1 until setupNonObtrusiveSystemUI stores the immersive flags in landscape; the visibility
     * listener re-applies them only once this is set.
     */
    private int mNonObtrusiveFlags = -1;

    /**
     * Set true when the matching await method has navigated, so its 15-second timeout knows
     * whether to dismiss the progress dialog.
     */
    private boolean mDidNavigateCallback;
    private boolean mDidNavigatePush;

    /**
     * Returns null only on an emulator with the local JS server option on. A null value also skips
     * the bundle signature check at the end of onCreate.
     */
    @Nullable
    protected String getBundleAssetName() {
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        return (AppUtils.isEmulator() && prefs.getUseLocalJSServer()) ? null : "index_android_bundle";
    }

    /**
     * Null only when developer support, emulator and the local-server option all hold, and in that
     * case getBundleAssetName is null too. On an emulator with the local-server option but without
     * developer support, this still returns the assets path, so the bundled script is used.
     */
    @Nullable
    protected String getJSBundleFile() {
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        return (getUseDeveloperSupport() && AppUtils.isEmulator() && prefs.getUseLocalJSServer()) ? null : "assets://index_android_bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /**
     * SSO takes precedence over FTUE. Each consumed extra is removed from the intent, so a later
     * call on the same intent (for example after a reload) does not repeat the welcome or FTUE.
     * The result reaches JS only when onCreate starts a new root view.
     */
    @Nullable
    public Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();

        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(LAUNCH_SSO)) {
            getIntent().removeExtra(LAUNCH_SSO);

            bundle.putBoolean("shouldWelcomeSSOUser", true);
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BEGIN_FTUE_MATCH, false)) {
            String ftueTournamentJSON = getIntent().getExtras().getString(FTUE_TOURNAMENT, "");

            bundle.putBoolean("shouldLaunchFTUE", true);
            bundle.putString("ftueTournament", ftueTournamentJSON);

            getIntent().removeExtra(BEGIN_FTUE_MATCH);
            getIntent().removeExtra(FTUE_TOURNAMENT);
        } else {
            // Null rather than an empty bundle tells startReactApplication there are no initial
            // properties.
            bundle = null;
        }

        return bundle;
    }

    public String getMainComponentName() {
        return "LanravoSDK";
    }

    /**
     * Decided by the package name alone; BuildConfig.DEBUG is only logged. The same value turns on
     * developer support in the builder, verbose SDK logging, the overlay-permission prompt, and
     * disables the bundle signature check.
     */
    protected boolean getUseDeveloperSupport() {
        String className = getClass().getSimpleName();
        ContraUtils.log(className, "d", String.format("BuildConfig.DEBUG %b", BuildConfig.DEBUG));

        return getPackageName().contains("lanravo.android.shellgame");
    }

    /**
     * Called by React when JS does not consume the back press. With nothing on the native back
     * stack the app exits after a 300 ms delay, after chat is disconnected; otherwise only the top
     * native fragment is popped.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            markMatchesAsSeen();
            LanravoModule.disconnectChat();
            GameUtils.exitLanravoWithDelay(this, 300);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Lazily builds the shared manager. Only the instance that builds it registers as event
     * listener, and onReactContextInitialized removes that registration after the first init.
     */
    public ReactInstanceManager getReactInstanceManager() {
        if (sReactInstanceManager == null) {
            sReactInstanceManager = createReactInstanceManager();
            sReactInstanceManager.addReactInstanceEventListener(this);
        }
        return sReactInstanceManager;
    }

    /**
     * Added after the PayPal and extra-dimensions packages, and before the billing package that is
     * added only for virtual-currency-only builds.
     */
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new LanravoMainReactPackage(),
                new LanravoReactPackage(),
                new DirectedScrollViewPackage(),
                new LinearGradientPackage(),
                new RandomBytesPackage());
    }

    /**
     * Returns the existing manager when there is one, so packages and bundle choice are fixed by
     * whichever instance first built it.
     */
    protected ReactInstanceManager createReactInstanceManager() {
        if (sReactInstanceManager != null) {
            return sReactInstanceManager;
        } else {
            LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
            // The local host is written to the default shared preferences under debug_http_host,
            // the key React Native's developer support reads for its packager address, before the
            // builder runs.
            if (prefGlobal.getUseLocalJSServer()) {
                // Set localServer host
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("debug_http_host", prefGlobal.getLocalJSServerIP()).apply();
            }

            // The PayPal and extra-dimensions packages are held weakly, and made again once collected.
            // onResume and onActivityResult reach them through these references; the locals keep
            // them until the builder holds them.
            PayPalPackage payPalPackage = sPayPalPackage == null ? null : sPayPalPackage.get();
            if (payPalPackage == null) {
                payPalPackage = new PayPalPackage(this, PAY_PAL_REQUEST_ID);
                sPayPalPackage = new WeakReference<PayPalPackage>(payPalPackage);
            }

            ExtraDimensionsPackage extraDimensionsPackage = sExtraDimensionsPackage == null ? null : sExtraDimensionsPackage.get();
            if (extraDimensionsPackage == null) {
                extraDimensionsPackage = new ExtraDimensionsPackage(this);
                sExtraDimensionsPackage = new WeakReference<ExtraDimensionsPackage>(extraDimensionsPackage);
            }

            ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                    .setApplication(getApplication())
                    .setJSMainModuleName(getJSMainModuleName())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .addPackage(payPalPackage)
                    .addPackage(extraDimensionsPackage)
                    .setInitialLifecycleState(mLifecycleState);

            for (ReactPackage reactPackage : getPackages()) {
                builder.addPackage(reactPackage);
            }

            // Reads the prefs field, so onCreate must assign prefs before it first calls
            // getReactInstanceManager.
            if (prefs.isVirtualCurrencyOnly()) {
                InAppBillingBridgePackage billingPackage = new InAppBillingBridgePackage();
                sBillingPackage = new WeakReference<InAppBillingBridgePackage>(billingPackage);
                builder.addPackage(billingPackage);
            }

            // An assets path from getJSBundleFile wins; otherwise the asset name is used, which is
            // also null in the local-server case.
            String jsBundleFile = getJSBundleFile();
            if (jsBundleFile != null) {
                builder.setJSBundleFile(jsBundleFile);
            } else {
                builder.setBundleAssetName(getBundleAssetName());
            }
            sReactInstanceManager = builder.build();
        }

        return sReactInstanceManager;
    }

    /**
     * Runs the Unity check before most setup, so a skipped instance still becomes sHomeActivity
     * and retargets the shared context wrapper. The order afterwards matters: API and prefs, then
     * the React manager, layout, drawer, root view attach, system UI and finally the background
     * signature check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the Unity check, so even an instance that returns early becomes the
        // static activity.
        sHomeActivity = HomeActivity.this;

        // First creation makes the wrapper; later creations only retarget it, which keeps an
        // existing root view valid.
        if (sActivityWrapper == null) {
            sActivityWrapper = new MutableContextWrapper(this);
        } else {
            sActivityWrapper.setBaseContext(this);
        }

        // Created before the early return so the handler exists even when later setup is skipped.
        mNotificationsHandler = new Handler();
        // Runs before the Unity check, so an integration error dialog can appear even when the
        // rest of setup is skipped.
        verifyIntegration();
        String className = getClass().getSimpleName();
        ContraUtils.log(className, "d", "onCreate");
        // Determine if unity was destroyed
        boolean isUnityDestroyed = isUnityDestroyed();
        // On this early return mLanravoApi, prefs, mManager and mPushedFragments stay unset.
        // onStart, onResume, onPause, onStop and onDestroy repeat the check and return early as
        // well.
        if (isUnityDestroyed) {
            ContraUtils.log(className, "d", "onCreate skip for Unity");
            return;
        }

        mLanravoApi = ApiClient.getInstance(HomeActivity.this).api();
        // Must precede getReactInstanceManager, which reads prefs when it builds the manager.
        prefs = LanravoPreferences.instance(this);
        getReactInstanceManager();

        if (getUseDeveloperSupport()) {
            Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
        }

        setContentView(R.layout.activity_home);

        // onDestroy nulls mManager, so each new instance that passes the Unity check gets a fresh
        // MatchManager here.
        if (mManager == null) {
            mManager = new MatchManager(this);
        }
        mPushedFragments = new HashSet<Fragment>();
        FragmentManager fm = getSupportFragmentManager();
        // The drawer fragment comes from the layout, so setContentView must run first; setUp is
        // called later once the drawer is known.
        mMenuDrawerFragment = (MenuDrawerFragment) fm.findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawer = byId(R.id.drawer_layout);
        drawer.addDrawerListener(this);

        // Any exception while reading the gradient is printed, and the drawer keeps the background
        // from the layout.
        try {
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getApplicationContext());
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradients);
            drawer.setBackground(gd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply is stored in preferences on success; failure is only logged.
        mLanravoApi.getReplaySettings(replaySettingsCallback());
        PushRegistrationService.register(getApplicationContext());

        /**
         * Make call to api for userCheckin
         */
        if (mPrefs.getUser() != null) {
            // Check-in runs only for a stored user, and both outcomes are only logged.
            ApiClient.getInstance(this)
                    .user()
                    .userCheckin(mPrefs.getUser().getId(),
                            new UserApi.DummyRequest(),
                            new LanravoCallback<Response>(this, false) {
                                @Override
                                public void success(Response response) {
                                    ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                                }

                                @Override
                                public void failure(LanravoError error) {
                                    ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                                }
                            });
        }
        /**
         * Set up the drawer.
         */
        mMenuDrawerFragment.setUp(R.id.navigation_drawer, drawer);

        // onResume clears this after its first handleLaunchIntent call.
        isActivityFirstCreated = true;

        /**
         * If the app is running in debug mode, check to see if there are overlay permissions granted.
         * This step is needed for the RedBox feature used with local development of management console.
         */
        if (getUseDeveloperSupport()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
                    Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(serviceIntent);
                    FLog.w("React", REDBOX_PERMISSION_MESSAGE);
                    Toast.makeText(this, REDBOX_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
                }

        if (sReactRootView != null) {
            // Detach the shared root view from its previous parent
            if (sReactRootView.getParent() != null) {
                ((ViewGroup)sReactRootView.getParent()).removeView(sReactRootView);
            }
            // Drop the root view after a login so it gets recreated
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(USER_DID_LOGIN, false)) {
                sReactRootView.unmountReactApplication();
                sReactRootView = null;
            }
        }

        // Checked again here because the block above keys the same extra; removing it afterwards
        // stops a recreation from resetting tutorials twice.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(USER_DID_LOGIN, false)) {
            LanravoModule.resetTutorialsForLogin(getApplicationContext());

            getIntent().removeExtra(USER_DID_LOGIN);
        }

        // The root view fills the react_container.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Started before the root view launches so exceptions caught during startup are polled
        // from the first second.
        setupReactStartupExceptionHandlers();

        // Checking for ftue here.
        Bundle launchOptions = getLaunchOptions();
        // This local prefs shadows the LanravoPreferences field for the rest of onCreate.
        SharedPreferences prefs = getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        boolean legacyViewedRequirement = prefs.getBoolean(SKZ_FTUE_TAB_TUTORIAL_VIEWED, false);
        boolean tutorialViewed = prefs.getBoolean(SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, false);
        boolean launchTutorial = (!legacyViewedRequirement && !tutorialViewed);
        // For example, with both tutorial flags false, launchTutorial is true and a new root view
        // replaces a surviving one; the old view was already detached above but is not unmounted
        // here.
        if (sReactRootView == null || launchTutorial) {
            sReactRootView = new ReactRootView(sActivityWrapper);

            sReactRootView.startReactApplication(getReactInstanceManager(), getMainComponentName(), launchOptions);
        }

        // Starts fully transparent and fades to opaque over 1000 ms, which hides the first render
        // of a new or reattached root view.
        sReactRootView.setAlpha(0);
        ViewGroup reactContainer = byId(R.id.react_container);
        reactContainer.addView(sReactRootView, layoutParams);

        ObjectAnimator animation = ObjectAnimator.ofFloat(sReactRootView, "alpha", 1.0f);
        animation.setDuration(1000);
        animation.start();

        setupPermanentNavMenu();
        setupBackground();
        final String bundleAssetName = getBundleAssetName();
        // The signature check runs only for non-developer builds that load a bundled asset, and on
        // its own HandlerThread to keep file hashing off the UI thread.
        if (!getUseDeveloperSupport() && bundleAssetName != null) {
            HandlerThread thread = new HandlerThread("");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Double> metrics = new HashMap<>();
                    // The result is tracked as 1 for a verified bundle and 0 for a failed one;
                    // only the failure path blocks the app.
                    if (!SecurityUtil.verifySignature(HomeActivity.this, bundleAssetName)) {
                        // The JS bundle failed signature verification; block Lanravo
                        metrics.put("result", 0D);
                        CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, metrics);
                        handleVerificationFailure();
                    } else {
                        metrics.put("result", 1D);
                        CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, metrics);
                    }
                }
            });
            // The thread ends once the check posted above has run.
            thread.quitSafely();
        }

        // Runs last so the orientation read inside reflects the configuration of the created
        // activity.
        setupSystemUiVisibility();
    }
    /**
     * Only models whose name contains SMSG_S8_DEVICE_NAME are handled; other models keep the
     * immersive-sticky flag from setupPermanentNavMenu. Orientation is captured once here, so the
     * listener keeps the value from creation.
     */
    private void setupSystemUiVisibility() {
        boolean isLandscape = false;
        if (Build.MODEL.contains(SMSG_S8_DEVICE_NAME)) {
            isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            setupSystemUiVisibilityListener(isLandscape);
            setupInitialUiVisibility(!isLandscape);
            setupNonObtrusiveSystemUI(isLandscape);
        }
    }
    /**
     * In portrait, visibility changes are forwarded to JS as a boolean while the current home
     * activity has focus. In landscape, a visibility value that is neither fully visible nor still
     * fullscreen restores mNonObtrusiveFlags; for example a value with only the hide-navigation
     * bit set has the fullscreen bit clear, so the flags are applied again.
     */
    private void setupSystemUiVisibilityListener(final boolean isLandscape) {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (!isLandscape && HomeActivity.getHomeActivity().hasWindowFocus()) {
                        HomeActivity.emitRCTDeviceEvent(SYS_UI_VISIBILITY_CHANGE, visibility == View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                    if (isLandscape && visibility != View.SYSTEM_UI_FLAG_VISIBLE &&
                        mNonObtrusiveFlags != -1) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            getWindow().getDecorView().setSystemUiVisibility(mNonObtrusiveFlags);
                        }
                    }
                }
            });
    }
    /**
     * Polls every 500 ms with no time limit until the home screen is mounted, then tells JS the
     * system UI is hidden and hides the navigation bar.
     */
    private void setupInitialUiVisibility(final boolean isPortrait) {
        if (isPortrait) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsHomeScreenMounted) {
                        HomeActivity.emitRCTDeviceEvent(SYS_UI_VISIBILITY_CHANGE, false);
                        getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            });
        }
    }
    /**
     * Delayed 500 ms; the flags are stored first so the visibility listener can re-apply them.
     */
    private void setupNonObtrusiveSystemUI(final boolean isLandscape) {
        new Handler().postDelayed(
          new Runnable() {
            @Override
            public void run() {
              if (isLandscape) {
                mNonObtrusiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(
                    mNonObtrusiveFlags);
              }
            }
          }, 500);
    }
    /**
     * setSystemUiVisibility replaces the whole flag set, so later calls in the S8 branches
     * override this value rather than adding to it.
     */
    private void setupPermanentNavMenu() {
        getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * The reload dialog appears only on an instance started by handleReload.
     */
    private void setupReactStartupExceptionHandlers() {
        // We also need a looper to handle the exceptions caught by the ui manager that aren't on the main JS thread
        setupReactStartupExceptionListener();

        if (getIntent().getBooleanExtra(SHOW_RELOAD_DIALOG, false)) {
            showReloadDialog();
        }
    }
    /**
     * Wraps the previous default handler. Once the home screen is mounted, or MAX_RELOAD_ATTEMPTS
     * reloads have happened, the exception goes to the previous handler and is rethrown wrapped;
     * before that, the activity reloads with an incremented count.
     */
    private void setupUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler defaultExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.d(HOME_ACTIVITY, "UncaughtExceptionHandler: Caught Exception");
                Log.e(HOME_ACTIVITY, "Reload SDK for exception: "
                    + (e == null? "null" : e.toString()));
                // The count comes from this instance's intent, so it grows only across restarts
                // started by handleReload.
                int reloadCount = getIntent().getIntExtra(RELOAD_COUNT, 0);
                if (mIsHomeScreenMounted ||
                    reloadCount >= MAX_RELOAD_ATTEMPTS) {
                    defaultExceptionHandler.uncaughtException(t, e);
                    throw new IllegalArgumentException(e);
                }
                handleReload(reloadCount);

                // Clear caught exception
                UIManagerModule.setCaughtException(null);
            }
        });
    }

    /**
     * The loop ends only when mIsHomeScreenMounted turns true; until then it checks
     * UIManagerModule once per second.
     */
    private void setupReactStartupExceptionListener() {
        // Setup loop that continuously checks if an exception was caught by UIManager
        // It should only be iterating while waiting for the app to start
        new Thread(new Runnable() {
            public void run() {
                // Prepares a looper on this worker thread; the loop below never calls Looper.loop,
                // so the thread only polls.
                Looper.prepare();
                while (!mIsHomeScreenMounted) {
                    try {
                        handleCaughtException();
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The caught exception is a static slot on UIManagerModule. It is cleared after each reload
     * request so the next poll does not restart again for the same exception; when the limit is
     * reached it is left set.
     */
    private void handleCaughtException() {
        int reloadCount = getIntent().getIntExtra(RELOAD_COUNT, 0);
        Exception e = UIManagerModule.getCaughtException();
        // For example, with reloadCount 3 a caught exception restarts the activity with count 4;
        // at 16 the exception is ignored here.
        if (e != null && reloadCount < MAX_RELOAD_ATTEMPTS) {
            Log.d(HOME_ACTIVITY, "UIManagerModuleListener: Caught Exception");
            Log.e(HOME_ACTIVITY, "Reload SDK for exception: " + e.toString());
            handleReload(reloadCount);

            // Clear caught exception
            UIManagerModule.setCaughtException(null);
        }
    }

    /**
     * Runs on the UI thread; the current instance is finished before the replacement starts, and
     * CLEAR_TOP drops any HomeActivity stacked above.
     */
    private void handleReload(final int reloadCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(new Intent(HomeActivity.this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(SHOW_RELOAD_DIALOG, true)
                    .putExtra(RELOAD_COUNT, reloadCount + 1));
            }
        });
    }
    /**
     * A single "Okay" button only dismisses; the message and title are fixed.
     */
    private void showReloadDialog() {
        new AlertDialog.Builder(this)
            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setTitle(ERROR)
            .setMessage(RELOAD_DIALOG_MESSAGE)
            .create().show();
    }
    /**
     * Posted to the UI thread because it is called from the verification HandlerThread. The cancel
     * button is hidden and both listener callbacks finish the activity, so the dialog always ends
     * this screen.
     */
    private void handleVerificationFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_block_unverified_code_title,
                        R.string.skz_block_unverified_code_message, R.string.skz_ok);
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        finish();
                    }
                });
                dialog.show(getSupportFragmentManager());
            }
        });
    }

    /**
     * Empty and without a super call, so the framework's default restore of view state does not
     * run.
     */
    @Override
    public void onRestoreInstanceState(Bundle parcel) {
    }

    /**
     * Requires an active React catalyst instance, so it does nothing in onCreate until React is
     * ready; onReactContextInitialized calls it again. hasSetupBackground limits it to one run per
     * instance.
     */
    private void setupBackground(){
        if (sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null && sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance()){
            if (hasSetupBackground) {
                return;
            }

            ImageView bgView = byId(R.id.background_container);
            hasSetupBackground = true;

            // The gradient is applied first as the background; a local drawable then replaces it,
            // and only when none is found is a remote image loaded as the ImageView's content over
            // the gradient.
            setupBackgroundByGradient(bgView);
            if (!setupBackgroundByImage(bgView)) {
                setupBackgroundByUrl(bgView);
            }
        }
    }
    /**
     * Returns true once the download has been started, not when it succeeds; every earlier exit
     * returns false. A missing CUSTOM_THEME_URL reaches new URL(null), which throws and is caught.
     */
    private boolean setupBackgroundByUrl(final ImageView view){
        boolean result = false;
        final String imgResourceName;
        final URL finalImgUrl;
        try {
            imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this);
            if (imgResourceName == null) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }

        LanravoModule lanravoModule = LanravoModule.getInstance();
        if (lanravoModule == null) {
            return result;
        }

        Map<String, Object> constants = lanravoModule.getConstants();

        if (constants == null) {
            return result;
        }

        String customThemeUrl = (String)constants.get("CUSTOM_THEME_URL");
        try {
            URL baseUrl = new URL(customThemeUrl);
            if (baseUrl == null) {
                return result;
            }

            URI uri = baseUrl.toURI();
            if (uri == null) {
                return result;
            }

            // For example, a theme URL with path /t/a and image name bg.png resolves to
            // /t/a/assets/theme_images/bg.png on the same scheme and host.
            String newPath = uri.getPath() + "/assets/theme_images/" + imgResourceName;
            URI completedURI = uri.resolve(newPath);
            if (completedURI == null) {
                return result;
            }

            finalImgUrl = completedURI.toURL();

            if (finalImgUrl == null) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // The download and decode run off the UI thread; any exception yields null, and
        // onPostExecute, on the UI thread, sets the image only for a non-null bitmap.
        AsyncTask<Void, Void, Bitmap> fetchImage = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap;
                try {
                    HttpURLConnection connection = (HttpURLConnection) finalImgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    view.setImageBitmap(result);
                }
            }
        };
        fetchImage.execute();
        result = true;

        return result;
    }

    /**
     * Returns true only if a drawable with that name exists in this package; getIdentifier returns
     * 0 when it does not.
     */
    private boolean setupBackgroundByImage(View view){
        boolean result = false;
        Resources resources = getResources();

        try {
            final String imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this);
            if (imgResourceName != null && !imgResourceName.equals("")) {
                System.out.println("LOGGING: " + imgResourceName);
                int id = resources.getIdentifier(imgResourceName, "drawable", getPackageName());
                 if (id != 0) {
                    view.setBackground(resources.getDrawable(id));
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any exception, for example from reading the gradient key, is printed and false returned,
     * leaving the previous background.
     */
    private boolean setupBackgroundByGradient(View view) {
        boolean result = false;
        try {
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", this);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    gradients);
            view.setBackgroundDrawable(gd);
            System.out.println("Succesfully setup layout by gradient");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Converts a JS frame in density-independent units to pixels. x and y become left and top
     * margins, and all four values are truncated by the int casts: at density 2, x 10.6 gives 21.2
     * pixels and a margin of 21.
     */
    private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap frame) {
        float y = PixelUtil.toPixelFromDIP(frame.getDouble("y"));
        float x = PixelUtil.toPixelFromDIP(frame.getDouble("x"));
        float width = PixelUtil.toPixelFromDIP(frame.getDouble("width"));
        float height = PixelUtil.toPixelFromDIP(frame.getDouble("height"));

        ViewGroup.MarginLayoutParams marginLayout =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
        marginLayout.setMargins((int) x, (int) y, 0, 0);
        return new FrameLayout.LayoutParams(marginLayout);
    }

    /**
     * The dialog is shown first, then the stored user is refreshed from the server.
     */
    public void showPromoCodeCongrats(ReadableMap promoCodeMap) {
        PromoCode promoCode = PromoCode.createFromReadableMap(promoCodeMap);
        PromoClaimedDialog dialog = PromoClaimedDialog.newInstance(promoCode);
        dialog.show(getSupportFragmentManager(),"claimed");

        UserUtils.updateUser(this);
    }

    /**
     * Navigation entry point used from JS. Branches that touch views post their work through
     * runOnUiThread. Any destination not listed here is built by reflection, but only for class
     * names starting with "com.lanravo." that have a public no-argument constructor. Failures there
     * are only logged.
     */
    public void gotoDestination(String destination, ReadableMap frame, ReadableMap params) {
        switch (destination) {
            // Store and Leagues clear pushed fragments first, so they open over a bare home
            // screen.
            case "Store":
                clearFragments();
                ReactHomeFragment.gotoStore(STORE_HOME_PAGE);
                break;
            case "Leagues":
                // The JS navigator is returned to root, the inner container is resized to the JS
                // frame on the UI thread, and the leaderboard is added there.
                emitRCTDeviceEvent("PopMainNavigatorToRoot");

                final FrameLayout.LayoutParams layoutParams = getContentViewLayoutParams(frame);

                clearFragments();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup contentView = byId(R.id.inner_fragment_content);
                        contentView.setLayoutParams(layoutParams);

                        gotoLeagues();
                    }
                });
                break;
            // Only clears pushed fragments, which leaves the React stream visible.
            case "Stream":
                clearFragments();
                break;
            case "ContactUs":
                navigateTo(ContactUsFragment.newSupportTicketInstance(
                    getSupportTicketMappingFromReadableMap(params)));
                break;
            case "EmailVerification":
                this.navigateTo(new VerifyEmailDialog());
                break;
            case "Friends":
                this.navigateTo(new FriendsFragment());
                break;
            case "Profile":
                // With no params the profile is opened with a null id. A user_id of string or
                // number type is turned into a string, and any other type breaks out without
                // navigating.
                Fragment profile;
                if (params == null) {
                    profile = ProfileFragment.newInstance(null);
                } else {
                    ReadableType type = params.getType("user_id");
                    if (type == ReadableType.String) {
                        profile = ProfileFragment.newInstance(String.valueOf(params.getString("user_id")));
                    } else if (type == ReadableType.Number) {
                        profile = ProfileFragment.newInstance(String.valueOf(params.getInt("user_id")));
                    } else {
                        break;
                    }
                }

                this.navigateTo(profile);
                break;
            case "SignIn":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SignInFragment.show(getSupportFragmentManager());
                    }
                });
                break;
            case "Ticketz":
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pushTicketzOTA();
                }
                break;
            // Both orientations open the drawer from the end side.
            case "SideMenu":
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.this);
                        int gravity;
                        if (prefs.isPortraitOrientation()) {
                            gravity = Gravity.END; // Forcing right side swipe in.
                        } else {
                            gravity = Gravity.END;
                        }

                        ((DrawerLayout)HomeActivity.this.findViewById(R.id.drawer_layout)).openDrawer(gravity);
                    }
                });
                break;
            default:
                try {
                    if (destination.startsWith("com.lanravo.")) {
                        Class<?> fragmentClass = Class.forName(destination);
                        Fragment fragment = (Fragment)fragmentClass.getConstructor().newInstance();
                        // setArguments copies only boolean, number and string values from params.
                        if (params != null) {
                            setArguments(fragment, params);
                        }
                        navigateTo(fragment);
                    }
                } catch (Exception e) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "exception thrown instatiating fragment");
                }
        }
    }
    /**
     * Returns null for null params, otherwise a map with just the keys present. initialFunction is
     * read as an int and stored as text, so 3 becomes "3"; the other keys must be strings.
     */
    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap params) {
        HashMap<String, String> hashMap = null;
        if (params != null) {
            hashMap = new HashMap<String, String>();
            if (params.hasKey("initialFunction")) {
                hashMap.put("initialFunction", String.valueOf(params.getInt("initialFunction")));
            }
            if (params.hasKey("initialText")) {
                hashMap.put("initialText", params.getString("initialText"));
            }
            if (params.hasKey("reportedPlayerId")) {
                hashMap.put("reportedPlayerId", params.getString("reportedPlayerId"));
            }
            if (params.hasKey("matchId")) {
                hashMap.put("matchId", params.getString("matchId"));
            }
            if (params.hasKey("reportedMessageId")) {
                hashMap.put("reportedMessageId", params.getString("reportedMessageId"));
            }
        }
        return hashMap;
    }

    /**
     * Looked up by the "LEAGUES" tag, which onResume also uses to reload it. The fragment is
     * added, not replaced, and without a back-stack entry, so back does not remove it;
     * clearFragments does.
     */
    public void gotoLeagues(){
        Fragment frag = getSupportFragmentManager().findFragmentByTag("LEAGUES");
        if (frag == null || !frag.isAdded()) {
            frag = LeaderboardFragment.newInstance();
            this.getSupportFragmentManager().beginTransaction().
                    add(R.id.inner_fragment_content, frag, "LEAGUES").commit();

            this.mPushedFragments.add(frag);
        }
    }

    /**
     * Replaces any existing arguments. Numbers become floats, so 5 arrives as 5.0f; keys of null,
     * map or array type are skipped.
     */
    void setArguments(Fragment fragment, ReadableMap arguments) {
        fragment.setArguments(new Bundle());
        ReadableMapKeySetIterator iterator = arguments.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = arguments.getType(key);
            switch (type) {
                case Boolean:
                    fragment.getArguments().putBoolean(key, arguments.getBoolean(key));
                    break;
                case Number:
                    fragment.getArguments().putFloat(key, (float)arguments.getDouble(key));
                    break;
                case String:
                    fragment.getArguments().putString(key, arguments.getString(key));
                    break;
            }
        }
    }

    public void gotoHome(){
        clearFragments();
    }

    /**
     * Removes rather than hides. commit can throw once state is saved; that is logged and false
     * returned, so the fragment stays in mPushedFragments.
     */
    private boolean hideFragment(Fragment fragment){
        boolean hidden = false;
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
                transaction.commit();

                hidden = true;
            }
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "w", "Clear fragment failed: " + e.getMessage());
        }

        return hidden;
    }

    public void clearFragments(){
        // Iterates over a copy because each posted runnable removes entries from the real set
        // later on the UI thread.
        Set<Fragment> localCopy = new HashSet<Fragment>(mPushedFragments);
        for (final Fragment f: localCopy){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean hidden = hideFragment(f);
                    if (hidden && mPushedFragments.contains(f)) {
                        mPushedFragments.remove(f);
                    }
                }
            });
        }
    }
    public void addPushedFragment(Fragment fragment) {
        mPushedFragments.add(fragment);
    }

    /**
     * Logs only and does not call super, so no fragment or view state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        ContraUtils.log(getClass().getSimpleName(), "d", "onSaveInstanceState");
    }

    /**
     * Replaces whatever is in contents_container and records the transaction on the back stack, so
     * back pops to the prior content; the fragment is also tracked for clearFragments.
     */
    @Override
    public void navigateTo(Fragment aFragment)
    {
        mPushedFragments.add(aFragment);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                .addToBackStack(null).setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left, R.anim.slide_out_right);
        trans.replace(R.id.contents_container, aFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContraUtils.log(getClass().getSimpleName(), "d", "OnStart");

        // Determine if unity was destroyed
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStart skip for Unity");
            return;
        }

        // Set only after the Unity check, so a skipped instance never marks the activity active.
        isActive = true;

        // The flag is set once per instance and not read elsewhere in this class.
        if(!isRegistered)
        {
            isRegistered = true;
        }

        // Also run in onPause, so the launcher badge follows the stored counts in both directions.
        updateAppBadgeCount();
    }

    @Override
    protected void onStop(){
        super.onStop();
        ContraUtils.log(getClass().getSimpleName(), "d", "OnStop");
        if (isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStop skip for dead Unity");
            return;
        }

        // The match-seen step runs before isActive is cleared.
        markMatchesAsSeen();

        isActive = false;
    }
    /**
     * super runs first, then the Unity check; instances that skipped onCreate keep their null
     * fields untouched.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy");

        if (isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy skip for dead Unity");
            return;
        }

        mLanravoApi = null;
        mManager = null;
        // A newer instance may already have replaced sHomeActivity in its own onCreate, so only a
        // matching reference is cleared.
        if (this == sHomeActivity) {
            sHomeActivity = null;
        }
    }

    /**
     * Walks up from the game activity class named in the manifest until it reaches
     * android.app.Activity or one of the Lanravo base activities. If the class is not a Lanravo
     * activity, a dialog is shown whose buttons finish this activity.
     */
    private void verifyIntegration() {
        // The loop checks the current class name, then steps to its superclass. For a game class
        // extending LanravoActivity, the first pass moves to LanravoActivity and the second
        // matches it. For one extending android.app.Activity directly, the second pass reaches
        // Activity and stops with isLanravoActivity false, which shows the dialog.
        boolean isGameActivity = false;
        boolean isLanravoActivity = false;
        Class activityClass = null;
        try {
            activityClass = Class.forName(GameUtils.getGameActivityClassName(HomeActivity.this));
            isGameActivity = true;

            if( activityClass != null ) {
                Class superClass = activityClass.getSuperclass();
                while (superClass != null) {
                    if (activityClass.getName().equals("android.app.Activity")) {
                        break;
                    } else if (activityClass.getName().equals("com.lanravo.LanravoActivity") || activityClass.getName().equals("com.lanravo.activity.UnityGameActivity")) {
                        isLanravoActivity = true;
                        break;
                    } else {
                        activityClass = superClass;
                        superClass = activityClass.getSuperclass();
                    }
                }
            }
        } catch (Throwable e) {
        }
        finally {
            if (!isGameActivity) {
                GeneralAlertDialog.newInstance("Integration Error:\nLanravo game activity cannot be found in application's manifest file", false, true);
            } else if (!isLanravoActivity) {
                final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(String.format("Integration Error:\nThe %s class must inherit from LanravoActivity instead of Activity", activityClass.getSimpleName()), false, true);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        finish();
                    }
                });
                dialog.show(getSupportFragmentManager());
            }
        }
    }

    /**
     * Returns true only for Unity games whose Unity activity is absent, finishing or destroyed;
     * non-Unity games always return false.
     */
    private boolean isUnityDestroyed() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        boolean isUnity = preferences.isUnity();

        // This is a Unity game
        if (isUnity) {
            Activity act = UnityUtils.getUnityActivity();
            String className = getClass().getSimpleName();
            ContraUtils.log(className, "d", String.format("Unity Activity %s", act));
            // If the unity activity was lost OR Unity activity is dead
            if (act == null || act.isFinishing() || act.isDestroyed()) {

                if (act != null) {
                    ContraUtils.log(className, "d", String.format("Activity %s", act.toString()));
                    ContraUtils.log(className, "d", String.format("act.isFinishing() %b", act.isFinishing()));
                    ContraUtils.log(className, "d", String.format("act.isDestroyed() %b", act.isDestroyed()));
                } else {
                    ContraUtils.log(className, "d", "Activity was null, reboot Unity");
                }
                ContraUtils.log(className, "d", "Unity activity broken, return true");
                return true;
            } else {
                // All is well!
                ContraUtils.log(className, "d", "Unity Activity was fetched, continue");
            }
        } else {
            // Not a unity game.
            ContraUtils.log(getClass().getSimpleName(), "d", "Not A Unity Game");
        }

        return false;
    }

    /**
     * After 300 ms the Unity activity is started and this one finished with a fade transition;
     * onResume returns right after scheduling this.
     */
    private void exitLanravoAndRebootUnity() {
        ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo, start Unity");

        final HomeActivity activity = this;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo runnable, start Unity");
                // Start Unity
                GameUtils.startUnityActivity(activity);
                // Finish self
                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        },300);
    }

    /**
     * Both requests run on every resume and store their results in the global preferences; the
     * tracker is created on the first successful settings reply, so onResume and onPause only
     * resume and pause sessions after that.
     */
    private void updateGameSettings(){
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                prefGlobal.updateSettings(settingCells);

                if (mCognitoTrackManager == null) {
                    mCognitoTrackManager = CognitoTrackManager.instance(HomeActivity.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
            }
        });

        // Getting Mopub Ad Units
        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this) {
            @Override
            public void success(MoPubAdUnits[] units) {
                prefGlobal.updateMopubAdUnits(units);
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
        });
    }

    /**
     * setIntent is not called, so getIntent keeps returning the original launch intent; only the
     * push extra of the new intent is handled here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("onNewIntent %s", intent.toString()));
        }

        handleLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the Unity check, so a pending match intent is handled even on an instance
        // that then restarts Unity.
        checkForPlowIntent(getIntent());
        String className = getClass().getSimpleName();
        ContraUtils.log(className, "d", "onResume");

        // Determine if unity was destroyed
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(className, "d", "onResume skip for Unity");
            exitLanravoAndRebootUnity();
            return;
        }

        // The React host is resumed with this activity as both host and back-button handler.
        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostResume(this, this);
        }

        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.resumeSession();
        }
        // The PayPal package was built with an earlier context, so it is pointed at this instance
        // on every resume.
        if (sPayPalPackage.get() != null) {
            sPayPalPackage.get().updateContext(this);
        }
        updateGameSettings();

        ContraUtils.log(getClass().getSimpleName(), "d", "RESUME HOME SCREEN");
        // Paired with the unregister in onPause so bus events reach the activity only while
        // resumed.
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);

        hasMatchResult = false;

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            ContraUtils.log(getClass().getSimpleName(), "d", getResources().getString(
                    R.string.skz_sign_in_google_services_available));
        } else {
            GooglePlayServicesUtil.getErrorDialog(result, this, GMS_REQUEST);
        }

        /* Push Fields & Background */
        mPushMessages = new LinkedList<PushMessage>();
        // Any queue from an earlier resume is discarded; createNotifications(0) then shows the
        // first saved message at once.
        PushMessage[] messages = LanravoPreferences.instance(this).getPushMessages();
        Collections.addAll(mPushMessages, messages);
        createNotifications(0);

        // onPushAvailable receives new pushes from this bus until onPause unregisters.
        PushRoutingService.PUSH_MESSAGE_BUS.register(this);

        // The launch intent is checked on each resume, but the push extra is removed once read, so
        // it navigates once.
        handleLaunchIntent(getIntent());
        isActivityFirstCreated = false;
        if (getIntent().getExtras() != null) {
            // isLaunchStore, "cash" and "z" all open the store tab, matched case-insensitively.
            // "ticketz" opens Ticketz instead, but only if LanravoModule exists.
            if (getIntent().getExtras().getBoolean("isLaunchStore", false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")){
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")){
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pushTicketzOTA();
                }
            }
        }

        // The leaderboard fragment, if present, is refreshed on each resume.
        Fragment leaderboardFrag = getSupportFragmentManager().findFragmentByTag("LEAGUES");
        if (leaderboardFrag != null ) {
            LeaderboardFragment frag = (LeaderboardFragment)leaderboardFrag;
            frag.reloadHomeLeaderboard();
        }

        handleSaveAccountFlow();
    }

    /**
     * The dialog cannot be cancelled, so the user must complete the save-account flow before
     * continuing.
     */
    public void handleSaveAccountFlow() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        if (preferences.shouldForceSaveAccount()) {
            CaptureEmailFragment saveAccount
                    = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
            saveAccount.setCancelable(false);
            saveAccount.show(getSupportFragmentManager(), "SaveAccount");

        }
    }

    /**
     * The event is sent only when React is ready and the intent carries no PLOW_TYPE, yet the
     * static flag is set in every case, so a skipped check is not retried.
     */
    public void checkForWelcomeBack() {
        if (!sHasCheckedWelcomeBack) {
            if (sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null && sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() &&
                    !getIntent().hasExtra(PLOW_TYPE)) {
                WritableMap userData = new WritableNativeMap();
                userData.putString("userId", LanravoPreferences.instance(this).getCurrentUserId());
                sReactInstanceManager.getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("DisplayWelcomeBack", userData);
            }
        }

        sHasCheckedWelcomeBack = true;
    }

    /**
     * Consumes the extra, so a second call returns null. For a deep link whose host is store, this
     * returns store.
     */
    public String getDeepLinkHost() {
        String deepLinkHost = null;

        if (getIntent().hasExtra(EXTRA_DEEP_LINK)) {
            Uri deepLink = Uri.parse(getIntent().getExtras().getString(EXTRA_DEEP_LINK));
            deepLinkHost = deepLink.getHost();

            getIntent().removeExtra(EXTRA_DEEP_LINK);
        }

        return deepLinkHost;
    }

    /**
     * The push extra is removed before waiting, so a later resume does not queue the same
     * navigation again.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null && intent.hasExtra(PushRoutingService.EXTRA_PUSH_MSG)) {
            PushMessage push = intent.getParcelableExtra(PushRoutingService.EXTRA_PUSH_MSG);
            intent.removeExtra(PushRoutingService.EXTRA_PUSH_MSG);

            awaitHomeScreenForNavigation(push);
        }
    }

    /**
     * Shows a progress dialog, then polls every second until home is mounted and chat is connected
     * before invoking callback with deepLinkHost. A 15 s timer (15 * 1000 ms) stops the polling;
     * it dismisses the progress dialog itself only if no navigation happened.
     */
    public void awaitHomeScreenForNavigation(final Callback callback, final String deepLinkHost) {
        ProgressModalDialog.show(getHomeFragmentManager());
        mDidNavigateCallback = false;
        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(HOME_ACTIVITY, "awaitHomeScreenForCallbackNavigation: attempting deepLink: "
                        + "HomeReady: " + mIsHomeScreenMounted + " | ChatReady: " + mIsChatClientConnected);
                if (mIsHomeScreenMounted && mIsChatClientConnected) {
                    callback.invoke(deepLinkHost);
                    mDidNavigateCallback = true;
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(runnable);

        // Removing both runnables ends polling whether or not navigation ran.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(runnable);
                handler.removeCallbacks(this);

                if (!mDidNavigateCallback) {
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                }
            }
        }, 15 * 1000);
    }

    /**
     * Same polling and 15-second timeout as the callback variant. Any navigation other than chat
     * needs only the home screen, so for example an invite push navigates as soon as home is
     * mounted; chat pushes also wait for the chat client.
     */
    private void awaitHomeScreenForNavigation(final PushMessage push) {
        ProgressModalDialog.show(getHomeFragmentManager());
        mDidNavigatePush = false;
        final Handler handler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d(HOME_ACTIVITY, "awaitHomeScreenForPushNavigation: attempting deepLink: "
                        + "HomeReady: " + mIsHomeScreenMounted + " | ChatReady: " + mIsChatClientConnected);
                // Only this branch dismisses the progress dialog; the chat branch leaves it for
                // the chat screen.
                if (mIsHomeScreenMounted && !"chat".equalsIgnoreCase(push.navigation)) {
                    navigatePushMessage(push);
                    mDidNavigatePush = true;
                    handler.removeCallbacks(this);
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                } else if (mIsHomeScreenMounted && mIsChatClientConnected) {
                    navigatePushMessage(push);
                    mDidNavigatePush = true;
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(runnable);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(runnable);
                handler.removeCallbacks(this);

                if (!mDidNavigatePush) {
                    ProgressModalDialog.dismiss(getHomeFragmentManager());
                }
            }
        }, 15 * 1000);
    }

    /**
     * Turning this true also ends the startup exception polling thread and the initial system UI
     * retry loop.
     */
    public void setHomeScreenMounted(boolean isMounted) {
        this.mIsHomeScreenMounted = isMounted;
    }

    public void setChatClientConnected(boolean isConnected) {
        this.mIsChatClientConnected = isConnected;
    }

    /**
     * A delay of 0 shows at once; a positive delay spaces notifications apart. With an empty queue
     * it only clears mIsDisplayingNotification, which ends the chain.
     */
    private void createNotifications(int delay) {
        if (mPushMessages.isEmpty()) {
            mIsDisplayingNotification = false;
        } else {
            // Must remove current items before posting new runnable.
            mIsDisplayingNotification = true;
            // Removing first keeps at most one display runnable pending on the handler.
            mNotificationsHandler.removeCallbacks(mDisplayNotificationRunnable);
            mNotificationsHandler.postDelayed(mDisplayNotificationRunnable, delay);
        }
    }

    public void setCurrentChatRoomName(String roomName) {
        mCurrentChatRoomName = roomName;
    }

    /**
     * Each run shows one queued push and schedules the next after
     * InAppNotification.DISPLAY_INTERVAL, so notifications appear one at a time until the queue is
     * empty.
     */
    private Runnable mDisplayNotificationRunnable = new Runnable() {
        @Override
        public void run() {

            if (!mPushMessages.isEmpty()) {
                displayNotification(mPushMessages.remove());
                createNotifications(InAppNotification.DISPLAY_INTERVAL);
            }
        }
    };

    private InAppNotification mShowingNotification;

    /**
     * Returns without showing when the push targets the chat room currently open; the chain still
     * continues with the next message.
     */
    private void displayNotification(PushMessage aPush) {
        if (mCurrentChatRoomName != null && mCurrentChatRoomName.equals(getRoomName(aPush))) {
            return;
        }

        // Only one in-app notification is on screen at a time; the previous one is dismissed
        // early.
        if (mShowingNotification != null) {
            mShowingNotification.dismissEarly();
        }
        InAppNotification notification = new InAppNotification();

        notification.setArguments(new Bundle());
        notification.getArguments().putParcelable(InAppNotification.ARG_PUSH_MSG, aPush);

        mShowingNotification = notification;

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Push: %s", aPush));
        InAppNotification.show(notification, getSupportFragmentManager(), R.id.frame_parent_layout);
    }

    /**
     * An early dismissal shows the next queued push immediately instead of waiting for the
     * interval.
     */
    @Override
    public void notifDismissedEarly() {
        createNotifications(0);
    }

    @Override
    public void navigatePushMessage(PushMessage pushMessage) {
        // Every push navigation first returns to home, with nothing pushed above it.
        popBackStackHome();

        // Nothing beyond the home reset happens for a null push, a null navigation or an empty
        // deep link.
        if (pushMessage == null || pushMessage.navigation == null || pushMessage.deepLinkUrl.equals("")) {
            return;
        }

        switch (pushMessage.navigation) {
            case "chat":
                WritableNativeMap map = new WritableNativeMap();
                map.putString(CHAT_ROOM_NAME, getRoomName(pushMessage));
                map.putBoolean(IS_NOTIFICATION, true);
                emitRCTDeviceEvent(SHOW_CHAT_MENU, map);
                break;
            case "invite":
                navigateTo(new FriendsFragment());
                break;
            case "tournament":
                navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                break;
            case "leaderboard":
                navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case "store":
                navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                break;
            case "trophies":
                navigateTo(new TrophyHomeFragment());
                break;
            case "promo":
                // The promo code comes from the "code" query parameter of the deep link and is
                // sent to JS to redeem.
                String promoCode = Uri.parse(pushMessage.deepLinkUrl).getQueryParameter("code");

                sReactInstanceManager.getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("redeemPromoCode", promoCode);
                break;
            default:
                // No action on default case
                break;
        }
    }

    /**
     * Splits on the last "?" segment, or uses the whole URL when there is none, and returns the
     * value of the first parameter starting with roomName. For "a?x=1&roomName=lobby" this returns
     * "lobby"; with no such parameter it returns null.
     */
    private String getRoomName(PushMessage pushMessage) {
        String[] split = pushMessage.deepLinkUrl.split("\\?");
        String[] params = split[split.length - 1].split("&");

        for(String param: params) {
            if (param.startsWith(ROOM_NAME)) {
                return param.split("=")[1];
            }
        }

        return null;
    }

    private void popBackStackHome() {
        try {
            // Pops every entry, so only home is left. An IllegalStateException thrown after state
            // was saved is logged and ignored.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error on checking state");
        }
    }

    /**
     * Every overload funnels into one emitter that does nothing until a React context exists.
     */
    public static void emitRCTDeviceEvent(String name) {
        emitWithRCTDeviceEventEmitter(name, null);
    }

    public static void emitRCTDeviceEvent(String name, boolean params) {
        emitWithRCTDeviceEventEmitter(name, params);
    }

    /**
     * The string is wrapped into a map under chatRoomName, so emitRCTDeviceEvent("X", "lobby")
     * sends {chatRoomName: "lobby"}.
     */
    public static void emitRCTDeviceEvent(String name, String params) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString(CHAT_ROOM_NAME, params);

        emitWithRCTDeviceEventEmitter(name, map);
    }

    public static void emitRCTDeviceEvent(String name, WritableMap params) {
        emitWithRCTDeviceEventEmitter(name, params);
    }

    private static void emitWithRCTDeviceEventEmitter(String name, Object args) {
        ReactContext reactContext = sReactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, args);
        }
    }

    /**
     * Starts the display chain only when this push is the sole item and nothing is showing;
     * otherwise the running chain reaches it. For example, with an empty queue and no display, the
     * push appears after DISPLAY_INTERVAL.
     */
    @Subscribe
    public void onPushAvailable(PushMessage aPush) {
        mPushMessages.add(aPush);

        if (mPushMessages.size() == 1 && !mIsDisplayingNotification) {
            createNotifications(InAppNotification.DISPLAY_INTERVAL);
        }
    }

    /**
     * Null until the first onCreate and after the current instance is destroyed.
     */
    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    /**
     * Undoes onResume in reverse: React host paused, tracking session paused, both buses
     * unregistered, then the badge count updated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ContraUtils.log(getClass().getSimpleName(), "d", "onPause");
        // Determine if unity was destroyed
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onPause skip for dead Unity");
            return;
        }

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostPause(this);
        }

        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.pauseSession();
        }
        SingletonBus.INSTANCE.unregister(this);
        SingletonBus.INSTANCE.setPaused(true);

        PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);
        updateAppBadgeCount();
    }

    /**
     * In developer builds the hardware menu key opens React's developer menu and consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled() && keyCode == KeyEvent.KEYCODE_MENU) {
            sReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Drawer screens are tagged with their menu id. Selecting the screen that is already visible
     * does nothing. Friends is offered only when the build is not virtual-currency-only. Before
     * the new screen is pushed, the stack is popped back through its first entry (inclusive),
     * so only one drawer screen is ever on the stack.
     */
    @Override
    public void onNavItemSelected(int navItemId, HashMap<String, Integer> badgeCounts) {
        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END);

        Fragment fragment = null;
        // Drawer screens are tagged with their menu item id, so this finds one that was already
        // opened.
        Fragment oldFrag = getSupportFragmentManager().findFragmentByTag(Integer.toString(navItemId));
        if (oldFrag != null)
        {
            fragment = oldFrag;
            if (oldFrag.isVisible())
            {
                return;
            }
        }
        else
        {

            // Exit disconnects chat and closes after a 300 ms delay instead of pushing a screen.
            if (navItemId == R.id.menu_exit)
            {
                LanravoModule.disconnectChat();
                GameUtils.exitLanravoWithDelay(this,300);
                return;
            }

            else if (navItemId == R.id.menu_profile)
            {
                fragment = new ProfileFragment();
            }
            else if (navItemId == R.id.menu_account) {
                fragment = new MyAccountFragment();
            }
            else if (navItemId == R.id.menu_help)
            {
                fragment = new HelpFragment();
            }
            else if (navItemId == R.id.menu_achievements)
            {
                fragment = AchievementsFragment.newInstance(badgeCounts);
            }
            else if (navItemId == R.id.menu_friends)
            {
                // In virtual-currency-only builds fragment stays null and selecting Friends does
                // nothing.
                if (!prefs.isVirtualCurrencyOnly()) {
                    fragment = new FriendsFragment();
                }
            }

        }
        if(fragment != null)
        {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(0);
                getSupportFragmentManager().popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.contents_container, fragment, Integer.toString(navItemId)).
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left, R.anim.slide_out_right);
            trans.addToBackStack(Integer.toString(navItemId));
            trans.commit();
        }
    }

    /**
     * Home is restored first; a null fragment just leaves the user on home.
     */
    private void navigateToHomeThenFragment(Fragment fragment) {
        navigateHome();
        if(fragment != null) {
            navigateTo(fragment);
        }
    }

    /**
     * Pops every native screen, then switches the React home to the tab.
     */
    public void navigateHomeToTab(ReactHomeFragment.Tab aTab){
        popBackStackHome();
        ReactHomeFragment.switchToTab(aTab, false);
    }

    public void navigateToStore(int storeTab) {
        navigateHomeToTab(ReactHomeFragment.Tab.STORE);
    }

    public void navigateHome() {
        navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    @Override
    public void setTitle(CharSequence aTitle){
        /* Empty Method to prevent default android action bar setting title. */
    }

    @Override
    public void setTitle(int titleId) {
        /* Empty Method to prevent default android action bar setting title. */
    }

    /**
     * Pushed fragments are cleared so the tutorial starts on the home screen.
     */
    public void showMainTutorial() {
        LanravoModule.startTabTutorial();

        // Go home once
        clearFragments();
    }

    /**
     * Back is offered in order to visible back-stack monitors, the native back stack, React, and
     * finally the default handler; only the first that applies acts.
     */
    @Override
    public void onBackPressed() {
        if(!checkBackMonitors()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // For example, with one entry left, home is announced as appearing before the pop
                // takes it to zero.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    homeActivityIsAppearing();
                }
                getSupportFragmentManager().popBackStack();
            } else if (sReactInstanceManager != null) {
                sReactInstanceManager.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Tells JS home is showing and refreshes drawer badge counts from the user profile; a failed
     * request leaves the badges as they were. A stored user is required.
     */
    public void homeActivityIsAppearing() {
        LanravoModule.sendHomeScreenDidAppear();
        User user = LanravoUserPreferences.instance(this).getUser();
        ApiClient.getInstance(this).user().getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mMenuDrawerFragment.updateBadgeCount(userProfile);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Returns home and shows progress, then after 300 ms opens the replay on the UI thread. Both
     * players must be present for the two-player replay; otherwise only the match is passed.
     */
    public void gotoReplay(final Match match, final ReadableMap playerOne, final ReadableMap playerTwo) {
        navigateHome();
        ProgressModalDialog.show(getSupportFragmentManager());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getSupportFragmentManager());
                        if (playerOne != null && playerTwo != null) {
                            ArrayList<Player> list = new ArrayList<>();
                            list.add(Player.createFromReadableMap(playerOne));
                            list.add(Player.createFromReadableMap(playerTwo));
                            navigateTo(WatchReplayFragment.newInstance(list, match));
                        } else {
                            navigateTo(WatchReplayFragment.newInstance(match));
                        }
                    }
                });
            }
        }, 300);
    }

    /**
     * Shares a screenshot through the FileProvider authority "<package>.com.lanravo.fileprovider"
     * with a read grant for the receiver. The file is marked for deletion when the VM exits, and
     * any error is silently ignored.
     */
    public void presentShareView(String shareSubject, String messageContent, String gameLink, boolean isShareReplay) {
        final File screenshot = takeScreenshot();
        if (screenshot != null) {
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                Uri screenshotUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".com.lanravo.fileprovider", screenshot);
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sharingIntent, "Share image using"));
                // The file is only marked for deletion at VM exit, so the receiving app can still
                // read it while sharing.
                screenshot.deleteOnExit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * MARK: - Match ended delegates
     */

    private void markMatchesAsSeen() {

    }

    /**
     * MODAL POP HANDLING
     */

    private boolean checkBackMonitors() {
        // Walks fragments from the last added to the first, so the topmost visible monitor is
        // asked first; the first one that returns true stops the walk.
        boolean handled = false;
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for(int i = frags.size()-1; i >= 0; i--) {
            Fragment frag = frags.get(i);
            if (frag != null && frag.isVisible() && frag instanceof BackStackMonitor) {
                BackStackMonitor monitor = (BackStackMonitor) frag;
                if (monitor.onBackPressed()) {
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * The progress dialog stays until the ad loads or fails; the delegate then invokes callback
     * with false on failure and true on dismissal.
     */
    public void showInterstitialForAdUnit(String adUnitId, Callback callback) {
        ProgressModalDialog.show(getSupportFragmentManager());
        MopubEventsDelegate delegate = new MopubEventsDelegate(this);
        delegate.callback = callback;
        AdProviderMoPub.displayAdForUnit(sHomeActivity, adUnitId, delegate);
    }

    /**
     * Holds the activity that asked for the ad so a replacement home instance can close it after
     * the ad is dismissed.
     */
    class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {
        public HomeActivity requestingActivity;
        public Callback callback;

        public MopubEventsDelegate(HomeActivity requestingActivity) {
            this.requestingActivity = requestingActivity;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.readyToDisplayAds = true;
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            // The ad is shown through the provider's shared interstitial only when it reports
            // ready.
            if (moPubInterstitial.isReady()) {
                AdProviderMoPub.mInterstitial.show();
            }
        }

        /**
         * The requesting activity is released, progress dismissed, the callback told false and the
         * provider torn down.
         */
        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            requestingActivity = null;
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Mopub failed to load %s",moPubErrorCode.toString()));
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if (callback != null) {
                callback.invoke(false);
            }
            AdProviderMoPub.onDestroy();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.readyToDisplayAds = false;
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
            return;
        }

        /**
         * The callback gets true at once; the 500 ms delayed check then finishes the requesting
         * activity only if a newer instance has become sHomeActivity.
         */
        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.onDestroy();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sHomeActivity != requestingActivity) {
                        if (requestingActivity != null) {
                            requestingActivity.finish();
                        }
                    }
                    requestingActivity = null;
                }
            }, 500);

            if (callback != null) {
                callback.invoke(true);
            }
        }
    }

    /**
     * Runs once, since the listener is removed below. It also retries the match intent and
     * background setup, both of which need a live React context.
     */
    @Override
    public void onReactContextInitialized(ReactContext aReactContext) {
        sReactContextInitialized = true;
        Intent intent = getIntent();
        checkForWelcomeBack();
        checkForPlowIntent(intent);

        sReactInstanceManager.removeReactInstanceEventListener(this);

        setupBackground();
    }

    /**
     * The four drawer callbacks are empty; drawer state is not tracked here.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset){

    }

    @Override
    public void onDrawerOpened(View drawerView){

    }

    @Override
    public void onDrawerClosed(View drawerView){

    }

    @Override
    public void onDrawerStateChanged(int newState){

    }

    /**
     * Gson is built with serializeNulls, so null values in the map stay as explicit nulls in the
     * JSON sent to JS.
     */
    @Subscribe
    public static void matchSubmitted(HashMap match) {
        if (match != null) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            String json = gson.toJson(match);
            sReactInstanceManager.getCurrentReactContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DisplayMatchResults", json);
        }
    }

    /**
     * The PLOW_TYPE extra is removed only once it was acted on. Without a user or a
     * MatchManager it stays and is retried on the next resume or React init. The SCORE extra must
     * be a decimal string, because BigDecimal throws on null or non-numeric text.
     */
    private void checkForPlowIntent(Intent intent) {
        // Called from onResume and from React init. Example mapping: PLOW_TYPE 322 opens the
        // custom replay, 321 aborts, and 123 or any other value, including the default 0 when the
        // extra is absent, submits the score.
        if (intent.hasExtra(PLOW_TYPE)) {
            Match match = intent.getParcelableExtra(PLOW_MATCH);
            if (match != null) {
                User user = LanravoUserPreferences.instance(this).getUser();
                if (user != null && mManager != null) {

                    if (intent.getIntExtra(PLOW_TYPE, 0) == SHOW_CUSTOM_REPLAY) {
                        navigateTo(WatchReplayFragment.newInstance(intent.<Player>getParcelableArrayListExtra(PLOW_PLAYERS), match));
                    } else if (intent.getIntExtra(PLOW_TYPE, 0) != CANCEL_MATCH) {
                        // The score extra is a decimal string, for example "1250.5".
                        BigDecimal score = new BigDecimal(intent.getStringExtra(SCORE));
                        if (mManager != null) {
                            mManager.submit(user, match, score);
                        }
                    } else if (mManager != null) {
                        mManager.abort(user, match);
                    }

                    intent.removeExtra(PLOW_TYPE);
                }
            }
        }
    }

    /**
     * The confirmation dialog is shown over whatever screen is open.
     */
    @Override
    public void resetPasswordRequestSent() {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Captures the window's drawing cache as a JPEG at quality 90 into cache/lanravo_images.
     * Returns null on any failure.
     */
    private File takeScreenshot() {
        // Returns null on any failure, including file creation; otherwise a JPEG of the whole
        // window.
        File file;
        try {
            View view = getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            // The drawing cache is copied before caching is turned off, since the cache bitmap is
            // no longer valid afterwards.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            try {
                File lanravoDir = new File(getApplicationContext().getCacheDir(), "lanravo_images");
                if (!lanravoDir.exists()) {
                    lanravoDir.mkdirs();
                }
                // createTempFile gives each screenshot a unique name inside the cache subfolder,
                // which is created on first use.
                file = File.createTempFile("Lanravo", ".jpg", lanravoDir);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * Used by the await methods so the progress dialog goes to this activity's support fragment
     * manager.
     */
    public FragmentManager getHomeFragmentManager() {
        return this.getSupportFragmentManager();
    }

    /**
     * Toggles header views on back-stack changes; the constructor applies the state at once, and a
     * tap on the back view runs onBackPressed.
     */
    private class StackListener implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
        FragmentManager mManager;
        View mBack;
        View mLogo;
        View mTitle;

        public StackListener(FragmentManager aManager, View aBackButton, View aLogo, View aTitle)
        {
            mManager = aManager;
            mBack = aBackButton;
            mLogo = aLogo;
            mTitle = aTitle;
            mBack.setOnClickListener(this);
            onBackStackChanged();
        }

        @Override
        public void onClick(View aView) {
            HomeActivity.this.onBackPressed();
        }

        @Override
        public void onBackStackChanged() {
            // With zero or one entry the logo shows, with two or more the title shows; the back
            // view is set to GONE in both cases.
            if (mManager.getBackStackEntryCount() <= 1)
            {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
            }
            else
            {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Opens the drawer from the end side, as the SideMenu destination does.
     */
    private static class MenuListener implements View.OnClickListener {
        public static final int GRAV = Gravity.END;
        DrawerLayout mDrawer;
        public MenuListener(DrawerLayout aDrawer) {
            mDrawer = aDrawer;
        }

        @Override
        public void onClick(View aView) {
            if (mDrawer != null) {
                mDrawer.openDrawer(GRAV);
            }
        }
    }

    /**
     * Stores the replay settings in the global preferences on success; failure is only logged.
     */
    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        return new retrofit.Callback<ReplaySettings>() {
            @Override
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Got reply settings");
                ContraUtils.log(getClass().getSimpleName(), "d", replaySettings.toString());
                prefGlobal.updateReplaySettings(replaySettings);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "d", "No response for replay settings");
            }
        };
    }

    /**
     * Blocks the caller on a zero-permit semaphore that only onActivityResult releases, while the
     * request is posted to the UI thread, so this must be called off the UI thread. It is skipped
     * when replay result data is already stored.
     */
    public void checkScreenRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mScreenRecordPermissionsAcquired
                && LanravoContext.getReplayResultData() == null) {
            mScreenRecordingSemaphore = new Semaphore(0);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        intent = mediaProjectionManager.createScreenCaptureIntent();
                    }
                    startActivityForResult(intent, SCREEN_RECORDING_PERMISSION_CODE);
                }
            });
            mScreenRecordingSemaphore.acquireUninterruptibly();
        }
    }

    /**
     * Routes each result by request code; codes not listed go to the default handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAY_PAL_REQUEST_ID) {
            sPayPalPackage.get().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32459){
            sBillingPackage.get().onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                LanravoContext.setReplayPermissions(resultCode, data);
            }
            // Released whatever the result, so the waiting caller resumes even when permission is
            // refused; only RESULT_OK stores the grant.
            mScreenRecordingSemaphore.release();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when the synced settings contain a tutorial image URL key.
     */
    public boolean isTutorialExists() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        return preferences.getSettings().containsKey("tutorial_image_url");
    }

    /**
     * Posted to the UI thread so it can be called from the React bridge.
     */
    public void updateUnreadMessagesCountElements() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mMenuDrawerFragment.updateChatBadgeCount();

            }
        });
    }

    private void updateAppBadgeCount() {
        int supportMessageCount = 0;
        if (mPrefs.getUser() != null) {
            supportMessageCount = mPrefs.getUser().getUnreadSupportMessageCount();
        }
        int trophyCount = mPrefs.getUnclaimedTrophies();
        // The badge is the sum of the two counts; for example 2 unread support messages and 3
        // unclaimed trophies give 5.
        int badgeCount = supportMessageCount + trophyCount;
        ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), badgeCount);
    }
    /**
     * Reads all device contacts synchronously on the calling thread and returns them through the
     * callback as a React array.
     */
    public void fetchDeviceContacts(Callback callback, final ReactApplicationContext ctx) {

        // Stored before the guard, so a call that arrives during a running fetch makes the running
        // fetch report to the newer callback.
        mContactsCallback = callback;

        if (!mIsFetchingContacts) {
            mIsFetchingContacts = true;
            ContentResolver resolver = ctx.getContentResolver();
            Cursor allContacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            ArrayList<Contact> contacts = new ArrayList<Contact>();

            while (allContacts != null && allContacts.getCount() > 0 && allContacts.moveToNext()) {

                ArrayList<String> phoneNumbers = new ArrayList<String>();
                ArrayList<String> emails = new ArrayList<String>();


                String contactId = allContacts.getString(allContacts.getColumnIndex(ContactsContract.Contacts._ID));

                String fullName = allContacts.getString(allContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // A display name "Ana Maria Lopez" gives first name "Ana" and last name "Lopez",
                // with middle parts dropped; a one-word name leaves the last name empty, and a
                // null name gives an empty first name.
                String[] nameParts = fullName != null ? fullName.split(" ") : new String[] {""};
                String firstName= nameParts[0];
                String lastName = "";
                if (nameParts.length > 1) {
                    lastName = nameParts[nameParts.length - 1];
                }

                // Add all phone numbers for contact.
                Cursor numbersCursor = resolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null
                );

                while (numbersCursor != null && numbersCursor.getCount() > 0 && numbersCursor.moveToNext()) {
                    String phoneNumber = numbersCursor.getString(numbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

                    // We modify the name fields so they are not filtered out in JS world
                    if (firstName.equals(phoneNumber)) {
                        firstName = "";
                    }

                    if (fullName != null && fullName.equals(phoneNumber)) {
                        fullName = "";
                    }

                    if (lastName.equals(phoneNumber)) {
                        lastName = "";
                    }

                    phoneNumbers.add(phoneNumber);
                }

                if (numbersCursor != null) {
                    numbersCursor.close();
                }

                // Add all emails associated with contact.
                Cursor emailsCursor = resolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null
                );

                while (emailsCursor != null && emailsCursor.getCount() > 0 && emailsCursor.moveToNext()) {
                    String email = emailsCursor.getString(emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));

                    if (firstName.equals(email)) {
                        firstName = "";
                    }
                    if (fullName != null && fullName.equals(email)) {
                        fullName = "";
                    }
                    if (lastName.equals(email)) {
                        lastName = "";
                    }
                    emails.add(email);
                }

                if (emailsCursor != null) {
                    emailsCursor.close();
                }
                Contact contact = Contact.createContact(fullName, firstName, lastName, phoneNumbers.toArray(new String[phoneNumbers.size()]), emails.toArray(new String[emails.size()]), contactId);
                contacts.add(contact);
            }

            if (allContacts != null) {
                allContacts.close();
            }

            // The callback is invoked with null first and the contacts array second.
            WritableArray contactsReactMap = Contact.asWritableArray(contacts);
            mIsFetchingContacts = false;
            if (mContactsCallback != null) {
                mContactsCallback.invoke(null, contactsReactMap);
            }
        }
    }
}
