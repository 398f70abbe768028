/*
 * Loads the app's style theme and serves it to React Native as a JSON string constant named
 * ThemeJSON and to native code through static lookups for colours, font sizes, fonts, gradients,
 * opacities and images. The base theme comes from a raw resource. An optional custom theme in the
 * assets is accepted only if its signature verifies, after AES decryption when it is marked
 * encrypted. All state is static and cached on first use: getStyleValues fills mThemeMap and
 * mMergedThemeMap through loadThemeJSON, while getStyleForKey and fetchImageForKey read
 * mMergedThemeMap without loading it, so getStyleValues must run first. The gradient, opacity and
 * image getters instead reparse whichever single theme getCurrentTheme picks.
 */
package com.lanravo.react;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.util.AppUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    static final String CUSTOM_THEME_JSON = "custom_theme.json";
    static final String THEME_JSON = "ThemeJSON";

    /**
     * Top-level theme sections, with custom sections replacing base sections of the same name;
     * null until loadThemeJSON succeeds, which is what getStyleValues checks.
     */
    static Map<String, Object> mThemeMap;
    /**
     * Every style entry from all section maps, flattened into one map keyed by style name and read
     * by getStyleForKey.
     */
    static Map<String, Object> mMergedThemeMap;

    static String mStyleString;
    static String themeJsonString = null;
    static String customThemeJsonString = null;
    /**
     * Set before the asset is opened, so a missing, malformed or unverified custom theme is
     * examined only once and later calls return null at once.
     */
    static boolean hasCheckedCustomTheme = false;

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZReactStyleManager";
    }

    /**
     * Reads the whole theme resource on the first call and caches the text, decoding it with the
     * platform default charset through ByteArrayOutputStream.toString().
     */
    private static String getThemeJsonString(Context context) throws IOException {
        if (themeJsonString != null) {
            return themeJsonString;
        }

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.theme);
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(buffer);
        outputStream.close();
        inputStream.close();

        themeJsonString = outputStream.toString();

        return themeJsonString;
    }

    /**
     * Returns the verified custom theme text or null. The asset must hold a payload string, a
     * signature string and optionally an encrypted flag, written with no whitespace around the
     * colons, since the regexes below match "payload":"abc" but not "payload": "abc".
     */
    private static String getCustomThemeJsonString(Context context) throws IOException {
        //check for custom theme
        if (customThemeJsonString != null) {
            return customThemeJsonString;
            //short circuit, so it doesn't have to keep check for this constantly
        } else if (hasCheckedCustomTheme == true) {
            return null;
        }

        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream;

            //throws FileNotFoundException, we need to catch this
            hasCheckedCustomTheme = true;
            try {
                // A missing asset ends here with null, and the flag already set keeps it from
                // being opened again.
                inputStream = assetManager.open(CUSTOM_THEME_JSON, AssetManager.ACCESS_BUFFER);
            } catch (Exception e) {
                return null;
            }

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);

            String fileText = outputStream.toString();
            outputStream.close();
            inputStream.close();

            // Text shorter than two characters cannot hold a JSON object, so it counts as no
            // custom theme.
            if (fileText.length() < 2) {
                return null;
            }

            // parse out encrypted message
            Pattern pattern = Pattern.compile("\"payload\":\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(fileText);
            // If no payload field is found, group(1) throws IllegalStateException, which the outer
            // catch turns into a null result.
            matcher.find();

            String payload = matcher.group(1);


            // check if encrypted
            pattern = Pattern.compile("\"encrypted\":true");
            matcher = pattern.matcher(fileText);

            // Only the exact text "encrypted":true counts; a missing flag or false leaves the
            // payload as plain text.
            boolean isEncrypted = matcher.find();

            // decrypt if needed
            if (isEncrypted) {
                // The payload is Base64 of AES-CBC ciphertext, with the key and IV taken as the
                // UTF-8 bytes of these literals; a wrong key or bad padding throws into the outer
                // catch.
                IvParameterSpec iv = new IvParameterSpec("YOUR_AES_IV_HERE".getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AESKEY_HERE".getBytes("UTF-8"), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

                byte[] decrypted = cipher.doFinal(android.util.Base64.decode(payload.getBytes(), android.util.Base64.DEFAULT));
                payload = new String(decrypted, "UTF-8");
            }

            // parse out signature
            pattern = Pattern.compile("\"signature\":\"([^\"]+)\"");
            matcher = pattern.matcher(fileText);
            matcher.find();

            String signature = matcher.group(1);


            // check signature
            RSAPublicKey publicKey = SecurityUtil.getPublicKey();

            // The signature covers the payload after any decryption, taken as bytes in the
            // platform default charset, so the signer must sign the plaintext JSON.
            Signature signCheck = Signature.getInstance("SHA256withRSA");
            signCheck.initVerify(publicKey);
            signCheck.update(payload.getBytes());

            boolean result = signCheck.verify(android.util.Base64.decode(signature.getBytes(), android.util.Base64.DEFAULT));

            // Only a verified payload is cached; on a failed check customThemeJsonString stays
            // null, and with hasCheckedCustomTheme set the base theme is used from then on.
            if (result) {
                customThemeJsonString = payload;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customThemeJsonString;
    }

    /**
     * Picks one whole document, the custom theme if it verified and otherwise the base theme, with
     * no merging; only the first call reads and verifies the asset, later calls hit the caches.
     */
    private static String getCurrentTheme(Context context) throws IOException {
        String json;

        if (getCustomThemeJsonString(context) != null) {
            customThemeJsonString = getCustomThemeJsonString(context);
            json = customThemeJsonString;
        } else {
            themeJsonString = getThemeJsonString(context);
            json = themeJsonString;
        }

        return json;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();

        final Gson gson = new Gson();

        // If loading failed, mThemeMap is null and Gson writes the text null, so JS receives the
        // string "null" instead of an object.
        String json = gson.toJson(getStyleValues(getReactApplicationContext()));

        try {
            constants.put(THEME_JSON, json);
        } catch (Exception ignored) {}

        return constants;
    }

    private static void loadThemeJSON(Context context) {
        try {

            String json = getThemeJsonString(context);
            String customJson = getCustomThemeJsonString(context);

            Gson gson = new Gson();

            // Gson parses JSON objects into maps and every JSON number into a Double, which is why
            // the getters below cast values to Map and Double.
            Map<String, Object> themeMap = (Map<String, Object>) gson.fromJson(json, Object.class);

            if (customJson != null) {
                Map<String, Object> customThemeMap = (Map<String, Object>) gson.fromJson(customJson, Object.class);

                // putAll is shallow: a custom section replaces the base section of the same name
                // whole. For example, a custom sheetStyles holding only header drops every other
                // base sheet style, while base sections that the custom theme lacks stay.
                themeMap.putAll(customThemeMap);
            }

            mThemeMap = themeMap;

            //Makes string map of just the styles sheet values
            Map<String, Object> mergedThemes = new HashMap<>();
            // Flattens one level: each section whose value is an object contributes its entries,
            // and when two sections share a key the surviving value depends on HashMap iteration
            // order.
            for (Map.Entry entry : mThemeMap.entrySet()) {

                if (Map.class.isInstance(entry.getValue())) {
                    Map<String, Object> entryValue = (Map<String, Object>) entry.getValue();
                    mergedThemes.putAll(entryValue);
                }
            }

            mMergedThemeMap = mergedThemes;
            mStyleString = gson.toJson(themeMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map<String, Object> getStyleValues(Context context) {
        // Loading is retried on each call while mThemeMap is null, so after a failed load this
        // returns null instead of throwing.
        if (mThemeMap == null) {
            loadThemeJSON(context);
        }
        return mThemeMap;
    }

    /**
     * Looks up sheetStyles.<constant> and prefers backgroundColor over color; the constant must
     * exist or the map access throws NullPointerException. With neither key present the result is
     * 0, fully transparent black.
     */
    public static int getColorForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map<String, Object>) getStyleValues(context).get("sheetStyles");
        Map<String, String> mapForConstant = (Map<String, String>) sheetStyles.get(constant);

        String valueForConstant = null;
        int valueForConstantARGB = 0;

        if (mapForConstant.containsKey("backgroundColor")) {
            valueForConstant = mapForConstant.get("backgroundColor");
        } else if (mapForConstant.containsKey("color")) {
            valueForConstant = mapForConstant.get("color");
        }

        if (valueForConstant != null && valueForConstant.contains("rgba")) {
            // For "rgba(255, 128, 0, 0.5)" the matches are 255, 128, 0 and 0.5, so alpha is
            // round(0.5*255)=128 and the result is Color.argb(128, 255, 128, 0). The first three
            // values must be integers because parseInt rejects 255.0, and a string with fewer than
            // four numbers throws IndexOutOfBoundsException.
            Pattern pattern = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+"); //get numbers from string

            Matcher matcher = pattern.matcher(valueForConstant);

            ArrayList<String> matchList = new ArrayList<>();

            while (matcher.find()) {
                matchList.add(matcher.group());
            }

            int alpha = Math.round(Float.parseFloat(matchList.get(3))*255);

            valueForConstantARGB = Color.argb(alpha,
                    Integer.parseInt(matchList.get(0)),
                    Integer.parseInt(matchList.get(1)),
                    Integer.parseInt(matchList.get(2)));
        }

        /**
         * if the valueForContant is not null && it's value doesn't have "rgba" stored in it,
         * then it stores it's color value
         */
        int color;
        // Strings without rgba go to Color.parseColor, which accepts forms such as #RRGGBB and
        // throws IllegalArgumentException on text it cannot parse.
        if (valueForConstant == null || valueForConstant.contains("rgba")) {
            color = valueForConstantARGB;
        } else {
            color = Color.parseColor(valueForConstant);
        }

        return color;
    }

    /**
     * fontSize arrives as a Double, so the cast truncates, e.g. 14.7 becomes 14; -1 means the
     * style has no fontSize.
     */
    public static int getFontSizeForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map<String, Object>) getStyleValues(context).get("sheetStyles");
        Map<String, Double> mapForConstant = (Map<String, Double>) sheetStyles.get(constant);

        if (mapForConstant.containsKey("fontSize")) {
            double fontSize = mapForConstant.get("fontSize");
            return (int) fontSize;
        } else {
            return -1;
        }
    }

    public static String getFontForConstant(String constant, Context context) {
        Map<String, Object> sheetStyles = (Map<String, Object>) getStyleValues(context).get("sheetStyles");
        Map<String, String> mapForConstant = (Map<String, String>)sheetStyles.get(constant);

        if (mapForConstant.containsKey("fontFamily")) {
            return mapForConstant.get("fontFamily");
        } else {
            return null;
        }
    }

    @ReactMethod
    public void fetchAssetURLs(final Callback callback) {
        WritableMap map = Arguments.createMap();
        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());

        String otaBasePackageURL = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeURL = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        // An unset or empty custom theme URL falls back to the OTA base package URL.
        if ((customThemeURL == null) || customThemeURL.length() == 0) {
            customThemeURL = otaBasePackageURL;
        }

        boolean emulated = AppUtils.isEmulator();

        // On an emulator both URLs are replaced by the address at which the emulator reaches a
        // development server on the host machine, and the stored preferences are ignored.
        if (emulated) {
            map.putString("baseOTAPackageURL", "http://10.0.2.2:8081/");
            map.putString("customThemeURL", "http://10.0.2.2:8081/");
        } else {
            map.putString("baseOTAPackageURL", otaBasePackageURL);
            map.putString("customThemeURL", customThemeURL);
        }

        callback.invoke(map);
    }




    private static JSONObject getThemeJson(Context context) throws IOException, JSONException {
        return new JSONObject(getCurrentTheme(context));
    }

    /**
     * Reads only the flattened map and never uses context; mMergedThemeMap is null until
     * getStyleValues has loaded the theme.
     */
    public static Object getStyleForKey(String key, Context context) {
        return mMergedThemeMap.get(key);
    }

    /**
     * Reads gradients.<key> from the current theme as a list of colour strings. Both arrays have
     * two slots, so the list may have one or two entries; with one entry, colors[1] stays 0.
     */
    public static int[] getGradientsByKey(String key, Context context) throws IOException, JSONException {
        JSONObject gradients = getThemeJson(context).getJSONObject("gradients");
        JSONArray jsonArr = (JSONArray) gradients.get(key);
        String[] colorStrings = new String[2];
        for (int j = 0; j < jsonArr.length(); j++) {
            colorStrings[j] = jsonArr.getString(j);
        }
        int[] colors = new int[2];
        for (int i = 0; i < jsonArr.length(); i++) {
            colors[i] = Color.parseColor(colorStrings[i]);
        }
        return colors;
    }

    public static double getOpacityByKey(String key, Context context) throws IOException, JSONException {
        JSONObject opacityLevels = getThemeJson(context).getJSONObject("opacityLevels");
        // org.json returns a Double for values such as 0.5 or 1.0 but an Integer for a bare 1, and
        // this cast needs a Double.
        return (double) opacityLevels.get(key);
    }

    public static String getImageUrlByKey(String key, Context context) throws IOException, JSONException {
        JSONObject images = getThemeJson(context).getJSONObject("images");
        return images.get(key).toString();
    }

    /**
     * Called with null on the caller's thread when the key has no image name or the URL cannot be
     * built, and with the bitmap on the main thread after a successful download; a failed download
     * never calls it.
     */
    static interface ImageCompletionHandler {
        void handleCompletion(Bitmap bitmap);
    }

    /**
     * The image name comes from the flattened theme map and must be a string, because a non-string
     * value fails the cast and yields null.
     */
    public static void fetchImageForKey(String key, final Context context, final ImageCompletionHandler completion) {
        String imgResourceName;
        try {
            imgResourceName = (String)getStyleForKey(key, context);
            if (imgResourceName == null) {
                completion.handleCompletion(null);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            completion.handleCompletion(null);
            return;
        }

        String customThemeUrl = LanravoModule.getCustomThemeURL(context);

        URL imgUrl;
        try {
            URL baseUrl = new URL(customThemeUrl);
            URI uri = baseUrl.toURI();
            // Appends the fixed image folder to the base URL's path, e.g. path /pkg and name
            // logo.png give /pkg/assets/theme_images/logo.png; resolving an absolute path keeps
            // the base URL's scheme and host.
            String newPath = uri.getPath() + "/assets/theme_images/" + imgResourceName;
            URI completedURI = uri.resolve(newPath);
            imgUrl = completedURI.toURL();
        } catch (Exception e) {
            e.printStackTrace();
            completion.handleCompletion(null);
            return;
        }

        final URL finalImgUrl = imgUrl;

        // doInBackground runs off the main thread; decodeStream returns null for data it cannot
        // decode, which is then handled like a failed download.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;

                try {
                    HttpURLConnection connection = (HttpURLConnection) finalImgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bmp = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    completion.handleCompletion(result);
                }
            }
        }.execute();
    }

}
