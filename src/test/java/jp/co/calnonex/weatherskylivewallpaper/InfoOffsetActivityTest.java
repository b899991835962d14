package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import weather.Places;
import weather.WeatherServer;

/** The weather text's position, dragged on the preview and drawn by the wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.BitmapSurfaceView.class)
public class InfoOffsetActivityTest {
	@Test
	public void dragMovesTheTextWithinTheBoundsAndClosingStoresTheOffset() throws Exception {
		InfoOffsetActivity activity = Robolectric.setupActivity(InfoOffsetActivity.class);
		SurfaceView preview = preview(activity);
		Host.BitmapHolder holder = show(preview);
		float top = Rig.text(holder.lastFrame, "Tokyo").y;

		touch(preview, MotionEvent.ACTION_DOWN, 100);
		touch(preview, MotionEvent.ACTION_MOVE, 300);
		assertEquals(top + 200, Rig.text(holder.lastFrame, "Tokyo").y, 0);
		touch(preview, MotionEvent.ACTION_MOVE, -2000);
		assertEquals(top - 50, Rig.text(holder.lastFrame, "Tokyo").y, 0);
		// The icon (64 high) stays on the 854-high screen.
		touch(preview, MotionEvent.ACTION_MOVE, 5000);
		assertEquals(top + 854 - 50 - 64, Rig.text(holder.lastFrame, "Tokyo").y, 0);
		touch(preview, MotionEvent.ACTION_MOVE, 250);
		touch(preview, MotionEvent.ACTION_UP, 250);

		Host.destroySurface(preview);
		assertEquals(150, Rig.prefs().getInt(Rig.key(R.string.preference_key_info_offset), 0));
	}

	@Test
	public void menuItemResetsTheOffset() throws Exception {
		Rig.set(R.string.preference_key_info_offset, 100);
		InfoOffsetActivity activity = Robolectric.setupActivity(InfoOffsetActivity.class);
		SurfaceView preview = preview(activity);
		Host.BitmapHolder holder = show(preview);
		float moved = Rig.text(holder.lastFrame, "Tokyo").y;

		shadowOf(activity).clickMenuItem(0);
		assertEquals(0, Rig.prefs().getInt(Rig.key(R.string.preference_key_info_offset), -1));
		assertEquals(moved - 100, Rig.text(holder.lastFrame, "Tokyo").y, 0);

		// With 0 already stored, a reset still brings a dragged text back, and closing keeps 0.
		touch(preview, MotionEvent.ACTION_DOWN, 100);
		touch(preview, MotionEvent.ACTION_MOVE, 200);
		touch(preview, MotionEvent.ACTION_UP, 200);
		shadowOf(activity).clickMenuItem(0);
		assertEquals(moved - 100, Rig.text(holder.lastFrame, "Tokyo").y, 0);
		Host.destroySurface(preview);
		assertEquals(0, Rig.prefs().getInt(Rig.key(R.string.preference_key_info_offset), -1));
	}

	@Test
	public void wallpaperDrawsTheTextAtTheStoredOffsetInPortrait() throws Exception {
		Rig.set(R.string.preference_key_info_offset, 120);
		// A rainy place: Robolectric's default graphics cannot draw a bitmap that starts past the
		// right edge, as the scrolling clouds do on a landscape surface; rain does not scroll.
		Rig.place(34.6937f, 135.5023f, "Osaka");
		try (WeatherServer server = new WeatherServer(Places.DEFAULT_FILE).asProxy()) {
			Host.BitmapSurface portrait = Host.attach(Rig.engine(), 480, 854);
			Host.BitmapSurface landscape = Host.attach(Rig.engine(), 854, 480);
			assertEquals(Rig.text(landscape.lastFrame, "Osaka").y + 120, Rig.text(portrait.lastFrame, "Osaka").y, 0);
		}
	}

	private static SurfaceView preview(InfoOffsetActivity activity) {
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The window gives the preview a 480x854 surface; the preview's thread draws a first frame. */
	private static Host.BitmapHolder show(SurfaceView preview) throws InterruptedException {
		Host.BitmapHolder holder = Host.createSurface(preview, 480, 854);
		Host.runUntil(() -> holder.frames > 0, 5000);
		return holder;
	}

	private static void touch(SurfaceView preview, int action, float y) {
		long now = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, y, 0));
	}
}
