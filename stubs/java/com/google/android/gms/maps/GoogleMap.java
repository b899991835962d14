// Stand-in for Google Play services' GoogleMap (a map renderer and Google service, not served).
// It draws no tiles. It keeps the camera, the listeners and the my-location state that the app sets:
// a tap on the map's view reports the point under it, and the my-location button reports a click
// and, unless the listener consumes it, moves the camera to the device's last location.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final View view;
	private final View myLocationButton;
	private final UiSettings uiSettings = new UiSettings(this);
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private boolean myLocationEnabled;
	private OnMapClickListener mapClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;

	GoogleMap(View view, View myLocationButton) {
		this.view = view;
		this.myLocationButton = myLocationButton;
		view.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null) {
				mapClickListener.onMapClick(pointAt(event.getX(), event.getY()));
			}
			return true;
		});
		myLocationButton.setOnClickListener(v -> {
			if (myLocationButtonClickListener == null
					|| !myLocationButtonClickListener.onMyLocationButtonClick()) {
				Location location = getMyLocation();
				if (location != null) {
					camera = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
							camera.zoom, camera.tilt, camera.bearing);
				}
			}
		});
	}

	/** The point under a pixel of the view: the world is 256 dp wide at zoom 0, twice that a level up. */
	private LatLng pointAt(float x, float y) {
		double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, camera.zoom)
				* view.getResources().getDisplayMetrics().density);
		double latitude = camera.target.latitude - (y - view.getHeight() / 2f) * degreesPerPixel
				* Math.cos(Math.toRadians(camera.target.latitude));
		double longitude = camera.target.longitude + (x - view.getWidth() / 2f) * degreesPerPixel;
		return new LatLng(latitude, longitude);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		showMyLocationButton();
	}

	void showMyLocationButton() {
		myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled
				? View.VISIBLE : View.GONE);
	}

	/** The device's last known location, the newest of the enabled providers', or null. */
	public Location getMyLocation() {
		LocationManager manager = (LocationManager) view.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options);
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.position;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}
}
