// Stand-in for the Google Maps SDK's Projection (the real map needs the Play services app): Web Mercator
// around the camera target, 256 dp tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike the SDK's Projection, which also accounts for camera bearing and tilt, this one uses only
 * target and zoom, and its visible region fills just two corners.
 */
public final class Projection {
    private final double world;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.world = 256 * density * Math.pow(2, camera.zoom);
        this.centreX = worldX(camera.target);
        this.centreY = worldY(camera.target);
        this.width = width;
        this.height = height;
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360 * world;
    }

    private double worldY(LatLng latLng) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location) - centreX + width / 2.0),
                (int) Math.round(worldY(location) - centreY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + point.x - width / 2.0;
        double y = centreY + point.y - height / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))),
                x / world * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0)));
    }
}
