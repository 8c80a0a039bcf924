// Stand-in for the Google Maps SDK's UiSettings (the real map needs the Play services app): the stand-in
// map view only pans by dragging, with no buttons or zoom gestures, so there is nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
