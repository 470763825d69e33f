// Stand-in for the maps library: a camera move (to a position and zoom, or to fit some bounds).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, zoom);
        float fit = current.zoom;
        int w = width - 2 * padding;
        int h = height - 2 * padding;
        // Before layout the zoom stays as it was; the library throws for a bounds update on a map
        // that has not been laid out.
        if (w > 0 && h > 0) {
            double dx = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            double dy = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            double z = Math.min(Math.log(w / dx), Math.log(h / dy)) / Math.log(2);
            fit = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
        }
        return new CameraPosition(bounds.getCenter(), fit);
    }
}
