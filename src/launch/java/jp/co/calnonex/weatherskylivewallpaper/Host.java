package jp.co.calnonex.weatherskylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.internal.os.HandlerCaller;
import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android does and Robolectric does not: it gives the wallpaper engine and
 * the app's SurfaceViews a surface that draws on a bitmap. Used by the launcher and the tests,
 * never by the app.
 */
public final class Host {
	private Host() {
	}

	/** A surface whose canvas draws on a new bitmap each frame; it keeps the last frame's. */
	public static final class BitmapSurface extends Surface {
		private final int width;
		private final int height;
		public Bitmap bitmap;
		public Canvas lastFrame;
		public int frames;

		BitmapSurface(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public Canvas lockCanvas(Rect inOutDirty) {
			frames++;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return lastFrame = new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	/**
	 * Attaches a wallpaper engine as the wallpaper host does, gives it a surface of the size and
	 * makes it visible; the engine draws its first frame at once.
	 */
	public static BitmapSurface attach(WallpaperService.Engine engine, int width, int height) {
		ReflectionHelpers.setField(engine, "mCaller", new HandlerCaller(RuntimeEnvironment.getApplication(),
				Looper.getMainLooper(), message -> { }, true));
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		BaseSurfaceHolder holder = ReflectionHelpers.getField(engine, "mSurfaceHolder");
		BitmapSurface surface = new BitmapSurface(width, height);
		holder.mSurface = surface;
		holder.setSurfaceFrameSize(width, height);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return surface;
	}

	/** Shadow of SurfaceView whose holder draws on a bitmap once the host gives it a surface. */
	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView {
		private final BitmapHolder holder = new BitmapHolder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** A SurfaceView's holder that draws on a new bitmap each frame while the surface exists. */
	public static final class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/** The last frame drawn whole, its pixels and its canvas; a frame being drawn is not shown here. */
		public volatile Bitmap bitmap;
		public volatile Canvas lastFrame;
		public volatile int frames;
		private Bitmap drawing;

		@Override
		public Canvas lockCanvas() {
			if (bitmap == null) {
				return null;
			}
			drawing = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			bitmap = drawing;
			lastFrame = canvas;
			frames++;
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	/** Gives a SurfaceView a surface of the size, as the window does when the view is shown. */
	public static BitmapHolder createSurface(SurfaceView view, int width, int height) {
		BitmapHolder holder = (BitmapHolder) view.getHolder();
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		return holder;
	}

	/** Takes a SurfaceView's surface away, as the window does when the view goes. */
	public static void destroySurface(SurfaceView view) {
		BitmapHolder holder = (BitmapHolder) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		holder.bitmap = null;
	}

	/** Runs the main looper in 33 ms steps until the condition holds, giving background threads time. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.nanoTime() + timeoutMillis * 1_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			Thread.sleep(10);
		}
		return true;
	}

	/** What an activity's window shows, drawn on a bitmap. */
	public static Bitmap capture(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
