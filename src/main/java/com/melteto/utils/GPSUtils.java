/*
 * Finds, stores and formats the device location. fixCurrentLocationBackground runs
 * fixCurrentLocationSync on a worker thread, which prefers the network provider's last known fix
 * and otherwise calls getCurrentLocation; that asks GPSTracker for a fresh fix, saves it to
 * default SharedPreferences, and returns the saved one when no provider is available. The
 * LOCATION_LAT and LOCATION_LNG keys link setLatestLocation to getLastLocation, and
 * checkLocationPermission may start a runtime permission request.
 */
package com.melteto.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.listeners.GPSTracker;
import com.melteto.models.GeoPosition;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class GPSUtils {

    /**
     * Keys under which the last position is kept in default SharedPreferences.
     */
    public static String LOCATION_LAT = "LOCATION_LAT";
    public static String LOCATION_LNG = "LOCATION_LNG";
    public static String DEFAULT_COUNTRY_ISO_CODE = "BD";
    public static String CURRENT_COUNTRY_ISO_CODE = "CURRENT_COUNTRY_ISO_CODE";
    public static String CURRENT_COUNTRY_PHONE_CODE = "CURRENT_COUNTRY_PHONE_CODE";

    private static Logger myLogger = Logger.getLogger(GPSUtils.class.toString());


    public interface IGPSGeoPositionCallback {
        void onResult(GeoPosition geoPosition);
    }


    public static GeoPosition getCurrentLocation(Context context, boolean isFirstLaunch) {

        GPSTracker gps = new GPSTracker(context);

        // check if GPS enabled
        if (gps.canGetLocation()) {

            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            // Exactly 0,0 is treated as no fix yet: the tracker is stopped, nothing is saved and
            // null is returned.
            if (latitude == 0 && longitude == 0) {
                gps.stopUsingGPS();
                return null;
            }

            GeoPosition geoPosition = new GeoPosition(gps.getLatitude(), gps.getLongitude());
            // stop using GPS listener Calling this function will stop using GPS in
            // your app
            gps.stopUsingGPS();
            // Saving here is what later lets getLastLocation answer when no provider is enabled.
            setLatestLocation(context, geoPosition);
            return geoPosition;
        } else {
            // can't get location GPS or Network is not enabled, fall back to the last stored location
            return getLastLocation();
        }
    }

    /**
     * Joins sub-locality, locality and country, skipping blank parts, and prefixes the localized
     * near string when anything was found: sub-locality 'A', no locality and country 'B' give the
     * near string, a space, then 'A, B'.
     */
    public static String formatAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(address.getSubLocality())) {
            builder.append(address.getSubLocality());
            builder.append(", ");
        }
        if (StringUtils.isNotBlank(address.getLocality())) {
            builder.append(address.getLocality());
            builder.append(", ");
        }

        if (StringUtils.isNotBlank(address.getCountryName())) {
            builder.append(address.getCountryName());
        }

        String locationText = builder.toString();

        if (StringUtils.isNotEmpty(locationText)) {
            locationText = MyApp.getAppContext().getString(R.string.near) + " " + locationText;
        }

        return locationText;
    }

    /**
     * Never returns null: keys never written read as 0 bits, which decode to 0.0, so the result is
     * 0,0.
     */
    public static GeoPosition getLastLocation() {
        SharedPreferences prefs = MyApp.getDefaultSharedPreferences();
        long latBits = prefs.getLong(LOCATION_LAT, 0);
        long lngBits = prefs.getLong(LOCATION_LNG, 0);

        double lat = Double.longBitsToDouble(latBits);
        double lng = Double.longBitsToDouble(lngBits);
        return new GeoPosition(lat, lng);
    }

    public static void setLatestLocation(Context context, GeoPosition geoPosition) {

        SharedPreferences prefs = MyApp.getDefaultSharedPreferences();
        // SharedPreferences has no double type, so each coordinate is stored as its IEEE 754 bit
        // pattern, which round-trips exactly through longBitsToDouble.
        prefs.edit().putLong(LOCATION_LAT, Double
                .doubleToLongBits(geoPosition.getLocationLatitude())).apply();
        prefs.edit().putLong(LOCATION_LNG, Double
                .doubleToLongBits(geoPosition.getLocationLongitude())).apply();


    }

    public synchronized static void fixCurrentLocationBackground(final Activity activity, final IGPSGeoPositionCallback callback) {

        AsyncTask<Void, Void, GeoPosition> task = new AsyncTask<Void, Void, GeoPosition>() {
            @Override
            protected void onPostExecute(GeoPosition geoPosition) {
                // Runs on the main thread and receives null when the lookup failed.
                callback.onResult(geoPosition);
            }

            @Override
            protected GeoPosition doInBackground(Void... arg0) {
                return GPSUtils.fixCurrentLocationSync(activity);
            }
        };

        // On API 11 and up the shared pool is used so this task does not queue behind other serial
        // AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }


    }


    public synchronized static GeoPosition fixCurrentLocationSync(Activity activity) {

        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location locationNetwork = null;

            // Without permission the network fix is skipped and the fallback below is used.
            if (GPSUtils.checkLocationPermission(activity)) {
                locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }


            if (locationNetwork != null) {
                GeoPosition geoPosition = new GeoPosition(locationNetwork.getLatitude(), locationNetwork.getLongitude());
                return geoPosition;
            } else {
                return getCurrentLocation(activity, true);
            }
        } catch (Exception ex) {
            // Any exception during the lookup gives the caller null.
            return null;
        }
    }

    /**
     * Below API 23 permissions are granted at install, so true is returned. From 23, holding
     * either fine or coarse location is enough; if neither is held, both are requested with
     * request code 0 and false is returned, the user's answer arriving later in the activity's
     * permission callback.
     */
    public static boolean checkLocationPermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission
                    .ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission
                                    .ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                String[] permArray = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(activity, permArray, 0);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
