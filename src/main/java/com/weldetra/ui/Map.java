/*
 * Drives a Google Map held by a SupportMapFragment. It shows markers for a list of spots filtered
 * by content type, focuses and unfocuses on spots, and keeps camera targets visually centred in
 * the part of the view below a header. Camera moves go through getCompensateViewportLocation,
 * which needs viewportWidth and viewportHeight set by onViewportSizeChanged or show. Each marker
 * is mapped to its spot, so an info window click posts that spot to the registered handler. Calls
 * that touch the map are skipped when the fragment gave no map.
 */
package com.weldetra.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weldetra.R;
import com.weldetra.SwitchApplication;
import com.weldetra.core.data.model.Spot;
import com.weldetra.core.data.model.Spots;
import com.weldetra.util.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nu.gardevan.util.Logger;

public class Map implements GoogleMap.OnInfoWindowClickListener {

	/**
	 * Type codes for setList and addPin that decide which spots get a marker.
	 */
	public static final int SPOTS = 0;
	public static final int PHOTOS = 1;
	public static final int VIDEOS = 2;
	private final Context context;
	private final GoogleMap map;
	private final LocationManager locationManager;
	/**
	 * Point the camera returns to when the viewport changes; set at startup, by focus and by
	 * setList.
	 */
	private LatLng latLng;
	private final View mapView;
	private final RelativeLayout.LayoutParams params;
	/**
	 * Point unfocus returns to; after setList it is the centre of the spot bounds rather than the
	 * user's position.
	 */
	private LatLng userLatLng;
	/**
	 * Header height in pixels, added to the vertical viewport centre during compensation.
	 */
	private final int top;
	private CameraPosition cameraPosition;
	private Spots spots;
	/**
	 * Overwritten by each constructor call, so getInstance returns the latest map.
	 */
	private static Map instance;
	private int viewportWidth;
	private int viewportHeight;
	private final Fragment fragment;
	/**
	 * Marker-to-spot lookup for info window clicks; replaced for each list.
	 */
	private HashMap<Marker, Spot> markerSpotRef;
	private Handler markerHandler;
	private AQuery aq;

	public Map(Context context, Fragment fragment) {
		this.context = context;
		this.fragment = fragment;
		aq = new AQuery(context);
		top = context.getResources().getDimensionPixelSize(R.dimen.headerSize);
		instance = this;
		mapView = fragment.getView();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The fragment must be a SupportMapFragment whose view has RelativeLayout params; getMap
		// may return null, which the map checks below handle.
		map = ((SupportMapFragment) fragment).getMap();
		params = (RelativeLayout.LayoutParams) fragment.getView().getLayoutParams();

		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Without a last GPS fix a blank Location is used, which puts the start point at latitude
		// 0, longitude 0.
		if (location == null)
			location = new Location("dummy");

		userLatLng = latLng = new LatLng(location.getLatitude(), location.getLongitude());
		if (map != null) {

			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(true);
			map.getUiSettings().setCompassEnabled(false);
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					// Each location update reverse-geocodes to at most one address and stores it
					// app-wide; an IOException or an empty result leaves the stored address
					// unchanged.
					Geocoder geocoder = new Geocoder(mapView.getContext());
					List<Address> addresses = null;
					try {
						addresses = geocoder.getFromLocation(
								location.getLatitude(), location.getLongitude(), 1);

					} catch (IOException e) {
						e.printStackTrace();
					}

					if (addresses != null && addresses.size() > 0)
						SwitchApplication.setUserAddress(
								addresses.get(0));

				}
			});

			map.setOnInfoWindowClickListener(this);
			// Returning null from both methods makes the map use its default info window.
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});

			map.setMyLocationEnabled(true);

			// The live location, when already known, takes precedence over the last GPS fix.
			if (map.getMyLocation() != null)
				userLatLng = latLng = new LatLng(map.getMyLocation()
						.getLatitude(), map.getMyLocation().getLongitude());

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}

	}

	public static Map getInstance() {
		return instance;
	}

	public void setList(final Spots spots, final int type) {

		this.spots = spots;

		// Markers are cleared before the early return, so an empty list still empties the map.
		clear();

		if (map == null || spots.getTotalSpots() == 0)
			return;

		markerSpotRef = new HashMap<Marker, Spot>();

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// The instanceof test is false only for null entries, which are skipped.
		for (int i = 0; i < this.spots.getSpots().length; i++) {
			final Spot spot = this.spots.getSpots()[i];
			if (spot instanceof Spot) {

				if (spot.getPin() != null) {
					Logger.debug(UrlUtil.getAbsoluteMediaUrl(spot.getPin()));

					View view = new ImageView(fragment.getActivity());
					// Pins with an icon are added asynchronously when the bitmap arrives, so
					// markers may appear after the camera move below; a pin arriving after
					// another list was set is dropped.
					aq.id(view).image(
							UrlUtil.getAbsoluteMediaUrl(spot.getPin()),
							true, true, 0, 0, new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv,
										Bitmap bm, AjaxStatus status) {
									if (Map.this.spots == spots)
										addPin(spot, type, bm);
								}
							});

				} else {
					addPin(spot, type, null);
				}
				// The bounds include every spot, even those that get no marker for the chosen
				// type.
				builder.include(new LatLng(spot.getLat(), spot.getLon()));
			}
		}

		// This first move fits the bounds with 50 px padding only to read their target and zoom;
		// the camera then jumps back to the previous point at zoom 15 and animates to the fitted
		// view, compensated for the header.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		LatLng lastPosition = map.getCameraPosition().target;

		float lastZoom = map.getCameraPosition().zoom;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
				getCompensateViewportLocation(latLng, 15), 15));
		// Compensation uses the zoom truncated to an int while the animation uses the exact zoom,
		// e.g. 12.7 is compensated at 12 and shown at 12.7.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(
				getCompensateViewportLocation(lastPosition, (int) lastZoom),
				lastZoom));

		// Later viewport changes and unfocus recentre on the bounds centre, not on the user's
		// location.
		latLng = lastPosition;
		userLatLng = lastPosition;
	}

	private void addPin(Spot spot, int type, Bitmap ic) {
		if (map == null)
			return;
		Marker marker = null;
		// Types other than the three constants add no marker; PHOTOS and VIDEOS skip spots whose
		// count is zero, and the snippet shows the count, e.g. 3 photos.
		switch (type) {
		case SPOTS:
			marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(spot.getLat(), spot.getLon()))
					.title(spot.getName()).snippet(spot.getAddress()));
			break;
		case PHOTOS:
			if (spot.getPhotos() > 0)
				marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(spot.getLat(), spot.getLon()))
						.title(spot.getName())
						.snippet(spot.getPhotos() + " photos"));
			break;

		case VIDEOS:
			if (spot.getVideos() > 0)
				marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(spot.getLat(), spot.getLon()))
						.title(spot.getName())
						.snippet(spot.getVideos() + " videos"));
			break;
		}

		if (marker != null) {
			if (ic != null) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(ic));
			}
			markerSpotRef.put(marker, spot);
		}

	}

	public void clear() {
		if (map != null)
			map.clear();
	}

	public void focus(Integer idx) {
		// idx indexes the list last passed to setList; latLng is updated even without a map, so
		// getLat and getLon follow the focused spot.
		Spot spot = spots.getSpots()[idx];
		latLng = new LatLng(spot.getLat(), spot.getLon());
		if (map != null)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					getCompensateViewportLocation(
							new LatLng(spot.getLat(), spot.getLon()), 18), 18));
	}

	public void unfocus() {
		// Returns to userLatLng at zoom 15.
		latLng = userLatLng;
		if (map != null)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					getCompensateViewportLocation(latLng, 15), 15));
	}

	public void onViewportSizeChanged(int w, int h) {
		onViewportSizeChanged(w, h, true);
	}

	/**
	 * With center false the size is only recorded for later compensation.
	 */
	public void onViewportSizeChanged(int w, int h, boolean center) {
		viewportWidth = w;
		viewportHeight = h;

		if (map != null && center)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					getCompensateViewportLocation(latLng, 15), 15));
	}

	// Shifts the latitude so the given position appears centred in the
	// visible viewport below the header.
	private LatLng getCompensateViewportLocation(LatLng mapCenterPos, int zoom) {

		// The camera is moved to the target at the requested zoom so the projection matches, then
		// restored before returning. The screen point (width/2, height/2 + top) is converted to a
		// LatLng and its latitude offset is mirrored: if the target is 50.000 and that point maps
		// to 49.998, the result is 50.002, so centring on it places 50.000 at that point. Pixel
		// units leave the coordinates unchanged.
		LatLng originPos = map.getCameraPosition().target;
		float originZoom = map.getCameraPosition().zoom;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenterPos, zoom));

		Projection proj = map.getProjection();
		Point coord = new Point();

		coord.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				viewportWidth / 2, mapView.getContext()
						.getResources().getDisplayMetrics());

		coord.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				(viewportHeight / 2) + top, mapView.getContext()
						.getResources().getDisplayMetrics());

		LatLng realCenter = proj.fromScreenLocation(coord);
		double latOffset = realCenter.latitude - mapCenterPos.latitude;
		double latitude = mapCenterPos.latitude - latOffset;

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(originPos, originZoom));
		return new LatLng(latitude, mapCenterPos.longitude);
	}

	public double getLat() {
		return latLng.latitude;
	}

	public double getLon() {
		return latLng.longitude;
	}

	public void addSpotAt(double lat, double lon) {
		if (map == null)
			return;
		// Replaces all markers with a single untitled marker and jumps there without animation;
		// latLng is left unchanged.
		map.clear();
		map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(
				getCompensateViewportLocation(new LatLng(lat, lon), 15), 15));
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		if (markerHandler != null) {
			Message m = new Message();
			// obj is null for markers not in markerSpotRef, such as the one added by addSpotAt.
			m.obj = markerSpotRef.get(marker);
			markerHandler.sendMessage(m);
		}
		// The info window is hidden whether or not a handler is set.
		marker.hideInfoWindow();
	}

	public void setMarkerHandler(Handler handler) {
		this.markerHandler = handler;

	}

	public void hide() {
		// Keeps the map view in the layout at 1 pixel wide; params is the object read in the
		// constructor.
		params.width = 1;

	}

	public void show() {

		// The current view size becomes the viewport used for compensation before the width is
		// restored.
		viewportWidth = mapView.getWidth();
		viewportHeight = mapView.getHeight();
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

	}
}
