// Stand-in for Google Play services' LocationSettingsStates (the real client needs the Play services app);
// its caller only fetches it.
package com.google.android.gms.location;

public class LocationSettingsStates {
}
