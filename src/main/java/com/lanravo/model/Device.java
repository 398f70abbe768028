/*
 * Snapshots hardware, display, locale and network facts from Android into a plain object, then
 * flattens it into a React Native map. Each getDevice call reads everything again, so a new
 * snapshot is needed after a rotation or network change. Both the snapshot and the standalone
 * connection check go through activeNetwork.
 */
package com.lanravo.model;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device facts that can change while the app runs, read fresh from Android for JS.
 */
public class Device {
    private String manufacturer;
    private String model;
    private String osVersion;
    private int sdkVersion;
    private int screenWidth;
    private int screenHeight;
    private float screenDensity;
    private String orientation;
    private String locale;
    private String timeZone;
    private boolean networkConnected;
    private String networkType;

    /**
     * Every field is read at call time; the returned object does not update itself.
     */
    public static Device getDevice(Context context) {
        Device device = new Device();
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.osVersion = Build.VERSION.RELEASE;
        device.sdkVersion = Build.VERSION.SDK_INT;
        // Width and height are in pixels for the current orientation, so they swap when the device
        // rotates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        device.screenWidth = metrics.widthPixels;
        device.screenHeight = metrics.heightPixels;
        device.screenDensity = metrics.density;
        // Only landscape is reported as such; every other configuration value, including
        // undefined, becomes "portrait".
        device.orientation = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        device.locale = Locale.getDefault().toString();
        device.timeZone = TimeZone.getDefault().getID();
        NetworkInfo network = activeNetwork(context);
        // A network that is known but not connected counts as disconnected.
        device.networkConnected = network != null && network.isConnected();
        // The short-circuit means getTypeName is called only when network is non-null and
        // connected. Locale.US keeps the lowercasing stable, e.g. "WIFI" becomes "wifi", and an
        // offline device gets "none".
        device.networkType = device.networkConnected ? network.getTypeName().toLowerCase(Locale.US) : "none";
        return device;
    }

    /**
     * True while a network connection is up.
     */
    public static boolean getNetworkConnectionState(Context context) {
        // Uses the same rule as networkConnected in getDevice.
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The facts under snake_case keys, e.g. "os_version", "screen_width", "network_type".
     */
    public WritableMap getMap() {
        WritableMap map = Arguments.createMap();
        map.putString("manufacturer", manufacturer);
        map.putString("model", model);
        map.putString("os_version", osVersion);
        map.putInt("sdk_version", sdkVersion);
        map.putInt("screen_width", screenWidth);
        map.putInt("screen_height", screenHeight);
        // The float density is widened to double because the map has no float setter.
        map.putDouble("screen_density", screenDensity);
        map.putString("orientation", orientation);
        map.putString("locale", locale);
        map.putString("time_zone", timeZone);
        map.putBoolean("network_connected", networkConnected);
        map.putString("network_type", networkType);
        return map;
    }
}
