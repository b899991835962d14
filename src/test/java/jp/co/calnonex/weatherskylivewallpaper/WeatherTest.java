package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weather for the chosen place, its cache, its URLs and reload by touch. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/** The reload icon that the engine draws itself; the weather icon is decoded from the service. */
	private static final String RELOAD_ICON = "Bitmap (64 x 64)";
	@Rule
	public final Rig.Weather weather = new Rig.Weather();

	@Test
	public void rainyPlaceGivesTheRainSceneAndItsTemperature() throws Exception {
		Rig.place(34.6937f, 135.5023f, "Osaka");
		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();

		List<String> texts = Rig.texts(surface.lastFrame);
		assertEquals("Osaka", texts.get(0));
		assertEquals("15℃", texts.get(1));
		assertTrue(texts.get(2), texts.get(2).matches("Updated \\d\\d:\\d\\d"));
		assertTrue(Rig.scene(surface.lastFrame).contains("drawable/rain_450x450"));
		assertEquals(List.of("/free/v1/weather.ashx", "/images/wsymbol_296.png"), weather.server.requests());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(new File(files, WeatherSkyLiveWallpaper.XML_NAME).exists());
		assertTrue(new File(files, WeatherSkyLiveWallpaper.UPDATE_NAME).exists());

		// A screen taller than the rain image leaves the rain no room to shift: it still rains.
		Host.BitmapSurface tall = Host.attach(Rig.engine(), 480, 1000);
		Rig.frame();
		assertTrue(Rig.scene(tall.lastFrame).contains("drawable/rain_450x450"));
	}

	@Test
	public void samePlaceWithin15MinutesReadsTheCacheAndANewPlaceFetchesAgain() throws Exception {
		Rig.place(34.6937f, 135.5023f, "Osaka");
		Rig.engine();
		assertEquals(1, Rig.weatherQueries(weather.server));

		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();
		assertEquals(1, Rig.weatherQueries(weather.server));
		assertEquals("15℃", Rig.texts(surface.lastFrame).get(1));

		// Not a snowy place: Robolectric's default graphics cannot draw a bitmap that crosses the
		// right or bottom edge, as falling snow does.
		Rig.place(35.1815f, 136.9066f, "Nagoya");
		surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();
		assertEquals(2, Rig.weatherQueries(weather.server));
		assertEquals("16℃", Rig.texts(surface.lastFrame).get(1));
	}

	@Test
	public void laterQueriesUseThePremiumUrlAndTheCountWrapsAfterFive() throws Exception {
		Rig.set(R.string.preference_key_query_wwo, 5);
		Rig.engine();
		assertEquals("/feed/premium-weather-v2.ashx", weather.server.requests().get(0));
		assertEquals(0, Rig.prefs().getInt(Rig.key(R.string.preference_key_query_wwo), -1));

		Rig.place(43.0621f, 141.3544f, "Sapporo");
		Rig.engine();
		assertEquals("/free/v1/weather.ashx", weather.server.requests().get(2));
		assertEquals(1, Rig.prefs().getInt(Rig.key(R.string.preference_key_query_wwo), -1));
	}

	@Test
	public void tapOnTheIconShowsReloadAndASecondTapFetchesAgain() throws Exception {
		WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine engine = Rig.engine();
		long fetched = System.currentTimeMillis();
		Host.BitmapSurface surface = Host.attach(engine, 480, 854);
		tapIcon(engine);
		Rig.frame();
		assertTrue(Rig.scene(surface.lastFrame).contains(RELOAD_ICON));

		// The weather icon comes back after 3 s.
		Host.runUntil(() -> false, 3100);
		assertFalse(Rig.scene(surface.lastFrame).contains(RELOAD_ICON));

		// A fetch waits 10 s after the last one; within 15 minutes it reads the kept XML again
		// and fetches the icon anew.
		Host.runUntil(() -> System.currentTimeMillis() - fetched > 10500, 12000);
		tapIcon(engine);
		tapIcon(engine);
		int tapped = surface.frames;
		assertTrue(Host.runUntil(() -> surface.frames > tapped && weather.server.requests().size() == 3
				&& Rig.texts(surface.lastFrame).contains("18℃"), 5000));
		assertEquals(List.of("/free/v1/weather.ashx", "/images/wsymbol_113.png", "/images/wsymbol_113.png"),
				weather.server.requests());
	}

	/** A tap on the weather icon, drawn at (50, 50) and 64 wide, at scale 1 on a 480-wide screen. */
	private static void tapIcon(WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine engine) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80f, 80f, 0));
	}
}
