package jp.co.calnonex.weatherskylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import weather.Places;
import weather.WeatherServer;

/** Test helpers: the shared preferences, the engine as the host makes it, and what a frame drew. */
final class Rig {
	private Rig() {
	}

	/** The stand-in weather service with the shipped places, as this JVM's HTTP proxy for a test. */
	static final class Weather extends ExternalResource {
		WeatherServer server;

		@Override
		protected void before() throws Exception {
			server = new WeatherServer(Places.DEFAULT_FILE).asProxy();
		}

		@Override
		protected void after() {
			server.close();
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(WeatherSkyLiveWallpaper.SHARED_PREFS_NAME, 0);
	}

	static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Stores a setting as the settings screen does: strings from lists, booleans from check boxes. */
	static void set(int keyId, Object value) {
		SharedPreferences.Editor editor = prefs().edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key(keyId), (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key(keyId), (Float) value);
		} else if (value instanceof Integer) {
			editor.putInt(key(keyId), (Integer) value);
		} else {
			editor.putString(key(keyId), (String) value);
		}
		editor.commit();
	}

	/** Stores a place in one commit, as the place picker does. */
	static void place(float latitude, float longitude, String summary) {
		prefs().edit().putFloat(key(R.string.preference_key_latitude), latitude)
				.putFloat(key(R.string.preference_key_longitude), longitude)
				.putString(key(R.string.preference_key04), summary).commit();
	}

	/**
	 * The service makes an engine, which starts fetching the weather at once; this waits for that
	 * fetch (a thread with no name of its own), so that the frames after it see its result.
	 */
	static WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine engine() throws InterruptedException {
		WeatherSkyLiveWallpaper service = Robolectric.setupService(WeatherSkyLiveWallpaper.class);
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine engine =
				(WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine) service.onCreateEngine();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(15000);
			}
		}
		return engine;
	}

	/** Runs the next frame of the 33 ms loop. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
	}

	static List<String> texts(Canvas canvas) {
		List<String> texts = new ArrayList<>();
		ShadowCanvas shadow = shadowOf(canvas);
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	static ShadowCanvas.TextHistoryEvent text(Canvas canvas, String text) {
		ShadowCanvas shadow = shadowOf(canvas);
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			if (shadow.getDrawnTextEvent(i).text.equals(text)) {
				return shadow.getDrawnTextEvent(i);
			}
		}
		throw new AssertionError(text + " not drawn; drawn: " + texts(canvas));
	}

	/** What a frame drew, bitmap by bitmap, each named by the resource it came from. */
	static String scene(Canvas canvas) {
		return shadowOf(canvas).getDescription();
	}

	static long weatherQueries(WeatherServer server) {
		return server.requests().stream().filter(path -> path.endsWith(".ashx")).count();
	}
}
