// Stand-in for Google Play services' SupportMapFragment (a map renderer and Google service, not
// served): a plain land-coloured view with a my-location button, and the GoogleMap stand-in on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFB8D4A0);
		Button myLocationButton = new Button(inflater.getContext());
		myLocationButton.setText("My location");
		myLocationButton.setVisibility(View.GONE);
		view.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		map = new GoogleMap(view, myLocationButton);
		return view;
	}

	/** Hands the map over on the main thread, once the current work there is done. */
	public void getMapAsync(OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
