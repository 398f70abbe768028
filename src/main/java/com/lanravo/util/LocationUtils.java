package com.lanravo.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationUtils {

    /**
     * Locale.US keeps the formatted digits ASCII. SimpleDateFormat is not thread-safe, so it is
     * used only while holding its own lock.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private static Handler sHandler;

    private LocationManager locationManager;
    private Context context;

    static {
        // GMT makes the literal 'Z' suffix correct.
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public LocationUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getLocation reads only last known fixes, and this request gives the providers a chance
        // to produce one.
        startLocationUpdates(null);
    }

    public void startLocationUpdates(final Runnable onReceiveLocation) {
        // One background looper thread is created on first use and shared by all instances for
        // location callbacks.
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("com.lanravo.sdk.location");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }

        // Shared by the listener and the timer, on two threads: whichever takes it first runs
        // the callback, so it runs once.
        final AtomicBoolean didCancel = new AtomicBoolean();

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String dateStr;
                synchronized (ISO_DATE_FORMAT) {
                    dateStr = ISO_DATE_FORMAT.format(new Date(location.getTime()));
                }
                ContraUtils.log(getClass().getSimpleName(), "i",
                        String.format("Received Location: %s", String.format("%.6f,%.6f,%s", location.getLatitude(),
                                location.getLongitude(), dateStr)));
                // The callback runs on the location looper thread here, or on the Timer's thread
                // below, so it must not assume the main thread.
                if (onReceiveLocation != null && didCancel.compareAndSet(false, true)) {
                    onReceiveLocation.run();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };


        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        ContraUtils.log(getClass().getSimpleName(), "i", "Request single location update");
        // requestSingleUpdate delivers at most one location to this listener.
        locationManager.requestSingleUpdate(criteria, locationListener, sHandler.getLooper());

        // The location update gets at most 1 second; after that the callback runs anyway
        // and a later location update no longer triggers it

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread after this one task.
                timer.cancel();
                if (onReceiveLocation != null && didCancel.compareAndSet(false, true)) {
                    onReceiveLocation.run();
                }
            }
        }, 1000);
    }

    /**
     * Returns "lat,lng,time" for the newest last known fix across all providers, with six decimals
     * (latitude 12.5 becomes "12.500000"), or null if no provider has a fix.
     */
    public String getLocation() {
        String loc;
        long mostRecentLocationTime = 0;
        Location mostRecentLocation = null;
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && location.getTime() > mostRecentLocationTime) {
                mostRecentLocation = location;
                mostRecentLocationTime = location.getTime();
            }
        }

        if (mostRecentLocation != null) {
            String dateStr;
            synchronized (ISO_DATE_FORMAT) {
                dateStr = ISO_DATE_FORMAT.format(new Date(mostRecentLocation.getTime()));
            }
            ContraUtils.log("LocationUtils", "i",
                    String.format("Fetching new location %.6f %.6f %s", mostRecentLocation.getLatitude(),
                            mostRecentLocation.getLongitude(), dateStr));
            loc = String.format(Locale.US, "%.6f,%.6f,%s", mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude(),
                    dateStr);
        }
        else {
            // Requests a fresh fix so a later call can find one; this call still returns null.
            startLocationUpdates(null);
            loc = null;
        }
        return loc;
    }

    public boolean isLocationManagerEnabled() {
        boolean anyProviderEnabled = false;
        // On an emulator the check is skipped and always passes.
        if (!AppUtils.isEmulator()) {
            for (String provider : locationManager.getAllProviders()) {
                ContraUtils.log("LocationUtils", "d", String.format("%s Location Enabled: %B", provider, locationManager.isProviderEnabled(provider)));
                anyProviderEnabled |= locationManager.isProviderEnabled(provider);
            }
        }
        else {
            return true; // emulator ignored
        }


        /*
         * Step 2:
         * Providers can be enabled while the location mode is still off,
         * so the location mode is checked as well.
         */
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Providers allowed : %d", locationMode));
            // If the location mode is off (and therefore, we are not allowed to receive it) then disable location
            if (anyProviderEnabled && locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
            else {
                return false;
            }

        } catch (Exception e) {
            // The location mode setting is not available: rely on the providers alone
            return anyProviderEnabled;
        }
    }
}
