// Stand-in for the Google Maps SDK's MapView (the real map needs the Play services app): a plain view
// that draws the tile grid in the map type's colours and the markers, and pans the camera when dragged.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX;
    private float lastY;

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean normal = map.getMapType() == GoogleMap.MAP_TYPE_NORMAL;
        canvas.drawColor(normal ? Color.rgb(242, 239, 233) : Color.rgb(59, 74, 47));
        if (map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
            paint.setColor(normal ? Color.LTGRAY : Color.WHITE);
            Point corner = map.getProjection().toScreenLocation(new LatLng(85.0511, -180));
            int tile = (int) (256 * getResources().getDisplayMetrics().density);
            for (int x = (corner.x % tile + tile) % tile; x < getWidth(); x += tile) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (int y = (corner.y % tile + tile) % tile; y < getHeight(); y += tile) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
        }
        // A marker without an icon is drawn as a 12-pixel red circle here, not the SDK's default
        // pin.
        for (MarkerOptions marker : map.markers) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            paint.setAlpha((int) (marker.getAlpha() * 255));
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 12, paint);
            }
            paint.setAlpha(255);
        }
    }

    /**
     * Only a one-finger drag pans this view; the SDK view also zooms on pinch and double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Point centre = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)),
                    Math.round(getHeight() / 2f - (event.getY() - lastY)));
            CameraPosition camera = map.getCameraPosition();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(centre),
                    camera.zoom));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
