// Stand-in for the maps library: screen point to position, Web-Mercator around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double TILE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        if (width <= 0 || height <= 0)
            return camera.target;
        double scale = Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / scale;
        double longitude = x / TILE * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE))));
        // Longitude past ±180 comes back unwrapped, since this LatLng does not normalise it as the
        // library's does.
        return new LatLng(latitude, longitude);
    }

    // World coordinates at zoom 0 (the world is TILE pixels wide).
    static double x(double longitude) {
        return (longitude + 180) / 360 * TILE;
    }

    static double y(double latitude) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * TILE;
    }
}
