package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sky scene by time slot, and the clouds' scrolling. */
@RunWith(RobolectricTestRunner.class)
public class SkySceneTest {
	private static final Pattern FIRST_CLOUD =
			Pattern.compile("drawable/cl_\\w+ scaled to 960 x \\d+ with filter true at \\((-?\\d+),");
	@Rule
	public final Rig.Weather weather = new Rig.Weather();

	@Test
	public void timeSlotLockGivesThatSlotsSceneAndFramesAreDrawn() throws Exception {
		Rig.set(R.string.preference_key2, "1");
		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();
		assertTrue(Rig.scene(surface.lastFrame), Rig.scene(surface.lastFrame).contains("drawable/bg_night_sky"));

		// Without twilight a sunrise lock is night and a sunset lock is day.
		Rig.set(R.string.preference_key2, "4");
		Rig.frame();
		assertTrue(Rig.scene(surface.lastFrame).contains("drawable/bg_blue_sky"));

		Rig.set(R.string.preference_key_twit, true);
		Rig.frame();
		assertTrue(Rig.scene(surface.lastFrame).contains("drawable/bg_sunset"));
		Rig.set(R.string.preference_key2, "2");
		Rig.frame();
		assertTrue(Rig.scene(surface.lastFrame).contains("drawable/bg_sunrise"));

		int frames = surface.frames;
		for (int i = 0; i < 10; i++) {
			Rig.frame();
		}
		assertEquals(frames + 10, surface.frames);
	}

	@Test
	public void cloudsScrollAtTheSpeedSetAndFollowTheHomeScreenOffset() throws Exception {
		Rig.set(R.string.preference_key2, "3");
		WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine engine = Rig.engine();
		Host.BitmapSurface surface = Host.attach(engine, 480, 854);
		assertEquals(1, moved(surface));
		Rig.set(R.string.preference_key1, "2");
		assertEquals(2, moved(surface));

		// Swiping the home screen left adds to the clouds' move, up to 10 a frame.
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -4, 0);
		assertEquals(6, moved(surface));
		assertEquals(2, moved(surface));
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -300, 0);
		assertEquals(10, moved(surface));
	}

	/** How far the first cloud moved in the next frame: a frame draws it, then moves it. */
	private static int moved(Host.BitmapSurface surface) {
		Rig.frame();
		int x = cloudX(surface);
		Rig.frame();
		return Math.floorMod(x - cloudX(surface), 960);
	}

	private static int cloudX(Host.BitmapSurface surface) {
		Matcher m = FIRST_CLOUD.matcher(Rig.scene(surface.lastFrame));
		assertTrue(Rig.scene(surface.lastFrame), m.find());
		return Integer.parseInt(m.group(1));
	}
}
