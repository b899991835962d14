package jp.co.calnonex.weatherskylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import weather.Places;
import weather.WeatherServer;

/**
 * The start: runs one part of the app in Robolectric as Android would, with the stand-in weather
 * service as this JVM's HTTP proxy, and saves what it shows as a PNG under target/. The part is
 * -Dlaunch=wallpaper (the default), settings, map or offset. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp-mdpi", shadows = {PlacesGeocoder.class, Host.BitmapSurfaceView.class})
public class Launcher {
	@Test
	public void launch() throws Exception {
		String part = System.getProperty("launch", "wallpaper");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Bitmap shown;
		try (WeatherServer server = new WeatherServer(Places.DEFAULT_FILE).asProxy()) {
			switch (part) {
			case "wallpaper":
				WeatherSkyLiveWallpaper service = Robolectric.setupService(WeatherSkyLiveWallpaper.class);
				Host.BitmapSurface surface = Host.attach(service.onCreateEngine(), 480, 854);
				// Frames go on while the weather and its icon are fetched.
				Host.runUntil(() -> false, 3000);
				shown = surface.bitmap;
				break;
			case "settings":
				shown = Host.capture(Robolectric.setupActivity(WeatherSkyLiveWallpaperSettings.class));
				break;
			case "map":
				Activity map = Robolectric.setupActivity(MapView2Activity.class);
				Host.runUntil(() -> false, 1000);
				shown = Host.capture(map);
				break;
			case "offset":
				Activity offset = Robolectric.setupActivity(InfoOffsetActivity.class);
				SurfaceView view = (SurfaceView) ((ViewGroup) offset.findViewById(android.R.id.content)).getChildAt(0);
				Host.BitmapHolder holder = Host.createSurface(view, 480, 854);
				Host.runUntil(() -> holder.frames > 0, 3000);
				shown = holder.bitmap;
				break;
			default:
				throw new IllegalArgumentException("-Dlaunch takes wallpaper, settings, map or offset");
			}
		}
		File png = new File("target", "launch-" + part + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
