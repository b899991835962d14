// Stand-in for Google Play services' maps (a Google service, not served): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
