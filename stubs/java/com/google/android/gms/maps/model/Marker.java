// Stand-in for Google Play services' map model (a Google service, not served): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final Runnable moved;
	private LatLng position;

	/** The map makes its markers; moved tells it to draw this one anew. */
	public Marker(MarkerOptions options, Runnable moved) {
		position = options.getPosition();
		this.moved = moved;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
		moved.run();
	}
}
