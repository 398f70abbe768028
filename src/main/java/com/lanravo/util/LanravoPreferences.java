/*
 * Keeps the SDK's persisted state in one private SharedPreferences file and resolves its
 * environment from the app manifest's meta-data. A lazily created singleton holds the application
 * context and that file; instance(Context) must run once before instance() or getIntClientProperty
 * return anything but null. Server URL, game id and orientation come from meta-data, built-in
 * defaults or static Unity values, and stored overrides are honored only when the package name
 * starts with the test-app prefix. Structured values such as replay settings, push messages, the
 * settings map, ad units and the OAuth grant are stored as Gson JSON strings. clearPrefs and
 * clearPrefsExceptGrantInfo wipe the file, then write back a few sticky values.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi.Grant;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanravoPreferences 
{
	static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
	static final String LAST_KNOWN_CODE_VERSION = "last_known_code_version";
	private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";
	static final String RATE_APP_REMINDER = "rate_app_reminder";
	private static final String CURRENT_REPLAY_SETTING = "current_replay_settings";
	private static final String DID_VIEW_SSO = "lanravo_did_view_sso";
	private static final String LANRAVO_PRODUCTION_NAME = "Production";
	private static final String LANRAVO_SANDBOX_NAME = "Sandbox";
	private static final String LANRAVO_STAGING_NAME = "Staging";
	private static final String LANRAVO_QA_NAME = "Development";
	private static final String LANRAVO_CUSTOM_NAME = "Custom";
	private static final String VIRTUAL_CURRENCY_ONLY = "virtual_currency_only";
	private static final String IS_TUTORIAL_VIEWED = "is_tutorial_viewed";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_Z ="play_again_current_number_z";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_CASH ="play_again_current_number_cash";
	private static final String SETTINGS = "settings";

	public static final String METADATA_PRODUCTION = "lanravo_production";
	private static final String METADATA_SERVER_URL = "lanravo_server_url";
	private static final String METADATA_IS_UNITY = "lanravo_is_unity";
	private static final String METADATA_DISABLE_CHECKS = "lanravo_disable_checks";
	private static final String METADATA_GAME_ACTIVITY = "lanravo_game_activity";
	private static final String METADATA_EXIT_ACTIVITY = "lanravo_exit_activity";
	private static final String METADATA_ALLOW_EXIT = "lanravo_allow_exit";
	private static final String METADATA_GCM_SENDER_ID = "lanravo_gcm_sender_id";
	private static final String METADATA_OTA_VERSION = "com.lanravo.ota.android.version";
	private static final String METADATA_GAME_ID = "lanravo_game_id";

	/**
	 * Shared by every instance and set only through setUnityGameId; the empty default means no
	 * Unity game id was supplied, which getGameId and getManifestGameId test by length.
	 */
	private static String sUnityGameId = "";
    /**
     * Set by setUnityGameEnvironment; when true, a Unity build whose manifest lacks
     * lanravo_production resolves to the production URL, and when false, to the sandbox URL.
     */
    private static Boolean sUnityGameEnvironment = false;

	static final String OTA_VERSION = "ota_version";
	public static final String SETTINGS_FILE_NAME = "lanravo";
	static final String LOCAL_JS_SERVER_IP = "local_js_server_ip";
	static final String USE_LOCAL_JS_SERVER = "use_local_js_server";
	static final String SERVER_URL = "server_url";
	static final String GAME_ID = "game_id";
	static final String ORIENTATION = "orientation";
	static final String MOPUB_UNITS = "moPubAdInfo";
	static final String MOPUB_UNITS_KEYWORDS = "MOPUB_UNITS_KEYWORDS";
	static final String REQUIRE_SAVE_ACCOUNT = "needsDepositInfoSKZ";
	
	public static final String LANRAVO_PRODUCTION_URL = "https://ts.lanravo.com";
	public static final String LANRAVO_SANDBOX_URL = "https://sandbox.lanravo.com";
	public static final String LANRAVO_STAGING_URL = "https://staging.lanravo.com";
	public static final String LANRAVO_QA_URL = "https://qa.lanravo.com";
	
	public static final String LANRAVO_GAMES_URL = "http://games.lanravo.com/game/";
	
	private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";
	private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
	private static LanravoPreferences sInstance;
	Context context;

    /**
     * getOrientation reports landscape only when this equals Configuration.ORIENTATION_LANDSCAPE
     * and portrait for any other value; it is compared as an unboxed int, so it must not be set to
     * null.
     */
    private static Integer sPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	private static final Object TRANSACTION_LOCK = new Object();

	private SharedPreferences prefs;

	static final String LOGGING_STATUS = "com.lanravo.util.logging";

	/**
	 * Only packages whose name starts with this prefix may override server URL, game id and
	 * orientation with values stored in the preferences file.
	 */
	static final String TEST_APP_PACKAGE_PREFIX = "com.lanravo.android.shellgame.";
	static final String PUSH_TOKEN_IDS = "registered_push_token_ids";
	static final String PUSH_MESSAGES = "push_messages";
	static final String FRIEND_INVITATION = "friend_invitation";
	static final String CURRENT_USER_ID = "current_user_id";
	static final String DEVICE_UUID = "device_uuid";
	static final String OAUTH_GRANT = "oauth_grant";
	static final String GRANT_TIMESTAMP = "grant_timestamp";
	static final String PUSH_TOKEN_IS_SAVED = "push_token_is_saved";
	/**
	 * Keeps the application context rather than the caller's context, so the singleton does not
	 * hold a reference to a short-lived Activity.
	 */
	private LanravoPreferences(Context aContext)
	{
		context = aContext.getApplicationContext();
		prefs = aContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Unless a provider was previously registered, the provider will not be
	 * created. If no provider was previously created, use
	 * {@link LanravoPreferences#instance(Context)}.
	 * 
	 * @return the existing prefs
	 */
	public synchronized static LanravoPreferences instance()
	{
		return sInstance;
	}
	
	/**
	 * Creates the instance and registers the push life-cycle monitor only on the first call; later
	 * calls ignore aContext and return the existing object.
	 */
	public synchronized static LanravoPreferences instance(Context aContext)
	{
		if (sInstance == null) 
		{
			sInstance = new LanravoPreferences(aContext);
			PushRoutingService.registerLifeCycleMonitor(aContext);
		}
		return sInstance;
	}

	public void updateReplaySettings(ReplaySettings replaySettings) {
		String replaySettingsString = Lanravo.GSON.toJson(replaySettings);
		prefs.edit().putString(CURRENT_REPLAY_SETTING, replaySettingsString).apply();
		ContraUtils.log(this.getClass().getSimpleName(), "d", "Replay settings updated");
	}

	/**
	 * Returns null until updateReplaySettings has stored a value.
	 */
	public ReplaySettings getReplaySettings() {
		String replaySettingsString = prefs.getString(CURRENT_REPLAY_SETTING, null);

		if (replaySettingsString != null) {
			return Lanravo.GSON.fromJson(replaySettingsString, ReplaySettings.class);
		}

		return null;
	}
	
	/**
	 * Returns the current DeviceUtils id in both branches; the stored value is rewritten whenever
	 * it is missing or differs, so it only mirrors the latest id.
	 */
	public String getDeviceUUID()
	{
		DeviceUtils deviceUtils = new DeviceUtils(context);
		String deviceUUID = "";
		String validDeviceId = deviceUtils.getDeviceId();
		if (prefs.contains(DEVICE_UUID) && validDeviceId.equals(
				prefs.getString(DEVICE_UUID, "")
		)) {
			deviceUUID = prefs.getString(DEVICE_UUID, "");
		} else {
			prefs.edit().putString(DEVICE_UUID, validDeviceId).apply();
			deviceUUID = validDeviceId;
		}

		return deviceUUID;
	}

	public void setSeenTicketz(boolean aSeen)
	{
		prefs.edit()
			.putBoolean("hasShownTicketzTutorialSKZ", aSeen)
			.apply();
	}
	
	public String getCurrentUserId()
	{
		return prefs.getString(CURRENT_USER_ID, null);
	}
	
	public void setCurrentUserId(String currentUserId)
	{
		prefs.edit().putString(CURRENT_USER_ID, currentUserId).apply();
	}
	
	public void setRateAppReminder(boolean aReminder)
	{
		prefs.edit().putBoolean(RATE_APP_REMINDER, aReminder).apply();
	}
	
	public boolean hasRateAppReminder()
	{
		return prefs.getBoolean(RATE_APP_REMINDER, true);
	}
	
	public void setServerUrl(String serverUrl)
	{
		prefs.edit().putString(SERVER_URL, serverUrl).apply();
	}
	
	public String getServerUrl()
	{
		// A non-empty lanravo_server_url meta-data value always wins over the computed defaults
		// below.
		String url = getMetadata(METADATA_SERVER_URL);
		if (url == null || url.length() == 0)
		{
			// Only the key's presence counts here, not its value, so the Unity branch is taken
			// only when lanravo_production is absent from the manifest. For example, a Unity build
			// with lanravo_production="false" skips the Unity branch and, since that value parses
			// as false, falls through to sandbox.
			boolean isProduction = getMetadata(METADATA_PRODUCTION) != null;

            if (isUnity() && !isProduction) {
                if (sUnityGameEnvironment) {
                    url = LANRAVO_PRODUCTION_URL;
                } else {
                    url = LANRAVO_SANDBOX_URL;
                }
            } else if (Boolean.parseBoolean(getMetadata(METADATA_PRODUCTION))) {
				url = LANRAVO_PRODUCTION_URL;
			} else {
				url = LANRAVO_SANDBOX_URL;
			}
		}
		// Test packages may replace the resolved URL with a stored one, for example one saved
		// through setServerUrl, and keep the resolved URL when nothing is stored.
		if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX))
		{
			url = prefs.getString(SERVER_URL, url);
		}
		return url;
	}

	public String getProductionValue()
	{
        // Unity builds get "true" or "false" from the static flag; other builds get the raw
        // meta-data string, or null when the key is absent.
        return isUnity() ? String.valueOf(sUnityGameEnvironment) : getMetadata(METADATA_PRODUCTION);
	}

	public String getLanravoPaymentUrl()
	{
		String currentServerUrl = getServerUrl();
		String paymentUrl = currentServerUrl;
		if (!LANRAVO_SANDBOX_URL.equalsIgnoreCase(currentServerUrl)) 
		{
			URI uri = null;
			try 
			{
				uri = new URI(currentServerUrl);
				String scheme = uri.getScheme();
				String paymentSubdomain = "payment.";
				String host = uri.getHost();
				paymentUrl = scheme + "://"+ paymentSubdomain + host;
				
			}
			catch (URISyntaxException e) 
			{
				// When parsing fails, the unmodified server URL is returned.
				ContraUtils.log(this.getClass().getSimpleName(), "e", e, 
						"Could not parse "+ currentServerUrl);
			}
		}
		return paymentUrl;
	}

	public String getLanravoGameUrl()
	{
		String currentServerUrl = getServerUrl();
		String gameUrl = currentServerUrl;

		if (currentServerUrl.equals(LANRAVO_PRODUCTION_URL))
		{
			try 
			{
				URI uri = new URI(currentServerUrl);
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String gameSubdomain = getGameId();
				gameUrl = scheme + "://" + gameSubdomain + "." + host;
			}
			catch (URISyntaxException e)
			{
				ContraUtils.log(this.getClass().getSimpleName(), "e", e,
						"Could not parse " + currentServerUrl);
			}
		}
		else if (currentServerUrl.equals(LANRAVO_STAGING_URL)
				|| currentServerUrl.equals(LANRAVO_QA_URL))
		{
			try
			{
				URI uri = new URI(currentServerUrl);
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String gameSubdomain = getGameId();
				gameUrl = scheme + "://" + gameSubdomain + "."
						+ "ts." + host;
			}
			catch (URISyntaxException e)
			{
				ContraUtils.log(this.getClass().getSimpleName(), "e", e,
						"Could not parse " + currentServerUrl);
			}
		}

		return gameUrl;
	}
	
	public String getEnvironmentName()
	{
		try 
		{
			String serverUrl = new URL(getServerUrl()).getHost().toLowerCase();
			URL productionUrl = new URL(LANRAVO_PRODUCTION_URL);
			URL sandboxUrl = new URL(LANRAVO_SANDBOX_URL);
			URL stagingUrl = new URL(LANRAVO_STAGING_URL);
			URL qaUrl = new URL(LANRAVO_QA_URL);
			String productionHost = productionUrl.getHost().toLowerCase();
			String sandboxHost = sandboxUrl.getHost().toLowerCase();
			String stagingHost = stagingUrl.getHost().toLowerCase();
			String qaHost = qaUrl.getHost().toLowerCase();
			
			// Checks are substring tests on the host in a fixed order and the first hit wins, so a
			// host such as eu.ts.lanravo.com is reported as Production; unmatched or malformed
			// URLs fall through to Custom.
			if (serverUrl.contains(productionHost))
			{
				return LANRAVO_PRODUCTION_NAME;
			}
			if (serverUrl.contains(sandboxHost))
			{
				return LANRAVO_SANDBOX_NAME;
			}
			if (serverUrl.contains(stagingHost))
			{
				return LANRAVO_STAGING_NAME;
			}
			if (serverUrl.contains(qaHost))
			{
				return LANRAVO_QA_NAME;
			}
		}
		catch (MalformedURLException e)
		{
			ContraUtils.log(this.getClass().getSimpleName(), "e", e, 
					"Could not determine environment name");
		}
		return LANRAVO_CUSTOM_NAME;
	}
	
	public String getApplicationVersion()
	{
		String applicationVersion = "";
		try
		{
			// Returns an empty string when the package cannot be found.
			applicationVersion = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException ignored)
		{
		}
		return applicationVersion;
	}
	
	public String getAcceptLanguage()
	{
		// Returns only the language code, such as "en", without the region.
		return Locale.getDefault().getLanguage();
	}
	
	public void setGameId(String gameId)
	{
		prefs.edit().putString(GAME_ID, gameId).apply();
	}
	
	public String getGameId()
	{
		String gameId = getMetadata(METADATA_GAME_ID);
		// The Unity id is used only when the manifest game id is missing or empty; because of the
		// else-if, a Unity build that takes this branch skips the test-package override.
		if (isUnity() && sUnityGameId.length() > 0 && (gameId == null ||
				gameId.length() == 0)) {
			gameId = sUnityGameId;
		} else if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
			gameId = prefs.getString(GAME_ID, gameId);
		}

		return gameId;
	}

	public String getManifestGameId() {
		String manifestGameId = getMetadata(METADATA_GAME_ID);
		// Unlike getGameId, a non-empty Unity id replaces even a non-empty manifest value, and
		// stored overrides are not consulted.
		if (isUnity() && sUnityGameId.length() > 0) {
			manifestGameId = sUnityGameId;
		}
		return manifestGameId;
	}

	public static void setUnityGameId(String unityGameId) {
		sUnityGameId = unityGameId;
	}

    public static void setUnityGameEnvironment(String gameEnvironment) {
        sUnityGameEnvironment = Boolean.parseBoolean(gameEnvironment);
    }

    public void toggleLoggingStatus(){
		// The missing key reads as false, so the first toggle turns logging on.
		prefs.edit().putBoolean(LOGGING_STATUS, !(prefs.getBoolean(LOGGING_STATUS, false))).apply();
	}

	public Boolean getLoggingStatus(){
		return prefs.getBoolean(LOGGING_STATUS, false);

	}
	
	public String getOTAVersion()
	{
		String ota = prefs.getString(OTA_VERSION, null);
		// A stored value wins unless it is null or empty; otherwise the manifest value is used,
		// which may itself be null.
		if (ota == null || "".equals(ota)) {
			ota = getMetadata(METADATA_OTA_VERSION);
		}
		return ota;
	}

	public String getManifestOTAVersion() {
		return getMetadata(METADATA_OTA_VERSION);
	}
	
	public Boolean isExitAllowed()
	{
		// Boolean.parseBoolean yields false for a missing key or any value other than "true"
		// ignoring case, so this and the next two flags default to off.
		return Boolean.parseBoolean(getMetadata(METADATA_ALLOW_EXIT));
	}
	
	public Boolean isUnity()
	{
		return Boolean.parseBoolean(getMetadata(METADATA_IS_UNITY));
	}
	
	public Boolean checksDisabled()
	{
		return Boolean.parseBoolean(getMetadata(METADATA_DISABLE_CHECKS));
	}
	
	public String getGameActivityClassName()
	{
		return getMetadata(METADATA_GAME_ACTIVITY);
	}
	
	public String getGameActivityPackageName()
	{
		return context.getPackageName();
	}
	
	
	public String getExitActivityClassName()
	{
		return getMetadata(METADATA_EXIT_ACTIVITY);
	}
	
	public String getSenderId()
	{
		// The meta-data entry is read as a string resource id; a missing key or bad id throws
		// inside the helper, and the helper then returns null.
		return getReferencedMetadata(METADATA_GCM_SENDER_ID);
	}
	
	public void setOrientation(String aOrientation)
	{
		prefs.edit().putString(ORIENTATION, aOrientation).apply();
	}

    public void setPreviousOrientation(Integer previousActivityOrientation)
    {
        sPreviousOrientation = previousActivityOrientation;
    }

	public String getOrientation()
	{
		// The stored ORIENTATION value is read only for test packages; every other package gets an
		// orientation derived from sPreviousOrientation.
		String orientation = sPreviousOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANRAVO_ORIENTATION_LANDSCAPE : LANRAVO_ORIENTATION_PORTRAIT;
		if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX))
		{
			orientation = prefs.getString(ORIENTATION, orientation);
		}
		return orientation;
	}
	
	public void applyOrientation(Activity aActivity)
	{
		String orientationText = getOrientation();
		// Text matching neither name, which only a stored test override can produce, leaves the
		// activity's requested orientation unchanged.
		if (LANRAVO_ORIENTATION_LANDSCAPE.equalsIgnoreCase(orientationText))
		{
			aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(orientationText))
		{
			aActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	public boolean isPortraitOrientation()
	{
		return LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(getOrientation());
	}
	private String getMetadata(String aName)
	{
		// PackageManager is queried again on each call; any value type is turned into text with
		// String.valueOf, so a boolean true becomes "true" and an integer 5 becomes "5"; null
		// means the key or the package was not found.
		String metadata = null;
		try
		{
			ApplicationInfo ai = context.getPackageManager().
					getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) 
			{
				Object objectValue = ai.metaData.get(aName);
				if (objectValue != null)
				{
					metadata = String.valueOf(objectValue);
				}
			}
		}
		catch (NameNotFoundException e) 
		{
			ContraUtils.log(this.getClass().getSimpleName(), "e", e, 
					"Could not get metadata with name " + aName);
		}
		return metadata;
	}
	
	private String getReferencedMetadata(String aName)
	{
		String metadata = null;
		try
		{
			ApplicationInfo ai = context.getPackageManager().
					getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) 
			{
				// A missing key reads as 0, and getString(0) then throws, which the catch below
				// turns into null.
				Integer reference = ai.metaData.getInt(aName);
				metadata = context.getString(reference);
			}
		}
		catch (Exception e) 
		{
			ContraUtils.log(this.getClass().getSimpleName(), "e", e, 
					"Could not get metadata with name " + aName);
		}
		return metadata;
	}

	public void savePushMessage(PushMessage aPush)
	{
		// A read-modify-write of a JSON array; starting from the "[]" default, the first call
		// stores a one-element array and each later call grows it by one.
		String currentPushMessages = prefs.getString(PUSH_MESSAGES, "[]");
		PushMessage[] messages = Lanravo.GSON.fromJson(currentPushMessages,
				PushMessage[].class);
		PushMessage[] newMessages = new PushMessage[messages.length + 1];
		System.arraycopy(messages, 0, newMessages, 0, messages.length);
		newMessages[messages.length] = aPush;
		prefs.edit().putString(PUSH_MESSAGES, Lanravo.GSON
				.toJson(newMessages))
				.apply();
	}

	public PushMessage[] getPushMessages()
	{
		// Get messages
		String currentPushMessages = prefs.getString(PUSH_MESSAGES, "[]");
		// Reading also clears the list, so each stored message is returned once and later calls
		// yield an empty array until savePushMessage runs again.
		PushMessage[] messages = Lanravo.GSON.fromJson(currentPushMessages,
				PushMessage[].class);
		// Clear persistent list
		prefs.edit().remove(PUSH_MESSAGES).apply();
		return messages;
	}

	public void saveFriendInvitation(FriendInvitation aInvitation)
	{
		// Only one invitation is kept; each save overwrites the previous one.
		SharedPreferences.Editor editor = prefs.edit();
		String friendInvite = Lanravo.GSON.
				toJson(aInvitation);
		editor.putString(FRIEND_INVITATION,
				friendInvite).apply();
		editor.apply();
	}

	public FriendInvitation getFriendInvitation()
	{
		FriendInvitation savedInvite = null;
		String invite = prefs.
				getString(FRIEND_INVITATION, null);
		if (invite != null)
		{
			savedInvite = Lanravo.GSON.
					fromJson(invite, FriendInvitation.class);
		}
		return savedInvite;
	}

	public void setPushEnabled(Boolean aState)
	{
		// A null state is ignored and the previous value is kept; isPushEnabled reads true until a
		// value is stored.
		if (aState != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PUSH_TOKEN_IS_SAVED, aState).apply();
		}
	}

	public Boolean isPushEnabled()
	{
		return prefs.getBoolean(PUSH_TOKEN_IS_SAVED, true);
	}

	/**
	 * The sticky values are read through their getters before the clear, so for non-test packages
	 * they come from the manifest and defaults rather than from what was stored. Keys not listed
	 * below, the grant among them, are lost; of the server settings only virtual_currency_only stays.
	 */
	@SuppressLint("CommitPrefEdits")
	public void clearPrefs()
	{
		//Save 'sticky' preferences
		String serverUrl = getServerUrl();
		String gameId = getGameId();
		String orientation = getOrientation();
		boolean virtualCurrencyOnly = isVirtualCurrencyOnly();
		// This tutorial flag is read straight from the file and kept as stored, with no manifest
		// or default in between.
		boolean viewedStoreTutorial = prefs.getBoolean("hasSeenStoreTutorialSKZ", false);
		
		//Clear all other preferences
		prefs.edit()
			.clear()
			.apply();
		
		//Re-store 'sticky' preferences
		prefs.edit()
			.putString(SERVER_URL, serverUrl)
			.putString(GAME_ID, gameId)
			.putString(ORIENTATION, orientation)
			.putString(SETTINGS, new Gson().toJson(Collections.singletonMap(VIRTUAL_CURRENCY_ONLY, String.valueOf(virtualCurrencyOnly))))
			.putBoolean("hasSeenStoreTutorialSKZ", viewedStoreTutorial)
			.apply();
	}
	
	public boolean isProductionEnvironment()
	{
		// Relies on the host matching in getEnvironmentName, so any host containing the production
		// host counts as production.
		String environmentName = getEnvironmentName();
		return environmentName.equals(LANRAVO_PRODUCTION_NAME);
	}
	
	public boolean isCustomEnvironment()
	{
		String environmentName = getEnvironmentName();
		return environmentName.equals(LANRAVO_CUSTOM_NAME);
	}

	public void updateSettings(SettingCell[] settings) {
		// store all the settings in a map: LanravoSettings -> value
		HashMap<String, String> settingsMap = new HashMap<String, String>();
		// The new map replaces the whole stored map; for duplicate keys the last cell wins.
		for (SettingCell setting : settings) {
			settingsMap.put(setting.getKey(), setting.getValue());
		}

		// save the settings map as a JSON string
		Gson gson = new Gson();
		prefs.edit().putString(SETTINGS, gson.toJson(settingsMap)).apply();
	}

	public Map<String, String> getSettings() {
		// retrieve the saved settings map from prefs
		String settingsString = prefs.getString(SETTINGS, "{}");

		// convert it to a Map
		Type mapType = new TypeToken<HashMap<String, String>>() {}.getType();
		return new Gson().fromJson(settingsString, mapType);
	}

	/**
	 * Returns a client property set by the server
	 * @param key The property key
	 * @return -1 if the property doesn't exist, otherwise the parsed int
	 */
    public static int getIntClientProperty(String key) {
        try {
            // Requires an existing singleton; only NumberFormatException is caught, so a stored
            // "abc" prints a stack trace and returns -1, as does a missing key.
            LanravoPreferences prefs = LanravoPreferences.instance();
            String propertyValue = prefs.getSettings().get(key);
            if (propertyValue != null) {
                return Integer.parseInt(propertyValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

	public String getSetting(GameSetting setting) {
		// retrieve the setting from the map
		Map<String, String> settings = getSettings();
		// A value from the server-set map wins, and the enum's default is used only when the key
		// is absent.
		String value = settings.get(setting.getKey());
		// or the default if not found
		if (value == null) {
			value = setting.getDefaultValue();
		}
		return value;
	}

	public boolean getUseLocalJSServer() {
		return prefs.getBoolean(USE_LOCAL_JS_SERVER, false);
	}

	public void setUseLocalJSServer(boolean useLocalJSServer) {
		prefs.edit().putBoolean(USE_LOCAL_JS_SERVER, useLocalJSServer).apply();
	}

	public String getLocalJSServerIP() {
		// The default includes a port; the stored value is expected in the same host:port form.
		return prefs.getString(LOCAL_JS_SERVER_IP, "127.0.0.1:8081");
	}

	public void setLocalJSServerIP(String localJSServerIP) {
		prefs.edit().putString(LOCAL_JS_SERVER_IP, localJSServerIP).apply();
	}

	public void setLastKnownServerUrl(String aValue)
	{
		prefs.edit().putString(LAST_KNOWN_SERVER_URL, aValue).apply();
	}

	public String getLastKnownServerUrl()
	{
		return prefs.getString(LAST_KNOWN_SERVER_URL, null);
	}

	public void setLastKnownGameId(String aValue)
	{
		prefs.edit().putString(LAST_KNOWN_GAME_ID, aValue).apply();
	}

	public String getLastKnownGameId()
	{
		return prefs.getString(LAST_KNOWN_GAME_ID, null);
	}

	public String getLastKnownCodeVersion()
	{
		return prefs.getString(LAST_KNOWN_CODE_VERSION, null);
	}

	public void setLastKnownCodeVersion(String aValue)
	{
		prefs.edit().putString(LAST_KNOWN_CODE_VERSION, aValue).apply();
	}

    public void addPlayAgain(boolean isZGame)
    {
        // Reads the current count and writes it plus one; the Z and cash counters use separate
        // keys and start at 0.
        setPlayAgainNumber(isZGame, getPlayAgainNumber(isZGame)+1);
    }

    private void setPlayAgainNumber(boolean isZGame, int number)
    {
        prefs.edit().putInt(getCurrentPlayAgainKey(isZGame), number).apply();
    }

    private String getCurrentPlayAgainKey(boolean isZGame)
    {
        return isZGame ? PLAY_AGAIN_CURRENT_NUMBER_Z : PLAY_AGAIN_CURRENT_NUMBER_CASH;
    }
    
    public void resetPlayAgain() {
    	setPlayAgainNumber(true, 0);
    	setPlayAgainNumber(false, 0);
    }

    public int getPlayAgainNumber(boolean isZGame)
    {
        return prefs.getInt(getCurrentPlayAgainKey(isZGame), 0);
    }

    public int getMaxPlayAgainNumber(boolean isZGame)
    {
        // Integer.valueOf throws NumberFormatException if the stored or default setting is not
        // numeric.
        return Integer.valueOf(getSetting(isZGame ? GameSetting.VERSUS_MAX_PLAY_AGAIN_Z : GameSetting.VERSUS_MAX_PLAY_AGAIN_CASH));
    }
    
    public long getGrantTime() {
    	// Returns 0 when no grant has been stored or after clearGrant.
    	return prefs.getLong(GRANT_TIMESTAMP, 0);
    }
    
    public void clearGrant() {
        prefs.edit().remove(OAUTH_GRANT)
        .remove(GRANT_TIMESTAMP)
        .apply();
    }
    
    public void updateGrant(Grant grant, long timeStamp)
    {
       String grantString = Lanravo.GSON.toJson(grant);
        // Grant and timestamp are written in one edit, so they are stored together.
        prefs.edit().putString(OAUTH_GRANT, grantString)
            .putLong(GRANT_TIMESTAMP, timeStamp)
            .apply();
    }
    
    public void setMopubAdUnits(String aValue)
    {
    	prefs.edit().putString(MOPUB_UNITS, aValue).apply();
    }

    public MoPubAdUnits[] getMopubAdUnits()
    {
    	// With nothing stored, the "{}" default gives createFromMap an empty map.
    	String mopubUnitsString = prefs.getString(MOPUB_UNITS, "{}");
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        Map<String, Object> map = gson.fromJson(mopubUnitsString, mapType);
        MoPubAdUnits[] adUnits = MoPubAdUnits.createFromMap(map);
       
		return adUnits;
    }

    public void updateMopubAdUnits(MoPubAdUnits[] adUnits)
    {
    	// store moPub keywords
    	setMopubAdUnitsKeywords(adUnits);
    	
    	// store all the moPub ad units in a map: location -> value
    	HashMap<String, HashMap> moPubMap = new HashMap<String, HashMap>();
    	// The map replaces all stored units; two units with the same location keep only the last
    	// one's value.
    	for (MoPubAdUnits adUnit : adUnits)
    	{
    		moPubMap.put(adUnit.getLocation(), adUnit.getValue());
    	}
    	
    	// save the moPubMap as a JSON string
        Gson gson = new Gson();
        prefs.edit().putString(MOPUB_UNITS, gson.toJson(moPubMap)).apply();
    }

    private void setMopubAdUnitsKeywords(MoPubAdUnits[] adUnits)
    {
		String mopubUnitsKeywords = null;
		// Keywords come from the first unit only; with no units null is stored, which removes the
		// key, so getMopubAdUnitsKeywords then returns the literal string "null".
		if (adUnits != null && adUnits.length > 0 && adUnits[0] != null)
		{
			mopubUnitsKeywords = adUnits[0].getKeywords();
		}
    	prefs.edit().putString(MOPUB_UNITS_KEYWORDS, mopubUnitsKeywords).apply();
    }
    
    public String getMopubAdUnitsKeywords()
    {
    	return prefs.getString(MOPUB_UNITS_KEYWORDS, "null");
    }
    
    public Grant getGrant()
    {
    	Grant grant = null;
    	String grantString = prefs.getString(OAUTH_GRANT, null);
    	if (grantString != null)
    	{
    		grant = Lanravo.GSON.fromJson(grantString, Grant.class);
    	}
    	return grant;
    }
    
    @SuppressLint("CommitPrefEdits")
	public synchronized void clearPrefsExceptGrantInfo()
    {
    	//Save OAuth prefs
		String preservedGrantString = prefs.getString(OAUTH_GRANT, "");
		long preservedTimestamp = prefs.getLong(GRANT_TIMESTAMP, 0);
		
        clearPrefs();
        
        // commit writes to disk before returning, unlike the apply calls elsewhere.
        prefs.edit()
			.putString(OAUTH_GRANT, preservedGrantString)
			.putLong(GRANT_TIMESTAMP, preservedTimestamp)
			.commit();
    }
    
    @SuppressLint("CommitPrefEdits")
    public void setSetting(String key, String value)
    {
    	// Writes a top-level key in the file, not an entry in the server settings map read by
    	// getSetting(GameSetting); commit is synchronous.
    	prefs.edit()
    		.putString(key, value)
    		.commit();
    }
    
    public String getSetting(String key)
    {
    	// Returns an empty string, not null, when the key is absent.
    	return prefs.getString(key, "");
    }
    
    public boolean isGameTutorialViewed()
    {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED, false);
    }

    public boolean isTournamentTutorialViewed(String tournamentId) {
        // The tournament id is appended to the shared key, so id "42" uses "is_tutorial_viewed42",
        // separate from the game-wide flag.
        return prefs.getBoolean(IS_TUTORIAL_VIEWED + tournamentId, false);
    }

    public void setTournamentTutorialViewed(String tournamentId, boolean isViewed) {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED+tournamentId, isViewed).apply();
    }

    public void setGameTutorialViewed(boolean isViewed)
    {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED, isViewed).apply();
    }
    
    public boolean isVirtualCurrencyOnly()
    {
    	// Boolean.valueOf returns false for a missing entry or any value other than "true"
    	// ignoring case.
    	return Boolean.valueOf(getSettings().get(VIRTUAL_CURRENCY_ONLY));
    }

    public boolean shouldForceSaveAccount()
    {
        return prefs.getBoolean(REQUIRE_SAVE_ACCOUNT, false);
    }

    public void setShouldForceSaveAccount(boolean shouldForceSave)
    {
        prefs.edit().putBoolean(REQUIRE_SAVE_ACCOUNT, shouldForceSave).apply();
    }
}
