// Stand-in for Google Play services' GoogleMap (a map renderer and Google service, not served).
// It draws no tiles. It keeps the camera, the listeners and the my-location state that the app sets:
// a tap on the map's view reports the point under it, each marker shows as a pin on its point, and
// the my-location button reports a click and, unless the listener consumes it, moves the camera to
// the device's last location.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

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
	private final Map<Marker, View> pins = new LinkedHashMap<>();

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
					placePins();
				}
			}
		});
		view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placePins());
	}

	/** The world is 256 dp wide at zoom 0, twice that a level up. */
	private double degreesPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density);
	}

	/** The point under a pixel of the view. */
	private LatLng pointAt(float x, float y) {
		double latitude = camera.target.latitude - (y - view.getHeight() / 2f) * degreesPerPixel()
				* Math.cos(Math.toRadians(camera.target.latitude));
		double longitude = camera.target.longitude + (x - view.getWidth() / 2f) * degreesPerPixel();
		return new LatLng(latitude, longitude);
	}

	/** Puts each marker's pin on its point, the pin's centre on the point. */
	private void placePins() {
		for (Map.Entry<Marker, View> entry : pins.entrySet()) {
			LatLng point = entry.getKey().getPosition();
			View pin = entry.getValue();
			pin.setTranslationX((float) (view.getWidth() / 2f - pin.getLayoutParams().width / 2f
					+ (point.longitude - camera.target.longitude) / degreesPerPixel()));
			pin.setTranslationY((float) (view.getHeight() / 2f - pin.getLayoutParams().height / 2f
					- (point.latitude - camera.target.latitude) / degreesPerPixel()
					/ Math.cos(Math.toRadians(camera.target.latitude))));
		}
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
		Marker marker = new Marker(options, this::placePins);
		View pin = new View(view.getContext());
		pin.setBackgroundColor(0xFFD03030);
		int size = (int) (16 * view.getResources().getDisplayMetrics().density);
		((ViewGroup) view).addView(pin, new FrameLayout.LayoutParams(size, size));
		pins.put(marker, pin);
		placePins();
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		placePins();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}
}
