// Stand-in for Google Play services' map model (a Google service, not served): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
	}
}
