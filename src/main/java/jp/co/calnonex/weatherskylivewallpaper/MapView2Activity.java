package jp.co.calnonex.weatherskylivewallpaper;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a location by tapping the map, using the my-location button or searching by
 * text. Set stores latitude, longitude and the address summary.
 */
public class MapView2Activity extends FragmentActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
	OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener,
	UpdateAddressCallback {
	private GoogleMap mMap;
	private MarkerOptions mMarkerOptions;
	private Marker mMarker = null;
	private LatLng localLatLng;
	public double localLatitude = 0;
	public double localLongitude = 0;
	private String locationSummary;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(WeatherSkyLiveWallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
		// The defaults apply only when nothing is stored. Coordinates are kept as floats, so
		// stored values carry float precision.
		localLatitude = prefs.getFloat(getResources().getString(R.string.preference_key_latitude),
				35.68138f);
		localLongitude = prefs.getFloat(getResources().getString(R.string.preference_key_longitude),
				139.76608f);
		locationSummary = prefs.getString(this.getResources().getString(R.string.preference_key04), "");
		setContentView(R.layout.map_view_layout);
		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	/**
	 * mMap stays null until onMapReady, so onResume may request the map again while a request is
	 * still pending.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			SupportMapFragment mapFragment =
					(SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.MapView01);
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * This is called when the map is ready to be used.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		// onCreate and onResume may both have asked for the map: it is set up once.
		if (mMap != null) {
			return;
		}
		mMap = map;
		setUpMap(); // call the method defined below
	}

	private void setUpMap() {
		// Picking by tap or search needs no location permission; only the my-location layer does.
		// GoogleMap uses LatLng class to mark points on the map
		localLatLng = new LatLng(localLatitude, localLongitude);
		// Without a location permission this asks for one; a grant then turns the layer on.
		setMyLocationEnabled();
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		// setMyLocationEnabled(true): blue dot at current GPS position.
		// In GoogleMaps, this would be "My Location"

		onGetAddress(localLatitude, localLongitude);
		mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(localLatLng);
		mMarker = mMap.addMarker(mMarkerOptions);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(localLatLng)      // Sets the center of the map to the selected location
				.zoom(15.5f)            // Sets the zoom
				.bearing(0)                // Points the camera north
				.tilt(0)                   // No tilt
				.build();                  // Creates a CameraPosition from the builder
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		mMap.setOnMyLocationButtonClickListener(this);
		mMap.setOnMapClickListener(this);
	}

	/**
	 * If needed we will request location permissions. Otherwise we will set myLocationEnabled
	 */
	void setMyLocationEnabled() {
		if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, RC_LOCATION_PERMISSIONS);
		} else {
			mMap.setMyLocationEnabled(true);
		}
	}

	static final int RC_LOCATION_PERMISSIONS = 1;

	static final String[] PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RC_LOCATION_PERMISSIONS) {
			onRequestLocationPermissionsResult(permissions, grantResults);
		}

	}

	void onRequestLocationPermissionsResult(String[] permissions, int[] grantResults) {
		int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };

		// Succeeds only when the results come in PERMISSIONS order with both granted. A
		// coarse-only grant shows the toast.
		if (Arrays.equals(permissions, PERMISSIONS) && Arrays.equals(grantResults, granted)) {
			setMyLocationEnabled();
		} else {
			Toast.makeText(this, "No location permissions granted", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * クリックしたときの後処理。
	 * @param point クリックした場所
	 */
	@Override
	public void onMapClick(LatLng point) {
		localLatLng = point;
		localLatitude = localLatLng.latitude;
		localLongitude = localLatLng.longitude;
		mMarker.setPosition(localLatLng);
		onGetAddress(localLatitude, localLongitude);
	}

	/**
	 * ロケーションボタンを押したときの後処理。
	 * @see com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener#onMyLocationButtonClick()
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		Location mLocation = mMap.getMyLocation();
		if (mLocation == null) {
			// Returning false lets the map also run its default move to the user's location. With
			// no fix yet, the selection is left unchanged.
			return false;
		}
		localLatitude = mLocation.getLatitude();
		localLongitude = mLocation.getLongitude();
		localLatLng = new LatLng(localLatitude, localLongitude);
		mMarker.setPosition(localLatLng);
		onGetAddress(localLatitude, localLongitude);
		return false;
	}
	
	/**
	 * 場所の指定。EditTextに入力された文字からGeocoderを使って場所を検出する。
	 * @param v 押されたビュー
	 */
	public void onGetLocation(View v) {
		Geocoder mGeocoder = new Geocoder(this, Locale.getDefault());
		EditText et = (EditText) findViewById(R.id.EditText01);
		List<Address> listAddress = null;
		try {
			// Only the first match is used. No match leaves everything unchanged, and a failed
			// lookup says so.
			listAddress = mGeocoder.getFromLocationName(et.getText().toString(), 1);
			if (listAddress != null && listAddress.size() > 0) {
				Address addr = listAddress.get(0);
				// アドレスが取得できた場所へマップカメラを移動する
				localLatitude = addr.getLatitude();
				localLongitude = addr.getLongitude();
				localLatLng = new LatLng(localLatitude, localLongitude);
				mMarker.setPosition(localLatLng);
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(localLatLng)      // Sets the center of the map to the found location
						.zoom(15.5f)            // Sets the zoom
						.bearing(0)                // Points the camera north
						.tilt(0)                   // No tilt
						.build();                  // Creates a CameraPosition from the builder
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				onGetAddress(localLatitude, localLongitude);
			}
		} catch (IOException e) {
			Toast.makeText(this, "Location search failed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ジオコーダの住所文字列を取得。
	 * @param lat 緯度
	 * @param lng 経度
	 */
	public void onGetAddress(double lat, double lng) {
		// The address is resolved asynchronously. If Set is pressed before onUpdateAddress runs,
		// the previous summary is saved with the new coordinates.
		UpdateAddrAsyncTask mUpdateAddrAsyncTask = new UpdateAddrAsyncTask(
				this,
				getBaseContext(), lat, lng, this);
		mUpdateAddrAsyncTask.execute();
	}

	@Override
	public void onUpdateAddress(String summary) {
		locationSummary = summary;
	}

	/**
	 * Setボタンの処理。
	 * @param v 押されたビュー
	 */
	public void onSetButton(View v) {
		if(localLatitude < 360f) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(getString(R.string.preference_key_latitude), (float) localLatitude);
			editor.putFloat(getString(R.string.preference_key_longitude), (float) localLongitude);
			editor.putString(getString(R.string.preference_key04), locationSummary);
			// commit writes synchronously, so the values are stored before the activity finishes.
			editor.commit();
			finish();
		}
	}
	
	/**
	 * Cancelボタンの処理。
	 * @param v 押されたビュー
	 */
	public void onCancelButton(View v) {
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
