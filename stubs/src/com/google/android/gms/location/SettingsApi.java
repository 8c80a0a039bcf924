// Stand-in for Google Play services' SettingsApi (the real client needs the Play services app): answers
// from the device's location providers. High accuracy needs GPS, other requests any provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    /**
     * The answer comes straight from the local providers, not from Play services.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new PendingResult<>(new LocationSettingsResult(
                    new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE), null));
        }
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest r : request.requests) {
            satisfied &= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
        }
        int code = satisfied ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        // The states object here carries no data, unlike Play services, which reports each
        // provider's presence and use.
        return new PendingResult<>(new LocationSettingsResult(new Status(code),
                new LocationSettingsStates()));
    }
}
