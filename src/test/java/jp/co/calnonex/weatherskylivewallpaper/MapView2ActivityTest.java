/*
 * Each test opens the place picker with setupActivity and then idles the main looper. It picks a
 * place by touching the map fragment's view, by typing into the search field and clicking its
 * button, or by clicking the my-location button. It then checks the picker's fields and what the
 * set or cancel button stored. PlacesGeocoder answers both kinds of lookup from the places file.
 * The @Before hook runs every AsyncTask inline, so a lookup's result is queued on the main looper
 * and an idle() delivers it before the next step. The last test runs a wallpaper engine next to
 * the picker.
 */
package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import weather.Places;
import weather.WeatherServer;

/** Picking the place by a map tap, a text search or the my-location button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class MapView2ActivityTest {
	/**
	 * The f suffix makes this the float nearest 35.68138, widened to double. The assertion at 656
	 * compares with a delta of 0, so it needs exactly this value.
	 */
	private static final double DEFAULT_LATITUDE = 35.68138f;
	private static final double DEFAULT_LONGITUDE = 139.76608f;

	@Before
	public void grantLocation() {
		// Every test starts with both permissions granted. The denial test undoes this and then
		// calls this method again to grant them back.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Address lookups run at once, their results on the main thread as usual.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void mapTapThenSetStoresThePlaceAndCloses() {
		MapView2Activity picker = open();
		View map = mapView(picker);
		// The tap is 100 px right of and below the map's centre, so the point it picks must lie
		// south and east of the default one.
		tapMap(picker, map.getWidth() / 2f + 100, map.getHeight() / 2f + 100);
		assertTrue(picker.localLatitude < DEFAULT_LATITUDE);
		assertTrue(picker.localLongitude > DEFAULT_LONGITUDE);
		// onCreate and onResume both ask for the map; it gets one marker, which the tap moved.
		assertEquals("the my-location button and one marker", 2, ((ViewGroup) map).getChildCount());

		// The preferences hold floats, so the picker's doubles are cast before they are compared
		// with a delta of 0.
		picker.findViewById(R.id.Button02).performClick();
		assertEquals((float) picker.localLatitude, Rig.prefs().getFloat(Rig.key(R.string.preference_key_latitude), 0f), 0f);
		assertEquals((float) picker.localLongitude, Rig.prefs().getFloat(Rig.key(R.string.preference_key_longitude), 0f), 0f);
		// The summary is the name that PlacesGeocoder's reverse lookup gave for the place nearest
		// the tapped point.
		assertEquals("Tokyo", Rig.prefs().getString(Rig.key(R.string.preference_key04), null));
		assertTrue(picker.isFinishing());
	}

	/** A geocoder whose address lookups fail, as without a network. */
	@Implements(Geocoder.class)
	public static class OfflineGeocoder extends PlacesGeocoder {
		/**
		 * Only the reverse lookup fails here; search by name is inherited and still answers.
		 */
		@Override
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
				throws IOException {
			throw new IOException("offline");
		}
	}

	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void failedAddressLookupKeepsTheSummaryAsItWas() {
		// The summary is stored beforehand. A failed lookup calls no callback, so this summary
		// must survive the set button.
		Rig.place(35.6812f, 139.7671f, "Marunouchi");
		MapView2Activity picker = open();
		tapMap(picker, 10f, 10f);
		picker.findViewById(R.id.Button02).performClick();
		assertEquals("Marunouchi", Rig.prefs().getString(Rig.key(R.string.preference_key04), null));
		// The tap near the top-left corner still stores a new point north of the old one; only the
		// summary is kept.
		assertTrue(Rig.prefs().getFloat(Rig.key(R.string.preference_key_latitude), 0f) > 35.6812f);
	}

	@Test
	public void textSearchMovesToTheFoundPlaceAndNoMatchChangesNothing() {
		MapView2Activity picker = open();
		// The lowercase query must find the place whose summary is later stored as "Sapporo".
		search(picker, "sapporo");
		assertEquals(43.0621, picker.localLatitude, 0);
		assertEquals(141.3544, picker.localLongitude, 0);

		// With no match the geocoder returns an empty list, and the picker must stay on Sapporo.
		search(picker, "Atlantis");
		assertEquals(43.0621, picker.localLatitude, 0);

		picker.findViewById(R.id.Button02).performClick();
		assertEquals("Sapporo", Rig.prefs().getString(Rig.key(R.string.preference_key04), null));
	}

	@Test
	public void withoutLocationPermissionTapAndSearchStillPickAndThePermissionIsAskedFor() {
		// Denied before the picker opens, so it starts without location access.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MapView2Activity picker = open();
		search(picker, "sapporo");
		assertEquals(43.0621, picker.localLatitude, 0);
		tapMap(picker, 10f, 10f);
		assertTrue(picker.localLatitude > 43.0621);

		// Child 0 of the map view is the my-location button, hidden while access is missing.
		View button = ((ViewGroup) mapView(picker)).getChildAt(0);
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(MapView2Activity.RC_LOCATION_PERMISSIONS, shadowOf(picker).getLastRequestedPermission().requestCode);
		grantLocation();
		// Simulates the system's answer with both permissions granted, after which the button
		// shows again.
		picker.onRequestPermissionsResult(MapView2Activity.RC_LOCATION_PERMISSIONS, MapView2Activity.PERMISSIONS,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	@Test
	public void myLocationButtonTakesTheDeviceLocation() {
		MapView2Activity picker = open();
		View button = ((ViewGroup) mapView(picker)).getChildAt(0);
		assertEquals(View.VISIBLE, button.getVisibility());
		// No location is known yet, so the click leaves the picker at the default point.
		button.performClick();
		assertEquals(DEFAULT_LATITUDE, picker.localLatitude, 0);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(26.2124);
		here.setLongitude(127.6809);
		here.setTime(System.currentTimeMillis());
		// Gives the location manager a fix; the next click takes it, and idle() runs what that
		// posts.
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		button.performClick();
		idle();
		assertEquals(26.2124, picker.localLatitude, 0);
		assertEquals(127.6809, picker.localLongitude, 0);
		picker.findViewById(R.id.Button02).performClick();
		assertEquals("Naha", Rig.prefs().getString(Rig.key(R.string.preference_key04), null));
	}

	@Test
	public void cancelStoresNothing() {
		MapView2Activity picker = open();
		search(picker, "Osaka");
		// Button03 is cancel: neither the point nor the summary is written, yet the picker
		// finishes.
		picker.findViewById(R.id.Button03).performClick();
		assertFalse(Rig.prefs().contains(Rig.key(R.string.preference_key_latitude)));
		assertFalse(Rig.prefs().contains(Rig.key(R.string.preference_key04)));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void runningWallpaperFetchesTheWeatherOfTheNewlyStoredPlace() throws Exception {
		try (WeatherServer server = new WeatherServer(Places.DEFAULT_FILE).asProxy()) {
			Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
			// Rig.engine already waited for the first fetch. Waiting 10.5 s of wall time lets the
			// next fetch, the one for the new place, go out at once.
			long fetched = System.currentTimeMillis();
			// A fetch waits 10 s after the last one.
			Host.runUntil(() -> System.currentTimeMillis() - fetched > 10500, 12000);

			MapView2Activity picker = open();
			// Not a snowy place: Robolectric's default graphics cannot draw a bitmap that crosses the
			// right or bottom edge, as falling snow does.
			search(picker, "Nagoya");
			picker.findViewById(R.id.Button02).performClick();
			// Frames keep coming while the wallpaper fetches, so this polls for up to 5 s until
			// the new place's temperature is drawn.
			assertTrue(Host.runUntil(() -> Rig.texts(surface.lastFrame).contains("16℃"), 5000));
			// The place summary is the first text each frame draws.
			assertEquals("Nagoya", Rig.texts(surface.lastFrame).get(0));
		}
	}

	private static MapView2Activity open() {
		MapView2Activity picker = Robolectric.setupActivity(MapView2Activity.class);
		// Runs the work that onCreate and onResume queued, such as the map setup.
		idle();
		return picker;
	}

	private static View mapView(MapView2Activity picker) {
		return picker.getSupportFragmentManager().findFragmentById(R.id.MapView01).getView();
	}

	private static void tapMap(MapView2Activity picker, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap, not a drag.
		mapView(picker).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView(picker).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void search(MapView2Activity picker, String text) {
		((EditText) picker.findViewById(R.id.EditText01)).setText(text);
		picker.findViewById(R.id.ImageButton01).performClick();
		idle();
	}

	private static void idle() {
		// Runs what is already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
