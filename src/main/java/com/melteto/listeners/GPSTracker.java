/*
 * Registers itself for updates from each enabled provider and keeps a single current location. The
 * newest last known fix seeds the location, and each update then replaces it. Updates arrive on
 * the main looper. They continue until stopUsingGPS, which the caller must call to unregister.
 */
package com.melteto.listeners;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Reads the device location from the network and GPS providers that are switched on: the last known
 * fix at once, then updates on the main thread until stopUsingGPS().
 */
public class GPSTracker implements LocationListener {

    /**
     * Requested spacing between updates: 60 × 1000 = 60000 ms, and 10 metres of movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // The network provider is tried before GPS. A provider that is switched off, not permitted
        // or absent is skipped without affecting the other one.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                // True once at least one provider accepted the registration, even if it has no fix
                // yet.
                canGetLocation = true;
                Location last = locationManager.getLastKnownLocation(provider);
                // The newer fix wins. For example, a GPS fix taken after the network fix replaces
                // it, while an older one does not.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission, or no such provider on this device.
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Without any fix, 0 is returned, which cannot be told apart from a real position at 0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces the location whatever its provider or accuracy.
        this.location = location;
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
}
