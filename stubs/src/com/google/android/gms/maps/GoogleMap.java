// Stand-in for the Google Maps SDK's GoogleMap (the real map needs the Play services app): keeps the
// camera, markers and map type, and redraws its MapView when they change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    MapView view;

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /** The stand-in map shows no device location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Projection getProjection() {
        return view == null ? new Projection(camera, 0, 0, 1)
                : new Projection(camera, view.getWidth(), view.getHeight(),
                        view.getResources().getDisplayMetrics().density);
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
