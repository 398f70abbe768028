/*
 * Connects the React Native JavaScript side to the native home activity, stored preferences, ads,
 * tracking and Cognito sync. JavaScript calls the @ReactMethod methods, and most of them pass the
 * call to the HomeActivity singleton or read stored preferences, then answer through a Callback
 * argument. Calls also go the other way: static helpers find the live module through sInstance and
 * emit named events on the device event emitter. getConstants gives JavaScript a map of URLs,
 * locale, app details and tracking event names. Several calls share state: the static deep-link
 * flag that the interstitial methods read, the preloaded ad delegate, and the static Cognito
 * dataset, which syncCognitoValues must open before the get, set and sync methods use it.
 */
package com.lanravo.react;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.vizir.rn.paypal.PayPal;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsModule;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LanravoModule extends ReactContextBaseJavaModule {

    public static final String LANRAVO_MODULE = "LANRAVO_MODULE";
    public static final String LOCALE = "Locale";
    public static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    public static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    public static final String APP_KEY = "App";
    /**
     * IDENTITY_LINK, DEPOSIT and VIRTUAL_PURCHASE are the keys of the tracking map built in
     * getConstants. Their values are the *_EVENT names below, and trackEvent compares incoming
     * identifiers against those same names.
     */
    public static final String IDENTITY_LINK = "IdentityUserId";
    public static final String DEPOSIT = "Deposit";
    public static final String VIRTUAL_PURCHASE = "VirtualPurchase";
    public static final String ORIENTATION = "Orientation";
    /**
     * Private, but it still reaches JavaScript as a key of the constants map, holding the stored
     * game URL.
     */
    private static final String SERVER_URL = "SERVER_URL";
    /**
     * Shared by every instance. handleStoredDeepLink sets it to true for the deep links it
     * handles. displayPreloadedInterstitialIfLoaded resets it to false and later reports its
     * value, so JavaScript can tell whether a deep link was handled while the ad was showing.
     */
    public static boolean userDidDeepLink = false;
    public static final String APP_NAME = "Name";
    public static final String GAME_ID = "GameId";
    public static final String ICON_PATH = "IconPath";
    public static final String KOCHAVA = "Kochava";
    /**
     * Compared with the stored orientation to choose the arc direction of the coin animation.
     */
    private static final String LANDSCAPE = "landscape";
    public static final String IDENTITY_LINK_EVENT = "lanravo_userId";
    public static final String DEPOSIT_EVENT = "deposit";
    public static final String VIRTUAL_PURCHASE_EVENT = "virtual_purchase";

    private AccountAuthController authController;
    /**
     * The module that static helpers use to reach the React context. It is null before the first
     * constructor runs and after teardown clears it.
     */
    private static LanravoModule sInstance;

    /**
     * Created by beginLoadingInterstitialForAdUnit and read by
     * displayPreloadedInterstitialIfLoaded. It stays null until an ad unit has been loaded.
     */
    private MopubPreloadInterstitialDelegate mMopubDelegate;
    /**
     * Static, so one dataset is shared across module instances. It stays null until
     * syncCognitoValues opens it, and the get, set and sync methods dereference it without
     * checking.
     */
    private static Dataset mDataset;
    public static final String SHOW_CHAT = "showChat";
    public static final String SHOW_INVITE_FRIEND = "showInviteFriend";

    /**
     * The newest constructed module replaces any earlier one as the static instance, so the static
     * emitters always target the latest React context.
     */
    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        authController = AccountAuthController.getInstance(reactContext);
        sInstance = this;
    }

    public static LanravoModule getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "LanravoModule";
    }

    @ReactMethod
    public void getUserId(Callback failureCallback, Callback successCallback) {

            LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());

            String userId = prefs.getCurrentUserId();

            successCallback.invoke(userId);

    }

    @Override
    public Map<String, Object> getConstants() {
        ReactApplicationContext reactContext = getReactApplicationContext();
        LanravoPreferences prefs = LanravoPreferences.instance(reactContext);
        final Map<String, Object> constants = new HashMap<>();

        constants.put(SERVER_URL, prefs.getLanravoGameUrl());
        // Stores the language code, for example "en". getLocale instead returns the display name,
        // such as "English".
        constants.put(LOCALE, Locale.getDefault().getLanguage());

        String otaBasePackageURL = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        constants.put(OTA_BASE_PACKAGE_URL, otaBasePackageURL);

        constants.put(CUSTOM_THEME_URL, getCustomThemeURL(reactContext));

        Map<String, Object> appInfo = new HashMap<>();
        Resources appResources = reactContext.getResources();
        appInfo.put(APP_NAME, getAppLabel(reactContext));
        // An icon value of 0 means the application declares no icon. In that case ICON_PATH is
        // simply left out of the app map.
        int appIconIdentifier = reactContext.getApplicationInfo().icon;
        String[] pieces;
        if   (appIconIdentifier != 0 ) {
            String iconPath = appResources.getResourceName(appIconIdentifier);
            // getResourceName returns "package:type/name". With "com.example:mipmap/ic_launcher",
            // splitting on ":" and taking the last piece stores "mipmap/ic_launcher".
            pieces = iconPath.split(":");
            appInfo.put(ICON_PATH, pieces[pieces.length-1]);
        }
        appInfo.put(GAME_ID, prefs.getGameId());
        appInfo.put(ORIENTATION, prefs.getOrientation());

        constants.put(APP_KEY, appInfo);

        // Gives JavaScript the event names that trackEvent expects back, so both sides use the
        // same strings.
        Map<String, String> kochava = new HashMap<>();
        kochava.put(IDENTITY_LINK, IDENTITY_LINK_EVENT);
        kochava.put(DEPOSIT, DEPOSIT_EVENT);
        kochava.put(VIRTUAL_PURCHASE, VIRTUAL_PURCHASE_EVENT);

        constants.put(KOCHAVA, kochava);


        return constants;
    }

    public static String getCustomThemeURL(Context context)
    {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String otaBasePackageURL = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        if(customThemeURL == null || customThemeURL.length() == 0)
            customThemeURL = otaBasePackageURL;

        boolean emulated = AppUtils.isEmulator();
        // Checked after the fallback, so on an emulator the stored settings never take effect.
        if(emulated)
            customThemeURL = "http://10.0.2.2:8081";

        return customThemeURL;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The instance is cleared only if it is still this module. Otherwise, tearing down an
        // older context would wipe the registration of a newer module.
        super.onCatalystInstanceDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    public static String getAppLabel(Context context) {
        // Looks up the application's own package. If the lookup throws NameNotFoundException, the
        // label falls back to "Unknown" instead of propagating.
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    /**
     * Requires a live module. Unlike the helpers below, this one and disconnectChat call
     * getInstance() without a null check and send an empty string as the payload.
     */
    public static void pushTicketzOTA() {
        getInstance()
                .getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DisplayTicketz", "");
    }

    public static void disconnectChat() {
        getInstance()
                .getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DisconnectChat", "");
    }

    public static void switchToTab(String tabName) {
        // Emits only while the module exists and the React instance is active, so tab switches sent
        // before startup or after teardown are dropped.
        if (getInstance() != null && getInstance().getReactApplicationContext() != null && getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("switchToTab", tabName);
        }
    }

    public static void updateUser() {
        // The helpers from here to sendShowPlayerDetails follow the same pattern. They emit only
        // when a module and its context exist, and otherwise drop the event silently.
        LanravoModule module = getInstance();
        if (module != null && module.getReactApplicationContext() != null) {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(HomeActivity.UPDATE_USER_SUMMARY, null);
        }
    }

    public static void startTabTutorial() {
        LanravoModule module = getInstance();
        if (module != null && module.getReactApplicationContext() != null) {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("startTabTutorial", null);
        }
    }

    public static void sendUserLogOutEvent() {
        LanravoModule module = getInstance();
        if (module != null && module.getReactApplicationContext() != null) {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("UserHasChanged", null);
        }
    }

    public static void sendHomeScreenDidAppear() {
        LanravoModule module = getInstance();
        if (module != null && module.getReactApplicationContext() != null) {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(HomeActivity.HOME_SCREEN_DID_APPEAR, null);
        }
    }

    /**
     * params becomes the event payload unchanged. A WritableMap handed to the bridge should not be
     * reused after emitting.
     */
    public static void sendShowPlayerDetails(WritableMap params) {
        LanravoModule module = getInstance();
        if (module != null && module.getReactApplicationContext() != null) {
            module.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("ShowPlayerDetails", params);
        }
    }

    public static void resetTutorialsForLogin(Context context) {
        // The tutorials are marked as already viewed so they do not
        // show after login. commit() writes synchronously, so the flags are saved before this
        // method returns.
        SharedPreferences rnPreferences = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = rnPreferences.edit();

        editor.putBoolean(HomeActivity.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED, true);
        editor.putBoolean(HomeActivity.SKZ_FTUE_TAB_TUTORIAL_VIEWED, true);
        editor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);

        editor.commit();
    }

    @ReactMethod
    public void setEnabledKeyboardManager(final boolean toggle) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toggle) {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    HomeActivity.getHomeActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
    }

    @ReactMethod
    public void doesFileExistAtPath(String path, Callback callback) {
        Resources resourceManager = getReactApplicationContext().getResources();
        String rawPath = path.replace(".png", "").replace("@2x", "").replace("_SKZ", "");
        int resourceId = resourceManager.getIdentifier(rawPath, "drawable", getReactApplicationContext().getPackageName());
        boolean fileExist = (resourceId != 0);
        callback.invoke(fileExist, rawPath);
    }

    @ReactMethod
    public void showFragment(String fragmentName) {
        try {
            Class.forName("com.lanravo.react." + fragmentName + "Fragment");
        } catch (ClassNotFoundException e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "ClassNotFoundException");
        }
    }

    @ReactMethod
    public void showFAQWithPageTitle(String pageTitle) {
        FAQFragment fragment = new FAQFragment();
        fragment.setInitialPageTitle(pageTitle);
        HomeActivity.getHomeActivity().navigateTo(fragment);
    }

    @ReactMethod
    public void gotoDestination(String screenName, ReadableMap screenFrame, ReadableMap screenPayload) {
        HomeActivity.getHomeActivity().gotoDestination(screenName, screenFrame, screenPayload);
    }

    @ReactMethod
    public void gotoHome() {
        HomeActivity.getHomeActivity().gotoHome();
    }

    @ReactMethod
    public void gotoLeague() {
        HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
    }

    @ReactMethod
    public void gotoReplay(ReadableMap match, ReadableMap playerOne, ReadableMap playerTwo) {
        Match currentMatch = Match.createFromReadableMap(match);
        HomeActivity.getHomeActivity().gotoReplay(currentMatch, playerOne, playerTwo);
    }

    @ReactMethod
    public void presentShareView(String subject, String text, String gameLink, boolean isShareReplay) {
        HomeActivity.getHomeActivity().presentShareView(subject, text, gameLink, isShareReplay);
    }

    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap promoCodeMap) {
        HomeActivity.getHomeActivity().showPromoCodeCongrats(promoCodeMap);
    }

    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray matchesArray, ReadableMap amountMap) {
        ArrayList<Match> matches = new ArrayList<>();
        for (int i = 0; i < matchesArray.size(); i++) {
            matches.add(Match.createFromReadableMap(matchesArray.getMap(i)));
        }
        MatchSummaryEvent event = new MatchSummaryEvent();
        event.totalCash = amountMap.getDouble("cashPrize");
        event.totalZ = amountMap.getInt("zPrize");
        event.totalTicketz = amountMap.getInt("ticketzPrize");
        event.matches = matches;
        SingletonBus.INSTANCE.post(event);
    }

    @ReactMethod
    public void getLocale(Callback successCallback) {
        String language = Locale.getDefault().getDisplayLanguage();
        successCallback.invoke(language);
    }

    @ReactMethod
    public void resetKeyboardInput(final int reactTagToReset) {
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                InputMethodManager imm = (InputMethodManager) HomeActivity.getHomeActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                View viewToReset = nativeViewHierarchyManager.resolveView(reactTagToReset);
                imm.restartInput(viewToReset);
            }
        });
    }

    @ReactMethod
    public void getISOCountries(Callback successCallback) {

        String[] countriesIsoCode = Locale.getISOCountries();
        WritableMap countryMap = Arguments.createMap();
        WritableArray countriesName = Arguments.createArray();

        for (int i = 0; i < countriesIsoCode.length; i++) {
            Locale locale = new Locale("", countriesIsoCode[i]);
            String countryName = locale.getDisplayCountry();
            countriesName.pushString(countryName);
        }

        countryMap.putArray("countries", countriesName);
        successCallback.invoke(countryMap);
    }

    @ReactMethod
    public void updateUserBalance(double cashBalance, int zBalance, double ticketzBalance) {
        LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();
        User currentUser = prefs.getUser();
        currentUser.setCashBalance(cashBalance);
        currentUser.setZBalance(zBalance);
        prefs.updateUser(currentUser);
    }

    @ReactMethod
    public void isLocationPermissionGranted(Callback successCallback) {
        LocationUtils locationUtils = new LocationUtils(getReactApplicationContext());

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Location: %B", locationUtils.isLocationManagerEnabled()));

        successCallback.invoke(locationUtils.isLocationManagerEnabled());
    }

    @ReactMethod
    public void handleStoredDeepLink(Callback callback) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        String deepLinkName = homeActivity.getDeepLinkHost();
        Log.d(LanravoModule.LANRAVO_MODULE, "handleStoredDeepLink: " + deepLinkName);

        if (HomeActivity.DEEP_LINK_STORE.equalsIgnoreCase(deepLinkName)) {
            userDidDeepLink = true;
            homeActivity.navigateToStore(HomeActivity.STORE_CASH_PAGE);
        }
        else if (SHOW_CHAT.equalsIgnoreCase(deepLinkName) || SHOW_INVITE_FRIEND.equalsIgnoreCase(deepLinkName)) {
            userDidDeepLink = true;
            HomeActivity.getHomeActivity().awaitHomeScreenForNavigation(callback, deepLinkName);
            return;
        }
        callback.invoke(deepLinkName);
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adUnit, Callback callback) {

        HomeActivity.getHomeActivity().showInterstitialForAdUnit(adUnit, callback);

    }

    @ReactMethod
    public void trackEvent(String identifier, String value) {
        if(identifier.equals(DEPOSIT_EVENT)) {
            TrackManager.sendDepositAmountEvent(value);
        } else if(identifier.equals(VIRTUAL_PURCHASE_EVENT)){
            TrackManager.sendVirtualPurchaseEvent(value);
        } else {
            TrackManager.sendIdentityLinkEvent(value);

        }
    }

    @ReactMethod
    public void updateNativeUser() {
        final Activity activity = HomeActivity.getHomeActivity();
        ApiClient.getInstance(activity).user().getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(activity).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        Device device = Device.getDevice(getReactApplicationContext());
        callback.invoke(device.getMap());
    }
    @ReactMethod
    public void getDeviceContacts(final Callback callback) {

        new Thread(new Runnable() { // Need to run in a new thread to call prepare.
            @Override
            public void run() {
        Looper.prepare();
        HomeActivity.getHomeActivity().fetchDeviceContacts(callback, getReactApplicationContext());
            }}).start();


    }

    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(String adUnit) {
        AdProviderMoPub.onDestroy();
        mMopubDelegate = new MopubPreloadInterstitialDelegate(HomeActivity.getHomeActivity());
        AdProviderMoPub.displayAdForUnit(HomeActivity.getHomeActivity(), adUnit,mMopubDelegate);

    }

    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(Callback callback) {
        userDidDeepLink = false;
        if(AdProviderMoPub.mInterstitial != null){
            if(mMopubDelegate != null){
                mMopubDelegate.displayInterstitialIfLoaded(new Callback() {

                    @Override
                    public void invoke(Object... args) {
                        callback.invoke(userDidDeepLink);
                    }
                });
            } else {
                callback.invoke(false);
            }
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void showCoinShower(ReadableMap params) {

        final HomeActivity activity = HomeActivity.getHomeActivity();

        ReactStyleManagerModule.fetchImageForKey("practiceCurrencyFullIconLargeURI", activity, new ReactStyleManagerModule.ImageCompletionHandler() {
            @Override
            public void handleCompletion(Bitmap result) {
                if (result != null) {
                    executeCoinShowAnimation(params, result, activity);
                }
            }
        });
    }

    public static void executeCoinShowAnimation(ReadableMap params, final Bitmap coinImage, final HomeActivity activity){

        try {
            WindowManager wm = activity.getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            Random random = new Random();
            double coinAlpha = 1.0;
            ReadableMap endSize = params.getMap("endSize");
            // Sizes and points from JavaScript are in dp and are multiplied by display density.
            // For example, a width of 20 at density 3 gives 60 px.
            final double endSizeWidth = endSize.getDouble("width") * dm.density;
            FrameLayout animationParentView = HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout);

            ReadableMap startPointMap = params.getMap("startPoint");

            Point startPoint = new Point(
                    (int) (startPointMap.getDouble("x") * dm.density),
                    (int) (startPointMap.getDouble("y") * dm.density));

            ReadableMap endPointMap = params.getMap("endPoint");

            float statusBarHeight = (float) activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(ExtraDimensionsModule.class).getConstants().get("STATUS_BAR_HEIGHT");

            // The end point is shifted up and left by one end-size width so the coin lands on the
            // target. It is also shifted up by the status bar height, because JavaScript measures
            // y from the top of the screen.
            Point endPoint = new Point(
                    (int) (endPointMap.getDouble("x") * dm.density - endSizeWidth),
                    (int) (endPointMap.getDouble("y") *dm.density - statusBarHeight - endSizeWidth));

            int coinsCount = 0;
            // A numeric coinCount is capped at 10. A missing or zero count is replaced by a random
            // count below, while a negative count produces no coins at all.
            if(params.hasKey("coinCount") && params.getType("coinCount").equals(ReadableType.Number)) {
                coinsCount = params.getInt("coinCount");
                coinsCount = Math.min(coinsCount, 10);
            }

            if(coinsCount == 0) coinsCount = random.nextInt(6) + 5; // 5 will be the minimum amount of coins

            for(int i = 0; i < coinsCount; i++) {
                final ImageView coinView = new ImageView(activity);
                coinView.setImageBitmap(coinImage);
                coinView.setAlpha((float) coinAlpha);

                // Offsets range from -10 to 19 px on each axis, so coins start scattered around
                // the start point.
                Point coinStartPoint = new Point(startPoint.x + (random.nextInt(30) - 10), startPoint.y + (random.nextInt(30) - 10));
                Point controlPoint;

                // The control point sets the arc's bulge. Landscape curves left and up by 80..159
                // px and 120..199 px. Portrait curves right by 20..79 px and up by 180..239 px.
                if(LanravoPreferences.instance(activity).getOrientation().equals(LANDSCAPE)){
                    controlPoint = new Point(coinStartPoint.x - (random.nextInt(80) + 80) ,
                            coinStartPoint.y - (random.nextInt(80) + 120));
                } else {
                    controlPoint = new Point(coinStartPoint.x + (random.nextInt(60) + 20),
                            coinStartPoint.y - (random.nextInt(60) + 180)); // The "right" "up" idea.. left and "down" will have the less amount of coins.
                }

                animationParentView.addView(coinView);
                coinView.setVisibility(View.VISIBLE);
                // Each coin starts 0..39 px wider than its final size, and scaleAnimation2 later
                // shrinks it to the end size.
                int startingCoinSize = (int) ((endSizeWidth) + random.nextInt(40));
                FrameLayout.LayoutParams coinLayoutParams =
                        new FrameLayout.LayoutParams(startingCoinSize, startingCoinSize, Gravity.CENTER);
                coinView.setLayoutParams(coinLayoutParams);
                coinView.setX(coinStartPoint.x);
                coinView.setY(coinStartPoint.y);
                coinView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final Path animationPath = new Path();
                animationPath.moveTo(coinStartPoint.x, coinStartPoint.y); // used for implementing a location animation along a path
                animationPath.quadTo(controlPoint.x, controlPoint.y, endPoint.x , endPoint.y);
                // Pins the path's final point exactly onto the end point.
                animationPath.setLastPoint(endPoint.x,endPoint.y);

                double durationVariable;

                // With the count capped at 10, this gives 0.4 below five coins and 0.6 otherwise.
                if (coinsCount < 5) {
                    durationVariable = 0.4f;
                }
                else if(coinsCount < 100){
                    durationVariable = 0.6f;
                }
                else if(coinsCount < 500){
                    durationVariable = 1f;
                }
                else if(coinsCount < 1000){
                    durationVariable = 1.2f;
                }
                else {
                    durationVariable = 1.5f;
                }
                // Duration in seconds: a 0.9 base, plus 0..0.45 random, plus a stagger that grows
                // with i. For example, with 5 coins, i = 4 and random 0: 0.9 + 0 + 0.6/5*4 = 1.38
                // s.
                float duration = 0.9f + ((float) random.nextInt(10))/20f + (float) ((durationVariable/(double) coinsCount) * i);
                // Creating path animation:
                final ValueAnimator pathValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                pathValueAnimator.setDuration((long) ((duration - 0.2)*1000f));

                pathValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    float[] point = new float[2];
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float animationFraction = (Float) animation.getAnimatedValue();
                        // The path is measured on each frame, and the animated fraction of its
                        // total length gives the coin's x and y. Because the set applies an
                        // accelerate-decelerate interpolator, the coin moves slowly at both ends.
                        PathMeasure pathMeasure = new PathMeasure(animationPath, false);
                        pathMeasure.getPosTan(animationFraction * pathMeasure.getLength(), point, null);
                        coinView.setX(point[0]);
                        coinView.setY(point[1]);
                    }
                });

                ValueAnimator alphaAnimation = ValueAnimator.ofFloat(1f, 0f);
                // The fade begins 0.4 s before the end and lasts 400 ms, so the coin reaches zero
                // opacity as the path finishes.
                alphaAnimation.setStartDelay((long) ((duration-0.4f)*1000f));
                alphaAnimation.setDuration(400);
                alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float animationValue = (Float) animation.getAnimatedValue();
                        coinView.setAlpha(animationValue);
                    }
                });

                // Over the first 200 ms the coin pops in from 10% to full size.
                ValueAnimator scaleAnimation1 = ValueAnimator.ofFloat(0.1f, 1.0f);
                scaleAnimation1.setDuration(200);
                scaleAnimation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float animationValue = (Float) animation.getAnimatedValue();
                        coinView.setScaleX(animationValue);
                        coinView.setScaleY(animationValue);
                    }
                });

                // The ratio shrinks the coin to the end width; for example 60/80 gives 0.75. It
                // starts 0.6 s before the end and finishes 0.2 s before it.
                float scaleValue = (float) (endSizeWidth/startingCoinSize);
                ValueAnimator scaleAnimation2 = ValueAnimator.ofFloat(1.0f, scaleValue);
                scaleAnimation2.setStartDelay((long) ((duration-0.6)*1000f));
                scaleAnimation2.setDuration(400);
                scaleAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float animationValue = (Float) animation.getAnimatedValue();
                        coinView.setScaleX(animationValue);
                        coinView.setScaleY(animationValue);
                    }
                });

                AnimatorSet coinAnimationSetCompositionAnimator = new AnimatorSet();
                coinAnimationSetCompositionAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the view on finish stops finished coins from piling up in the
                        // parent layout.
                        coinView.setVisibility(View.GONE);
                        animationParentView.removeView(coinView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                coinAnimationSetCompositionAnimator.setDuration((long) (1000f * duration));
                coinAnimationSetCompositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                coinAnimationSetCompositionAnimator.play(pathValueAnimator);

                // Now start the animation
                coinAnimationSetCompositionAnimator.start();

                // Alpha animation start:
                alphaAnimation.start();


                // Scale animation start:
                scaleAnimation1.start();
                scaleAnimation2.start();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void destroyModules() {
        // Teardown runs only while the catalyst instance is active. Each module is looked up and
        // destroyed only if it is present.
        ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            ExtraDimensionsModule module = reactContext.getNativeModule(ExtraDimensionsModule.class);
            if (module != null) {
                module.destroy();
            }
            PayPal payPal = reactContext.getNativeModule(PayPal.class);
            if (payPal != null) {
                payPal.destroy();
            }
        }
    }

    @ReactMethod
    public void launchSignIn() {
        Fragment signIn = new SignInFragment();
        HomeActivity.getHomeActivity().navigateTo(signIn);
    }

    @ReactMethod
    public void updateUserPassword(String userName, String newPassword) {
        authController.updateAccountPassword(userName, newPassword);
    }

    @ReactMethod
    public static void setHomeScreenMounted(final boolean isHomeMounted) {
        HomeActivity.getHomeActivity().setHomeScreenMounted(isHomeMounted);
    }

    @ReactMethod
    public static void setChatClientConnected(final boolean chatClientConnected) {
        // Skipped when no home activity exists. Most other activity-forwarding methods here
        // dereference it directly.
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().setChatClientConnected(chatClientConnected);
        }
    }

    @ReactMethod
    public static void dismissProgressModalDialog() {
        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
    }

    @ReactMethod
    public static void setupNotifications() {

    }

    @ReactMethod
    public void scheduleUnfinishedGameNotification(int timeInSeconds) {
        LocalNotificationService localNotificationService =
                new LocalNotificationService(getReactApplicationContext());

        localNotificationService.scheduleUnfinishedGameNotification(timeInSeconds);
    }

    @ReactMethod
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivity.getHomeActivity().setCurrentChatRoomName(roomName);
    }

    @ReactMethod
    public void onSpotlightMaskTouch(final int spotlightRef, ReadableMap location , boolean didMaskTapCompleteStep, final Callback callback) {
        SpotlightMaskedViewManager.onSpotlightMaskTouch(spotlightRef, location, didMaskTapCompleteStep, callback);
    }

   @ReactMethod
    public void updateUnreadMessagesCountElements() {

       HomeActivity homeActivity = HomeActivity.getHomeActivity();
       if (homeActivity != null) {
           homeActivity.updateUnreadMessagesCountElements();
       }

   }

    public void syncCognito() {

        mDataset.synchronize(new Dataset.SyncCallback() {

            @Override
            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(DataStorageException dse) {

                ContraUtils.log("Cognito", "d", "Cognito failed to Sync");

            }

        });

    }

    @ReactMethod
    public void syncCognitoValues(){

        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());

        // Regions.fromName throws for a name it does not recognise, so the stored region must be a
        // valid region name.
        Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
        LanravoIdentityProvider customProvider =
                new LanravoIdentityProvider(HomeActivity.getHomeActivity(),
                null, prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);

        CognitoCachingCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(HomeActivity.getHomeActivity(),customProvider, region);

        // Initialize the Cognito Sync client
        CognitoSyncManager syncClient = new CognitoSyncManager(
                HomeActivity.getHomeActivity().getApplicationContext(), region, credentialsProvider);

        // Open the dataset and synchronize with the server
        mDataset = syncClient.openOrCreateDataset("user.preferences");
        syncCognito();

    }

    @ReactMethod
    public void getCognitoValueForKey(String key, Callback callback){

        String value = mDataset.get(key);
        callback.invoke(value);

    }

    @ReactMethod
    public void setCognitoKeyToValue(String key, String value){

        mDataset.put(key,value);
        syncCognito();

    }

    @ReactMethod
    public void setSideMenuPanEnabled(final boolean enabled) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null) {
            final DrawerLayout drawerLayout = homeActivity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
            }
        }
    }
}
