/*
 * Animates a live wallpaper sky that follows the time of day and the weather. Each engine draws a
 * pre-rendered background, then a moon or sun, then scrolling cloud layers or rain or snow, then a
 * weather panel with icon, place name, temperature and update time. Frames run on the engine's
 * Handler every 33 ms while it is visible; each frame first updates the time slot, may start a
 * weather fetch and handles a finished fetch before drawing. Fetches run on a separate thread:
 * getWeatherXML reuses a cached XML file in internal storage or downloads a new one, parseXml
 * reads four values from it, and the weather code is mapped to one of four weather modes. The two
 * threads share plain fields, and weatherModeResultFlag marks a finished fetch for
 * checkUpdateSuccess on the drawing side. A change of time slot or weather mode calls initScreen,
 * which runs getBgMode, getCloudMode and getMoonMode in that order, because each choice reads the
 * one before, and then reloads the matching bitmaps.
 */
package jp.co.calnonex.weatherskylivewallpaper;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Random;

import jp.profilepassport.android.PPSDKManager;
import jp.profilepassport.android.PPSDKManagerListener;
import jp.profilepassport.android.logger.PPLogger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Wallpaper service that hands out a new drawing engine for each wallpaper instance; the file-name
 * constants are shared with the engine's cache code.
 */
public class WeatherSkyLiveWallpaper extends WallpaperService {
	/**
	 * Cached weather XML in internal storage. It is rewritten after each successful download and
	 * read back while the cache is still valid.
	 */
	public static final String XML_NAME = "wwo_result.xml";
	public static final String UP_DATA_NAME = "update_result.xml";
	/**
	 * Companion file to XML_NAME holding three lines: download time in milliseconds, latitude and
	 * longitude. getWeatherXML compares them to decide whether the cache can be reused.
	 */
	public static final String UPDATE_NAME = "update_time";

	/**
	 * Preferences file opened in private mode by the engine; it holds the settings and the stored
	 * download counter.
	 */
	public static final String SHARED_PREFS_NAME = "jp.co.calnonex.weatherskylivewallpaper";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each engine is built from the service's resources and loads its first images in the
		// constructor, before any surface size is known.
		return new WeatherSkyWallpaperEngine(getResources());
	}
	
	

	/**
	 * Drawing engine that also listens for preference changes and for the start results of the
	 * PPSDKManager service.
	 */
	public class WeatherSkyWallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			PPSDKManagerListener {
		
		private SharedPreferences prefs;
		/**
		 * Created with the engine, so drawThread runs on the thread that built the engine;
		 * drawFrame keeps re-posting it, which forms the animation loop.
		 */
		private final Handler handler = new Handler();

		private final Runnable drawThread = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Delay in milliseconds between frames, roughly 30 frames per second.
		 */
		private long delayTime = 33;
		private boolean visible;

		private Bitmap starImage1;
		private Bitmap starImage2;
		private Bitmap bgImage;
		/**
		 * bgXOffset is the latest pixel offset from onOffsetsChanged and bgXOffsetLast is the
		 * value seen by the previous frame. Their difference is added to the cloud speed, so
		 * clouds react to home screen swipes.
		 */
		private float localLongitude, localLatitude, bgXOffset = 0,
				bgXOffsetLast = 0;
		/**
		 * Vertical shift, in unscaled 480-wide units, that centres the 854-high background on the
		 * screen. For a 1080x2340 portrait screen imgScale is 2.25, 2340 / 2.25 = 1040, and (1040
		 * - 854) / 2 gives 93.
		 */
		private int bgYOffset;
		/**
		 * Last downloaded weather icon. It is kept so checkReloadButton can rebuild wIconDrawable
		 * after the reload icon has been shown, and it is recycled at the start of each icon
		 * download.
		 */
		private Bitmap weatherIconBuffer;
		/**
		 * Scratch bitmap for decoding resources before they are scaled or rotated; loadMoonImage
		 * recycles whatever it holds.
		 */
		private Bitmap cloudBuffer;
		/**
		 * Stored request counter that chooses between the two query URLs. At 0 the first URL is
		 * used and the counter becomes 1; counts 1 to 5 use the second URL. The step from 5 to 6
		 * exceeds WWO_FREE_API_MAX and wraps to 0, so one request in six goes to the first URL.
		 */
		private int wwoDownloadCount;

		// ---
		private Calendar cal;
		private static final int FRAME_PER_SEC_FAST = 30;

		public static final int INFO_FONT_0_L = 24;
		public static final int INFO_FONT_1_L = 32;
		public static final int INFO_FONT_0_S = 16;
		public static final int INFO_FONT_1_S = 22;

		/**
		 * Number of snowflakes; every snow array below has this length.
		 */
		private static final int SNOW_NUM = 40;

		/**
		 * Side of the square weather, reload and progress icons, in scaled canvas units;
		 * touchIconCheck uses the same box for hits.
		 */
		private static final int ICON_SIZE = 64;

		/**
		 * Top of the weather panel in scaled canvas units, before weatherInfoYOffset is added.
		 */
		private static final int INFO_Y = 50;

		/**
		 * Width each cloud layer is scaled to in loadCloudImage. Scroll offsets wrap by this
		 * amount so that a second copy tiles without a gap.
		 */
		private static final float CLOUD_IMG_WIDTH = 960f;

		// ---
		private static final int BG_IMG_WIDTH = 480;
		private static final int BG_IMG_HEIGHT = 854;
		/**
		 * Set to true by the constructor on API level 11 or later.
		 */
		private boolean androidTab = false;
		/**
		 * Number of entries in bgResId; loadBgImage clamps its index into 0..BG_NUM-1.
		 */
		private static final int BG_NUM = 14;
		/**
		 * Screen pixels per unit of the 480-wide design: the short screen side divided by 480, set
		 * in onSurfaceChanged.
		 */
		private float imgScale = 1.0f;
		
		/**
		 * 0 follows the clock; any other value fixes the time slot. With twitLock the slot is
		 * timeSlotLock - 1, otherwise it is rounded down to an even slot. A value of 4 gives slot
		 * 3 (sunset) with twitLock and slot 2 (day) without it.
		 */
		private int timeSlotLock = 0;
		private boolean twitLock = false;

		private int width = 480;
		private int height = 854;

		/**
		 * Current time packed as hour * 100 + minute, so 16:45 becomes 1645 and getTimeMode can
		 * compare plain numbers.
		 */
		private int clockHM;

		/**
		 * Time slot: 0 night, 1 sunrise, 2 day, 3 sunset. timeModeLast lets drawFrame reload
		 * images only when the slot changes.
		 */
		private int timeMode;
		private int timeModeLast;

		/**
		 * 0 sunny, 1 cloudy, 2 rain, 3 snow, written by the fetch thread. drawFrame compares it
		 * with weatherModeLast to trigger initScreen.
		 */
		private int weatherMode;
		private int weatherModeLast;
		/**
		 * Hours between scheduled weather refreshes.
		 */
		private float weatherInterval;
		/**
		 * Set when a fetch starts. It is cleared when the icon has loaded, the download fails or
		 * checkUpdateSuccess handles the result. While set, the panel shows the spinner and a tap
		 * does not start another reload.
		 */
		private boolean weatherLoadingFlag;
		private boolean orientationVertical;

		/**
		 * Index into bgResId chosen by getBgMode; getCloudMode and getMoonMode branch on it.
		 */
		private int bgIndex = 0;
		/**
		 * Spinner step 0..11, advanced once for each drawn progress icon.
		 */
		private int loadProgress;
		/**
		 * Time the last fetch result was handled, packed as hour * 100 + minute and shown as the
		 * update time.
		 */
		private int lastUpdateHM;

		/**
		 * Cloud set: 1..15 for layered clouds, 16 for rain, 17 for snow. drawFrame uses cloudMode
		 * - 1 to index the cloudYOffset tables.
		 */
		private int cloudMode;
		/**
		 * Base cloud speed in units per frame, from the speed setting. cloudAccel is the speed
		 * used in the current frame after the swipe correction.
		 */
		private float cloudSpeed = 1.0f;
		private float cloudAccel = 1.0f;
		/**
		 * Moon or sun overlay, null when getMoonMode picked 0; its offsets are in unscaled units.
		 */
		private BitmapDrawable moonDrawable;
		private int moonMode;
		private int moonXOffset;
		private int moonYOffset;

		/**
		 * Background resources in the order that the index ranges of getBgMode expect: 0-2 night,
		 * 3-6 sunrise, 7-10 day, 11-13 sunset.
		 */
		private int[] bgResId = { R.drawable.bg_night_sky_1,
				R.drawable.bg_night_sky_2, R.drawable.bg_night_sky_3,
				R.drawable.bg_sunrise_1, R.drawable.bg_sunrise_2,
				R.drawable.bg_sunrise_4, R.drawable.bg_sunrise_5,
				R.drawable.bg_blue_sky_1, R.drawable.bg_blue_sky_2,
				R.drawable.bg_blue_sky_3, R.drawable.bg_blue_sky_5,
				R.drawable.bg_sunset_2, R.drawable.bg_sunset_3,
				R.drawable.bg_sunset_4 };

		/**
		 * Up to three scrolling cloud layers. In rain mode cloudImage1 is the rain texture; in
		 * snow mode cloudImage1 and cloudImage2 are the full-size and half-size flakes.
		 */
		private Bitmap cloudImage1;
		private Bitmap cloudImage2;
		private Bitmap cloudImage3;

		/**
		 * Per-flake state for snow mode: picture choice, position, speeds and sway phase, all
		 * indexed by flake number.
		 */
		private int[] snowPicId = new int[SNOW_NUM];

		private int[] snowXOffset = new int[SNOW_NUM];
		private int[] snowYOffset = new int[SNOW_NUM];
		private float[] snowXSpeed = new float[SNOW_NUM];
		private float[] snowYSpeed = new float[SNOW_NUM];
		private float[] snowXDeg = new float[SNOW_NUM];

		/**
		 * Horizontal scroll positions of the three cloud layers. They are wrapped by one image
		 * width whenever they leave the range -960..0.
		 */
		private float cloudXOffset1;
		private float cloudXOffset2;
		private float cloudXOffset3;

		/**
		 * Source window into the rain texture and the target rectangle, both rebuilt each frame in
		 * rain mode.
		 */
		private Rect rainSrc, rainDst;

		/**
		 * Vertical position of each cloud layer for each cloud set, in unscaled units. Entry
		 * cloudMode - 1 is used, so the 17 entries cover sets 1 to 17.
		 */
		private int[] cloudYOffset1 = { 0, 0, 0, 0, 94, 89, 5, 217, 384, 0, 36,
				217, 30, 0, 0, 0, 0 };
		private int[] cloudYOffset2 = { 0, 346, 176, 0, 0, 0, 0, 29, 0, 0, 0,
				29, 0, 0, 0, 0, 0 };
		private int[] cloudYOffset3 = { 0, 0, 265, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0 };
		/**
		 * Drawn again every frame in night sets 2 and 3. Values 1 and 2 each come up with chance
		 * 1/15 and draw a star overlay; any other value draws the plain night layer, so the
		 * overlays appear only in occasional frames.
		 */
		private int starIndex;

		/**
		 * nowTimeMillis is when the current refresh period began and upTimeMillis is when the next
		 * refresh is due. lastUpdateMillis is when the last fetch started or ended, and feeds a
		 * 10-second guard.
		 */
		private long nowTimeMillis = 0;
		private long upTimeMillis = 0;
		private long lastUpdateMillis = 0;

		private boolean use24Hour = true;

		/**
		 * Weather codes sorted into the four weather modes. The four lists share no code, and a
		 * code found in none of them is reported as unknown.
		 */
		private int[] weatherCodeListSunny = { 113, 116, 119 };
		private int[] weatherCodeListCloudy = { 122, 143, 248, 260 };
		private int[] weatherCodeListRainy = { 176, 200, 263, 266, 293, 296,
				299, 302, 305, 308, 353, 356, 359, 386, 389, 392 };
		private int[] weatherCodeListSnow = { 179, 182, 185, 227, 230, 281,
				284, 311, 314, 317, 320, 323, 326, 329, 332, 335, 338, 350,
				362, 365, 368, 371, 374, 377, 395 };

		/**
		 * Place name shown in the panel; an empty setting is replaced with a default string from
		 * resources.
		 */
		private String locationString = "";
		/**
		 * Panel text lines. Besides temperatures they hold "Loading..." and error texts. The Buf
		 * fields receive parsed values, which are copied here only after a fetch has fully
		 * succeeded.
		 */
		private String tempC = "";
		private String tempF = "";
		private String tempCBuf;
		private String tempFBuf;
		/**
		 * Both are cleared before each parse and after a failed download; getWeatherMode treats a
		 * null code as missing.
		 */
		private String weatherIconUrl = null;
		private String weatherCode = null;

		/**
		 * weatherModeResult holds whether the last fetch succeeded. weatherModeResultFlag is
		 * raised by the fetch thread when it ends and lowered by checkUpdateSuccess once handled.
		 */
		private boolean weatherModeResult;
		private boolean weatherModeResultFlag = false;
		/**
		 * Lets weatherUpdate start at most one fetch each time the due time passes. It is set
		 * again on any frame before the due time.
		 */
		private boolean weatherUpdateFlag = true;
		/**
		 * Retries left after a failed fetch, refilled from retryCounterDefault; retryInterval is
		 * in minutes.
		 */
		private int retryCounterDefault = 5;
		private int retryCounter = retryCounterDefault;
		private int retryInterval = 10;
		/**
		 * HTTP timeouts in seconds, multiplied by 1000 in getHttp. A value of 0 makes
		 * HttpURLConnection wait without limit.
		 */
		private int connectTimeoutSec = 10;
		private int readTimeoutSec = 10;
		/**
		 * Query tails appended after "latitude,longitude"; each header and footer pair forms one
		 * request URL.
		 */
		private static final String WWO_URL_FOOTER_SUB ="&format=xml&num_of_days=1&key=YOUR_PREMIUM_API_KEY&feedkey=YOUR_FEED_KEY";
		private static final String WWO_URL_FOOTER ="&format=xml&num_of_days=1&key=YOUR_FREE_API_KEY";
		 private static final String WWO_URL_HEADER =
		 "http://api.worldweatheronline.com/free/v1/weather.ashx?q=";
		private static final String WWO_URL_HEADER_SUB =
		  "http://www.worldweatheronline.com/feed/premium-weather-v2.ashx?q=";
		/**
		 * Highest value of wwoDownloadCount before it wraps to 0.
		 */
		private static final int WWO_FREE_API_MAX =5;
		/**
		 * Selects the message that setErrorMessage sets. getWeatherXML keeps code 5 instead of
		 * replacing it with the generic download failure.
		 */
		private byte errCode;
		private boolean showWeatherFlag = true;
		/**
		 * 1 shows Fahrenheit; any other value shows Celsius.
		 */
		private int tempUnit = 0;
		private BitmapDrawable wIconDrawable;
		private BitmapDrawable rIconDrawable;
		/**
		 * The first tap on the icon shows the reload icon and records reloadButtonShowMillis. A
		 * second tap starts a fetch, and checkReloadButton hides the icon after 3000 ms.
		 */
		private boolean reloadButtonShow;
		private long reloadButtonShowMillis;
		/**
		 * Extra downward shift of the panel, applied only in portrait.
		 */
		private int weatherInfoYOffset;

		/**
		 * Single generator shared by image choice, star overlays and snow.
		 */
		private Random rand = new Random();
		private Paint paint;
		/**
		 * Font sizes: size 0 is for the place name and update time, size 1 for the temperature
		 * line; both are set from the size setting.
		 */
		private int weatherInfoFontSize0;
		private int weatherInfoFontSize1;
		/**
		 * 64x64 RGB_565 bitmap that getProgressIcon redraws on each loading frame. It has no
		 * alpha, so it shows as a grey square.
		 */
		private Bitmap progressIcon;

		public WeatherSkyWallpaperEngine(Resources res) {
			super();
			System.gc();
			timeMode = 0;
			cloudXOffset1 = 0f;
			cloudXOffset2 = 0f;
			cloudXOffset3 = 0f;
			// The time slot must be known first: getBgMode reads timeMode, and the cloud and moon
			// choices then read bgIndex and cloudMode in turn.
			getTimeMode();
			weatherMode = 0;
			getBgMode();
			getCloudMode();
			getMoonMode();
			// Loaded at the default 480x854 size with the orientation flag still false.
			// onSurfaceChanged reloads them through initScreen once the real size is known.
			loadMoonImage(moonMode, res);
			loadCloudImage(cloudMode, res);
			loadBgImage(bgIndex, res);

			timeModeLast = timeMode;
			weatherModeLast = weatherMode;
			weatherInterval = 8;
			weatherLoadingFlag = false;

			// Unknown-weather symbol, shown until the first icon download.
			Bitmap bmp = BitmapFactory.decodeResource(res,
					R.drawable.wsymbol_9999_unknown, null);
			wIconDrawable = new BitmapDrawable(getResources(), bmp);
			wIconDrawable.setBounds(0, 0, wIconDrawable.getBitmap().getWidth(),
					wIconDrawable.getBitmap().getHeight());
			reloadButtonShow = false;
			createReloadIcon();

			// Reused buffer for the spinner, so getProgressIcon draws into it instead of creating
			// a bitmap every frame.
			progressIcon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE,
					Bitmap.Config.RGB_565);

			// 雪表示用データ初期化
			int i;
			// Flakes start at random spots in the default 480x854 area; initScreen spreads them
			// again over the real size.
			for (i = 0; i < SNOW_NUM; i++) {
				snowPicId[i] = rand.nextInt(2);
				snowXOffset[i] = rand.nextInt(width);
				snowYOffset[i] = rand.nextInt(height);
				snowXSpeed[i] = 0;
				// Fall speed between 3 and 9.6 units per frame.
				snowYSpeed[i] = (6.6f * rand.nextFloat()) + 3f;
				snowXDeg[i] = 3.14f * 2f * rand.nextFloat();
			}

			// These seed coordinates differ from the preference defaults read below. Unless the
			// stored position equals these exact values, the first preference read sees a change
			// and starts a fetch.
			this.localLatitude = 35.609715f;
			this.localLongitude = 139.7497f;

			// 天気情報文字サイズ変更
			weatherInfoFontSize0 = INFO_FONT_0_L;
			weatherInfoFontSize1 = INFO_FONT_1_L;

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				androidTab = true;
			}
			// 設定読み込み
			prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			// The method ignores the key and reads every setting, so calling it here with null
			// loads the initial configuration.
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Needed for the tap-to-reload icon handled in onTouchEvent.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removes the pending frame so no draw runs after the engine is gone, then stops
			// listening for settings.
			handler.removeCallbacks(drawThread);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visibleNow) {

			// drawFrame re-posts itself only while visible is true, so showing starts the loop and
			// hiding cancels the pending frame.
			visible = visibleNow;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawThread);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Requests a 32-bit RGBA surface instead of the default format.
			holder.setFormat(PixelFormat.RGBA_8888);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			super.onSurfaceChanged(holder, format, w, h);
			// Stops the running loop; the drawFrame call at the end restarts it at the new size.
			handler.removeCallbacks(drawThread);
			width = w;
			height = h;

			imgScale = 1.0f;
			// Portrait scales the design by screen width, and bgYOffset centres the 854-high
			// background vertically.
			if (height > width) {
				imgScale = width / (float) BG_IMG_WIDTH;
				orientationVertical = true;
				if (androidTab == false) {
					bgYOffset = (int) ((height / imgScale - BG_IMG_HEIGHT) / 2);
				} else {
					bgYOffset = (int) ((height / imgScale - BG_IMG_HEIGHT) / 2);
				}
			} else {
				// Landscape scales by screen height and takes the centring offset along the width.
				// For 2340x1080, imgScale is 1080 / 480 = 2.25 and bgYOffset is (1040 - 854) / 2 =
				// 93.
				imgScale = height / (float) BG_IMG_WIDTH;
				orientationVertical = false;
				if (androidTab == false) {
					bgYOffset = (int) ((width / imgScale - BG_IMG_HEIGHT) / 2);
				} else {
					bgYOffset = (int) ((width / imgScale - BG_IMG_HEIGHT) / 2);
				}
			}

			cloudAccel = 1.0f;
			// Matching the last offset avoids a speed jump on the first frame after a resize.
			bgXOffsetLast = bgXOffset;
			// Same slot selection as in drawFrame, done here so that initScreen picks images for
			// the right slot.
			if (timeSlotLock == 0) {
				getTimeMode();
			} else {
				// 時間帯固定設定
				if (twitLock) {
					timeMode = timeSlotLock - 1;
				} else {
					timeMode = ((timeSlotLock - 1) / 2) * 2;
				}
			}
			// Reloads the bitmaps at the new size, since bgImage is rendered to the exact screen
			// dimensions.
			initScreen();
			timeModeLast = timeMode;

			drawFrame();
			
		}

		/**
		 * Picks a new random background, cloud set and moon for the current slot and weather,
		 * reloads their bitmaps and scatters the snowflakes again. Called on resize and whenever
		 * the slot or weather mode changes.
		 */
		public void initScreen() {
			getBgMode();

			getCloudMode();
			getMoonMode();
			loadMoonImage(moonMode, getResources());
			loadCloudImage(cloudMode, getResources());
			loadBgImage(bgIndex, getResources());
			int i;
			int w = width;
			int h = height;
			// Random.nextInt needs a positive bound, so a surface size of 0 falls back to the
			// default 480x854.
			if (w < 1) {
				w = 480;
			}
			if (h < 1) {
				h = 854;
			}
			for (i = 0; i < SNOW_NUM; i++) {
				snowPicId[i] = rand.nextInt(2);
				snowXOffset[i] = rand.nextInt(w);
				snowYOffset[i] = rand.nextInt(h);
				snowXSpeed[i] = 0;
				snowYSpeed[i] = (6.6f * rand.nextFloat()) + 3f;
				snowXDeg[i] = 3.14f * 2f * rand.nextFloat();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the loop when the surface goes away; setting visible to false keeps a frame
			// already running from re-posting itself.
			visible = false;
			handler.removeCallbacks(drawThread);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixcels) {
			// Only stored here. drawFrame turns the change between frames into extra cloud speed
			// instead of scrolling the background.
			bgXOffset = xPixelOffset;
		}

		/**
		 * Draws one frame and schedules the next. It updates the time slot, lets weatherUpdate
		 * start a fetch, handles a finished fetch and the reload timeout, and reloads images when
		 * the slot or weather changed. It then draws the background, night layer, moon, clouds or
		 * precipitation, and the weather panel.
		 */
		private synchronized void drawFrame() {

			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			try {
				// lockCanvas returns null when the surface is not ready; the frame is then
				// skipped, but the loop still re-posts.
				c = holder.lockCanvas();
				if (c != null) {
					if (timeSlotLock == 0) {
						getTimeMode();
					} else {
						// 時間帯固定設定
						if (twitLock) {
							timeMode = timeSlotLock - 1;
						} else {
							timeMode = ((timeSlotLock - 1) / 2) * 2;
						}
					}

					if (timeMode != timeModeLast) {
						initScreen();
						timeModeLast = timeMode;
					}
					// 更新間隔が経過したら天気情報を更新する
					weatherUpdate();
					// 天気情報更新判定
					checkUpdateSuccess();
					checkReloadButton();
					// weatherMode is written by the fetch thread, so a change shows up here on a
					// later frame.
					if (weatherMode != weatherModeLast) {
						initScreen();
						weatherModeLast = weatherMode;
					}
					// 背景描画

					paint = new Paint();
					paint.setFilterBitmap(true);
					paint.setDither(true);
					// The background is rendered at screen size and drawn before scaling. tiles
					// becomes 2 in landscape, which widens the area the cloud copies must cover to
					// 960 units.
					int tiles = 1;
					if (orientationVertical) {
						c.drawBitmap(bgImage, 0f, 0f, paint);
					} else {
						c.drawBitmap(bgImage, 0f, 0f, paint);
						tiles = 2;
					}
					// From here on, drawing uses unscaled design units; with imgScale 2.25, one
					// unit is 2.25 screen pixels.
					c.scale(imgScale, imgScale);

					// Night sets 2 and 3 draw their third layer here, behind the moon, and skip it
					// in the layer-3 block below.
					if (cloudMode == 3 || cloudMode == 2) { // 最初に夜の雲を書く
						starIndex = rand.nextInt(15);
						if (starIndex == 1 || starIndex == 2) {
						} else {
							starIndex = 0;
						}
						switch (starIndex) {
						case 1:
							if (starImage1 != null) {
								c.drawBitmap(starImage1, 0f, 0f, null);
							}
							break;
						case 2:
							if (starImage2 != null) {
								c.drawBitmap(starImage2, 0f, 0f, null);
							}
							break;
						default:
							if (cloudImage3 != null) {
								c.drawBitmap(cloudImage3, 0f, 0f, null);
							}
							break;
						}
					}

					// Portrait adds bgYOffset so the moon stays in place relative to the centred
					// background; landscape draws at the raw offsets.
					if (moonDrawable != null) {
						if (orientationVertical) {
							c.save();
							c.translate(moonXOffset, moonYOffset + bgYOffset);
							moonDrawable.draw(c);
							c.restore();
						} else {
							c.save();
							c.translate(moonXOffset, moonYOffset);
							moonDrawable.draw(c);
							c.restore();
						}
					}

					// 雲スクロール速度の補正(Offsetの移動と雲の移動の差が早すぎる場合は、雲の速度を加算・減算する)
					cloudAccel = cloudSpeed + bgXOffsetLast - bgXOffset;
					if (cloudAccel > 10f) {
						cloudAccel = 10f;
					}
					if (cloudAccel < -10f) {
						cloudAccel = -10f;
					}
					bgXOffsetLast = bgXOffset;
					if (cloudMode < 16) {

						// 雲1
						if (cloudImage1 != null) {
							// Keeps the offset at 0 or less, so the first copy starts at or left
							// of the screen edge.
							if (cloudXOffset1 > 0) {
								cloudXOffset1 -= CLOUD_IMG_WIDTH;
							}
							c.drawBitmap(cloudImage1, cloudXOffset1,
									cloudYOffset1[cloudMode - 1] + bgYOffset,
									null);

							// When the first copy ends left of the right edge, a second copy is
							// drawn after it. With tiles 1 and offset -600, -600 < 480 - 960, so a
							// copy is drawn at 360.
							if (cloudXOffset1 < BG_IMG_WIDTH * tiles
									- CLOUD_IMG_WIDTH) {
								c.drawBitmap(cloudImage1, cloudXOffset1
										+ CLOUD_IMG_WIDTH,
										cloudYOffset1[cloudMode - 1]
												+ bgYOffset, null);
							}
							// The three layers move at 1, 2 and 3 times cloudAccel, which gives a
							// parallax effect. Passing -960 wraps the offset back by one image
							// width.
							cloudXOffset1 -= 1.0f * cloudAccel;
							if (cloudXOffset1 < -CLOUD_IMG_WIDTH) {
								cloudXOffset1 += CLOUD_IMG_WIDTH;
							}
						}

						// 雲2
						if (cloudImage2 != null) {
							if (cloudXOffset2 > 0) {
								cloudXOffset2 -= CLOUD_IMG_WIDTH;
							}
							c.drawBitmap(cloudImage2, cloudXOffset2,
									cloudYOffset2[cloudMode - 1] + bgYOffset,
									null);
							if (cloudXOffset2 < BG_IMG_WIDTH * tiles
									- CLOUD_IMG_WIDTH) {
								c.drawBitmap(cloudImage2, cloudXOffset2
										+ CLOUD_IMG_WIDTH,
										cloudYOffset2[cloudMode - 1]
												+ bgYOffset, null);
							}

							cloudXOffset2 -= 2.0f * cloudAccel;
							if (cloudXOffset2 < -CLOUD_IMG_WIDTH) {
								cloudXOffset2 += CLOUD_IMG_WIDTH;
							}
						}

						// 雲3
						if (cloudImage3 != null && cloudMode != 3
								&& cloudMode != 2) {
							if (cloudXOffset3 > 0) {
								cloudXOffset3 -= CLOUD_IMG_WIDTH;
							}
							c.drawBitmap(cloudImage3, cloudXOffset3,
									cloudYOffset3[cloudMode - 1] + bgYOffset,
									null);
							if (cloudXOffset3 < BG_IMG_WIDTH * tiles
									- CLOUD_IMG_WIDTH) {
								c.drawBitmap(cloudImage3, cloudXOffset3
										+ CLOUD_IMG_WIDTH,
										cloudYOffset3[cloudMode - 1]
												+ bgYOffset, null);
							}
							cloudXOffset3 -= 3.0f * cloudAccel;
							if (cloudXOffset3 < -CLOUD_IMG_WIDTH) {
								cloudXOffset3 += CLOUD_IMG_WIDTH;
							}
						}
						// 雲補正
						if (Math.round(cloudAccel * 100f) != 100) {
							if (cloudAccel > cloudSpeed) {
								cloudAccel -= 0.1f;
							} else {
								cloudAccel += 0.1f;
							}
						} else {
							cloudAccel = cloudSpeed;
						}
					}

					// Rain: a random window of the rain texture is stretched over the screen each
					// frame, so the streaks jump from frame to frame.
					if (cloudMode == 16) {
						if (cloudImage1 != null) {
							// Math.max keeps the bound positive. On a 1080x2340 portrait screen at
							// scale 2.25, x ranges over 0..419 (900 - 480), while 900 - 1040 is
							// negative, so y gets bound 1 and is always 0.
							int cx = rand.nextInt(Math.max(1, 900 - (int) (width / imgScale)));
							int cy = rand
									.nextInt(Math.max(1, 900 - (int) (height / imgScale)));
							rainSrc = new Rect(cx, cy, width + cx, height + cy);
							rainDst = new Rect(0, 0, width, height);
							c.drawBitmap(cloudImage1, rainSrc, rainDst, null);
						}				
					}
					
					if (cloudMode == 17) {
						if (cloudImage1 != null) {
							
							for (int i = 0; i < SNOW_NUM; i++) {
								// Fall speed drifts by -0.01 to +0.09 per frame.
								snowYSpeed[i] += rand.nextFloat() * 0.1f - 0.01f;
								snowYOffset[i] += snowYSpeed[i];

								// A flake faster than 9.6 units per frame slows by 1 to 5.6.
								if (snowYSpeed[i] > 9.6f) {
									snowYSpeed[i] -= rand.nextFloat() * 4.6f + 1.0f;
								}
								// Sideways sway of up to 5 units. The phase grows by pi/90 per
								// frame, so one full swing takes 180 frames.
								snowXOffset[i] += (snowXSpeed[i] + Math.sin(snowXDeg[i]) * 5.0);
								snowXDeg[i] += Math.PI / 90.0;
								if (snowXDeg[i] > Math.PI * 2.0) {
									snowXDeg[i] -= Math.PI * 2.0;
								}

								// Any horizontal push decays toward 0 by 1 per frame.
								if (snowXSpeed[i] > 0) {
									snowXSpeed[i] -= 1.0f;
								}
								if (snowXSpeed[i] < 0) {
									snowXSpeed[i] += 1.0f;
								}

								// A flake 21 units past the bottom restarts just above the top
								// with a new column and picture.
								if (snowYOffset[i] > height + 21) {
									snowYOffset[i] = -21;
									snowXOffset[i] = rand.nextInt(width);
									snowPicId[i] = rand.nextInt(2);
								}
								// Horizontal wrap with a 21-unit margin on each side: at width
								// 480, x = 502 becomes 502 - 522 = -20.
								if (snowXOffset[i] > width + 21) {
									snowXOffset[i] -= width + 42;
								}
								if (snowXOffset[i] < -21) {
									snowXOffset[i] += width + 42;
								}
								// Picture 1 is the half-size flake; any other value uses the
								// full-size one.
								switch (snowPicId[i]) {
								case 1:
									c.drawBitmap(cloudImage2, snowXOffset[i],
											snowYOffset[i], null);

									break;
								default:
									c.drawBitmap(cloudImage1, snowXOffset[i],
											snowYOffset[i], null);
									
									break;
								}
							}
						}
					}

					if (showWeatherFlag) {
						int wy;
						if (orientationVertical) {
							wy = weatherInfoYOffset;
						} else {
							wy = 0;
						}
						// Order of precedence: the spinner while loading, else the reload icon
						// while shown, else the weather icon.
						if (weatherLoadingFlag) {
							getProgressIcon();
							c.drawBitmap(progressIcon, 50f,
									wy + INFO_Y, null);
						}else if(reloadButtonShow) {
							Matrix mDraw = new Matrix();
							mDraw.setTranslate(50f, wy + INFO_Y);
							c.save();
							c.concat(mDraw);
							rIconDrawable.draw(c);
							c.restore();								
						}else if (wIconDrawable != null) {
							Matrix mDraw = new Matrix();
							mDraw.setTranslate(50f, wy + INFO_Y);
							c.save();
							c.concat(mDraw);
							// An exception while drawing the icon is printed, and the rest of the
							// panel still draws.
							try {
								wIconDrawable.draw(c);
							} catch (Exception e) {
								e.printStackTrace();
							}
							c.restore();
						}

						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setTextSize(weatherInfoFontSize0);
						paint.setTextAlign(Paint.Align.LEFT); // 左寄せ
						paint.setColor(0xffffffff); // 白
						float ascent = paint.ascent();
						
						// Shrinks the place name horizontally to fit in 290 units. Widths are
						// summed into an int, truncating at each step, so a name measuring 362
						// gets a scale of about 0.8. An empty name gives 290 / 0, which is
						// infinity and is capped to 1.
						float strWidth[] = new float[locationString.length()];
						int charNum = paint.getTextWidths(locationString, strWidth);
						int sum = 0;
						for (int i = 0; i < charNum; i++) {
							sum += strWidth[i];
						}
						float textScale = 290.0f / sum;
						if(textScale > 1.0f) textScale = 1.0f; 
						
						paint.setTextScaleX(textScale);
						// ascent is negative, so subtracting it puts the top of the text at
						// INFO_Y.
						c.drawText(locationString, 120f, INFO_Y - ascent + wy, paint);
						paint.setTextScaleX(1.0f);
						
						
						if (weatherModeResult) {
							paint.setTextSize(weatherInfoFontSize1);
							ascent = paint.ascent();						
							if(weatherLoadingFlag) {
								c.drawText(tempC, 120f, INFO_Y- ascent + weatherInfoFontSize1 + wy, paint);
							}else{
								switch (tempUnit) {
								case 1:
									c.drawText(tempF + "℉", 120f,
											INFO_Y - ascent + weatherInfoFontSize1 + wy, paint);
									break;
								default:
									c.drawText(tempC + "℃", 120f,
											INFO_Y - ascent + weatherInfoFontSize1 + wy, paint);
									break;
								}
								paint.setTextSize(weatherInfoFontSize0);
								// 1645 splits into hour 16 and minute 45. In 12-hour mode that
								// prints 04:45 PM, while 0:05 prints 12:05 AM and 12:30 stays
								// 12:30 PM.
								int lastUpdateH  = lastUpdateHM / 100;
								int lastUpdateM  = lastUpdateHM - (100 * lastUpdateH);
								String updatedString = "Updated ";
								if(use24Hour) {
									updatedString += String.format("%1$02d", lastUpdateH) + ":"+ String.format("%1$02d", lastUpdateM);
								}else{
									String ampm = " PM";
									if (lastUpdateH < 12) {
										ampm = " AM";
										if(lastUpdateH == 0) {
											lastUpdateH = 12;
										}
									}else{
										if(lastUpdateH > 12) {
											lastUpdateH = lastUpdateH - 12;
										}
									}							
									updatedString += String.format("%1$02d", lastUpdateH) + ":"+ String.format("%1$02d", lastUpdateM) + ampm;
								}
								c.drawText(updatedString, 240f, INFO_Y - ascent + weatherInfoFontSize1 + wy, paint);														
							}							
						} else {

							// Shown whenever the last fetch has not succeeded, including while one
							// is running. The two lines then hold "Loading..." or the message pair
							// from setErrorMessage.
							c.drawText(tempC, 120f, INFO_Y - ascent + weatherInfoFontSize1 + wy, paint);
							c.drawText(tempF, 120f, INFO_Y - ascent + weatherInfoFontSize0 + weatherInfoFontSize1 + wy, paint);
						}
					}
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing first ensures only one frame is pending, even when drawFrame was called
			// directly.
			handler.removeCallbacks(drawThread);
			if (visible) {
				handler.postDelayed(drawThread, delayTime);
			}

		}


		/**
		 * Logs the result only.
		 */
		@Override
		public void onSuccessServiceStart() {
			Log.d("PPSDK", "PPSDK Start success");
			
		}

		@Override
		public void onFailureServiceStart(int errCode) {
			Log.d("PPSDK", "PPSDK Start failure : " + errCode);
			
		}
		
		/**
		 * Restarts the PPSDKManager service when the result belongs to either of its two request
		 * codes; the grant arrays are not checked.
		 */
		public void onRequestPermisshinsResult(
				int requestCode,
				java.lang.String[] permissions,
				int[] grantResults) {
			if (requestCode == 62302 || requestCode == 62301) {
				PPSDKManager.serviceStartWithAppId(getApplicationContext(), "YOUR_PPSDK_APP_ID", this);
			}
		}

		/**
		 * Reads every setting again, whatever key changed, and starts or stops the PPSDKManager
		 * service and logger from the opt-in flag. It then applies the side effects: a new
		 * interval reschedules the refresh, new coordinates start a fetch, and changed retry
		 * settings reschedule the retry after a failed fetch.
		 */
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			
			Log.d("Weather","onSharedPreferenceChanged()");

			String ppKey = getResources().getString(R.string.optin_license_key);
			boolean ppOptin = sharedPreferences.getBoolean(ppKey, false);
			if (ppOptin) {

				PPSDKManager.serviceStartWithAppId(getApplicationContext(), "YOUR_PPSDK_APP_ID", this);
				PPLogger.getLogger(getApplicationContext()).start();

			} else {
				PPLogger.getLogger(getApplicationContext()).stop();
				PPSDKManager.serviceStop(getApplicationContext());
			}
			Log.d("PPSDK", "isServiceStarted : " + PPSDKManager.isServiceStarted(getApplicationContext()));					

			// Saved to tell whether this call changed the coordinates.
			float localLatitudeLast = localLatitude;
			float localLongitudeLast = localLongitude;
																									
			// 雲のスクロール速度
			int animSpeed = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key1), "1"));
			// Stored as a string like the other list settings, so Integer.parseInt throws
			// NumberFormatException on a non-numeric value. drawFrame and onSurfaceChanged turn it
			// into a time slot.
			timeSlotLock = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key2), "0"));
			
			twitLock = sharedPreferences
					.getBoolean(getResources().getString(
							R.string.preference_key_twit), false);

			// 緯度・経度
			this.localLatitude = sharedPreferences.getFloat(getResources()
					.getString(R.string.preference_key_latitude), 35.68138f);
			this.localLongitude = sharedPreferences.getFloat(getResources()
					.getString(R.string.preference_key_longitude), 139.76608f);
			locationString = sharedPreferences
					.getString(
							getResources().getString(
									R.string.preference_key04), "");

			// 天気情報更新間隔
			int weatherIntervalIndex = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key5), "2"));
			// 天気情報表示・非表示
			showWeatherFlag = sharedPreferences.getBoolean(getResources()
					.getString(R.string.preference_key6), true);
			tempUnit = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key7), "0"));
			use24Hour = sharedPreferences
					.getBoolean(getResources().getString(R.string.preference_key_24hour), true);
			// 天気情報文字サイズ
			int fontSizeIndex = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key14), "1"));
			// リトライ回数
			int retryCounterDefaultNew = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key9), "5"));
			// リトライインターバル
			int retryIntervalNew = Integer
					.parseInt(sharedPreferences
							.getString(
									getResources().getString(
											R.string.preference_key10), "10"));
			// 天気情報表示位置
			this.weatherInfoYOffset = sharedPreferences.getInt(getResources()
					.getString(R.string.preference_key_info_offset), 0);

			// HTTP接続タイムアウト値の取得
			String timeoutString = sharedPreferences.getString(getResources()
					.getString(R.string.preference_key11), "10");
			// A blank or unparsable value becomes 0, which means no connect timeout.
			if (timeoutString == "" || timeoutString == null) {
				timeoutString = "0";
			}
			try {
				connectTimeoutSec = Integer.parseInt(timeoutString);
			} catch (NumberFormatException e) {
				connectTimeoutSec = 0;
			}

			// HTTP読込タイムアウト値の取得
			timeoutString = sharedPreferences.getString(getResources()
					.getString(R.string.preference_key12), "10");
			if (timeoutString == "" || timeoutString == null) {
				timeoutString = "0";
			}
			try {
				readTimeoutSec = Integer.parseInt(timeoutString);
			} catch (NumberFormatException e) {
				readTimeoutSec = 0;
			}
			
			// Keeps the in-memory counter in step with the stored one; getWeatherXML also reads it
			// again before each download.
			wwoDownloadCount = sharedPreferences
					.getInt(getResources().getString(R.string.preference_key_query_wwo), 0);

			// 設定項目への様々な値をセット
			if ("".equals(locationString)) {
				locationString = getResources().getString(
						R.string.settings_summary04);
			}
			// Index 1 picks the small fonts; any other value picks the large ones.
			switch (fontSizeIndex) {
			case 1:
				weatherInfoFontSize0 = INFO_FONT_0_S;
				weatherInfoFontSize1 = INFO_FONT_1_S;
				break;
			default:
				weatherInfoFontSize0 = INFO_FONT_0_L;
				weatherInfoFontSize1 = INFO_FONT_1_L;
				break;
			}
			// 0 gives half speed, 2 gives double speed, and anything else normal speed.
			switch (animSpeed) {
			case 0:
				cloudSpeed = 0.5f;
				break;

			case 2:
				cloudSpeed = 2f;
				break;

			default:
				cloudSpeed = 1.0f;
				break;
			}

			float weatherIntervalLast = this.weatherInterval;
			// Only indexes 3 and 4 differ from the 8-hour default, giving 12 and 24 hours.
			switch (weatherIntervalIndex) {
			case 0:
				weatherInterval = 8f;
				break;
			case 1:
				weatherInterval = 8f;
				break;
			case 2:
				weatherInterval = 8f;
				break;
			case 3:
				weatherInterval = 12;
				break;
			case 4:
				weatherInterval = 24;
				break;
			case 5:
				weatherInterval = 8f;
				break;
			case 6:
				weatherInterval = 8f;
				break;
			default:
				weatherInterval = 8f;
				break;
			}
			// The new due time counts from the start of the current period: with 12 hours,
			// upTimeMillis becomes nowTimeMillis + 43,200,000.
			if (weatherInterval != weatherIntervalLast) {
				upTimeMillis = nowTimeMillis + (long) (3600000f * weatherInterval);
				Log.d("Weather","nowTimeMillis = "+nowTimeMillis);
				Log.d("Weather","upTimeMillis = "+upTimeMillis);
			}
			// A moved location fetches at once instead of waiting for the schedule.
			if (localLatitude != localLatitudeLast
					|| localLongitude != localLongitudeLast) {
				getWeatherMode();
			}
			boolean flg = false;
			if (retryIntervalNew != retryInterval) { // リトライインターバル変更あり
				flg = true;
				retryInterval = retryIntervalNew;
			}
			if (retryCounterDefaultNew != retryCounterDefault) { // リトライ回数変更あり
				flg = true;
				retryCounterDefault = retryCounterDefaultNew;
				retryCounter = retryCounterDefault;
			}
			// If the last fetch failed, the retry is rescheduled with the new settings and the
			// retry message is updated. With a 10-minute interval the retry falls 600,000 ms after
			// nowTimeMillis.
			if (weatherModeResult == false) {
				if (flg == true) {
					upTimeMillis = nowTimeMillis + (retryInterval * 60 * 1000);
					errCode = 4;
					setErrorMessage(errCode);
				}
			}
			
		}

		/**
		 * Draws one step of a spinner: twelve spokes around the icon centre, shaded from 255 down
		 * to 13 in steps of 22. The whole wheel turns 30 degrees further on each call.
		 */
		private void getProgressIcon() {

			final Canvas pCanvas = new Canvas(progressIcon);
			Paint pPaint = new Paint();
			pPaint.setAntiAlias(true);
			pPaint.setStrokeWidth(2);

			pCanvas.drawRGB(164, 164, 164);
			pCanvas.translate(ICON_SIZE / 2, ICON_SIZE / 2);
			// Step n is rotated by n * 30 + 15 degrees; the step wraps after 12 calls.
			pCanvas.rotate(loadProgress * 30 + 15);
			for (int i = 0; i < 12; i++) {
				int pColor = 255 - (i * 22);

				pCanvas.save();
				pCanvas.rotate(i * (-360 / 12));
				pPaint.setARGB(0xff, pColor, pColor, pColor);
				// Each spoke runs from radius 8 to radius 15 around the centre.
				pCanvas.drawLine(8, 0, 15, 0, pPaint);
				pCanvas.restore();
			}

			loadProgress++;
			if (loadProgress > 11) {
				loadProgress = 0;
			}
		}

		/**
		 * Draws the reload icon once into a 64x64 bitmap: an open circle of radius 16 spanning 300
		 * degrees, with a two-stroke arrowhead.
		 */
		private void createReloadIcon() {
			final int r = 16;
			Bitmap bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE,
					Bitmap.Config.RGB_565);
			Canvas rCanvas = new Canvas(bmp);
			Paint rPaint = new Paint();
			rPaint.setAntiAlias(true);
			rPaint.setStyle(Paint.Style.STROKE);
			rPaint.setStrokeWidth(6);
			rPaint.setColor(0xff000000);
			rPaint.setStrokeCap(Paint.Cap.ROUND);

			rCanvas.drawRGB(164, 164, 164);
			RectF rcF = new RectF((ICON_SIZE / 2 - r), (ICON_SIZE / 2 - r),(ICON_SIZE / 2 + r),(ICON_SIZE / 2 + r));
			
			// The arc starts at 30 degrees and sweeps 300 degrees clockwise, so it ends at 330
			// degrees.
			rCanvas.drawArc(rcF,30, 300, false, rPaint);
			// 矢印の先端位置（円弧の始点）
			float rpX = (float) Math.cos(Math.PI / 6) * r+ (ICON_SIZE / 2);
			// Together with rpX this gives about (45.9, 24), the point on the circle at 330
			// degrees around the centre (32, 32).
			float rpY = (ICON_SIZE / 2)- (float) Math.sin(Math.PI / 6) * r;

			// An 8-unit stroke from above and an 8-unit stroke from the left meet at that point to
			// form the arrowhead.
			rCanvas.drawLine(rpX, rpY - 8, rpX, rpY, rPaint);
			rCanvas.drawLine(rpX, rpY, rpX - 8, rpY, rPaint);

			rIconDrawable = new BitmapDrawable(bmp);
			rIconDrawable.setBounds(0, 0,rIconDrawable.getBitmap().getWidth(), rIconDrawable.getBitmap().getHeight());
			

		}

		/**
		 * Only finger lifts count, and only while the panel is shown. A tap on the icon shows the
		 * reload icon; a second tap while it is shown starts a fetch unless one is running; a tap
		 * elsewhere hides it.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if(showWeatherFlag) {
					if (touchIconCheck(event.getX(), event.getY())) {
						if(reloadButtonShow == false) {
							cal = Calendar.getInstance();
							reloadButtonShowMillis = cal.getTimeInMillis();
							reloadButtonShow = true;
						}else {
							reloadButtonShow = false;
							if (weatherLoadingFlag == false) {
								getWeatherMode();
							}
						}
					}else {
						reloadButtonShow = false;
					}
				}
			}
		}

		/**
		 * Called every frame. Once the reload icon has been shown for 3 seconds it is hidden, and
		 * the weather icon is rebuilt from weatherIconBuffer if one exists.
		 */
		public void checkReloadButton() {
			if (reloadButtonShow) {
				if (System.currentTimeMillis() - reloadButtonShowMillis > 3000) {
					if(weatherIconBuffer != null) {
						Bitmap bmp = Bitmap.createBitmap(weatherIconBuffer);
						wIconDrawable = new BitmapDrawable(bmp);
						wIconDrawable.setBounds(0, 0, wIconDrawable.getBitmap().getWidth(),
								wIconDrawable.getBitmap().getHeight());
					}
					reloadButtonShow = false;
				}
			}
		}
		
		/**
		 * Converts the icon box from canvas units to screen pixels. With imgScale 2.25 and no
		 * panel shift, a hit needs x and y strictly between 112.5 and 256.5.
		 */
		public boolean touchIconCheck(float touchX, float touchY) {
			boolean result = false;
			int wy;
			if (orientationVertical) {
				wy = weatherInfoYOffset;
			} else {
				wy = 0;
			}
			if(touchX > 50 * imgScale &&  touchX < (50 + ICON_SIZE) * imgScale && touchY > (wy + INFO_Y) * imgScale  && touchY < (wy + INFO_Y + ICON_SIZE) * imgScale){
				result = true;
			}
			return result;
		}
		// 天気情報の更新を行う
		public void weatherUpdate() {
			// Checked every frame. Once the due time passes, the next due time is set interval
			// hours ahead (8 hours gives 28,800,000 ms), so a fetch starts once per period. At
			// startup upTimeMillis is 0, so the first frame is already due.
			if (System.currentTimeMillis() > upTimeMillis) {
				nowTimeMillis = System.currentTimeMillis();
				upTimeMillis = nowTimeMillis + (long) (3600000f * weatherInterval);
				Log.d("Weather","nowTimeMillis = "+nowTimeMillis);
				Log.d("Weather","upTimeMillis = "+upTimeMillis);
				// The flag is cleared after a fetch starts and set again on the next frame that is
				// not yet due.
				if (weatherUpdateFlag) {
					Log.d("Weather", "weatherUpdate()");
					getWeatherMode();
					weatherUpdateFlag = false;
				}

			} else {
				weatherUpdateFlag = true;
			}
		}

		// 天気情報の更新が成功したらUIに反映する
		public void checkUpdateSuccess() {
			// Runs on the drawing thread and acts only after the fetch thread has raised
			// weatherModeResultFlag. A failure with retries left schedules a retry and shows the
			// count; a success refills the counter and reloads images for the new weather.
			if (weatherModeResultFlag) {
				weatherLoadingFlag = false;
				if (weatherModeResult == false) {
					// With 5 retries, failures show counts 5, 4, 3, 2 and 1. The sixth failure
					// resets the counter without scheduling a retry, so the next try waits for the
					// normal interval.
					if (retryCounter > 0) {
						upTimeMillis = nowTimeMillis + (retryInterval * 60 * 1000);
						errCode = 4;
						setErrorMessage(errCode);
						retryCounter--;

					} else {
						retryCounter = retryCounterDefault;
					}
				} else {

					retryCounter = retryCounterDefault;
					initScreen();
				}
				// The update time is recorded for failures too.
				cal = Calendar.getInstance();
				lastUpdateHM = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
				weatherModeResultFlag = false;
			}
		}

		// 時間帯の状態を更新する
		public void getTimeMode() {
			// With twitLock the day has four slots: night before 4:30 and from 19:30, sunrise from
			// 4:30 to 7:30, day from 7:30 to 16:30, sunset from 16:30 to 19:30. Without twitLock,
			// 6:00 to 18:00 is day and the rest is night; for example, 7:15 is sunrise with
			// twitLock and day without.
			cal = Calendar.getInstance();
			clockHM = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
			if(twitLock) {
				if (clockHM < 430)
					timeMode = 0;
				if (clockHM >= 430 && clockHM < 730)
					timeMode = 1;
				if (clockHM >= 730 && clockHM < 1630)
					timeMode = 2;
				if (clockHM >= 1630 && clockHM < 1930)
					timeMode = 3;
				if (clockHM >= 1930)
					timeMode = 0;
			}else {
				if (clockHM < 600)
					timeMode = 0;
				if (clockHM >= 600 && clockHM < 1800)
					timeMode = 2;
				if (clockHM >= 1800)
					timeMode = 0;					
			}
		}

		// 天気マップから壁紙背景IDを求める
		public void getBgMode() {
			// Chooses a background for the slot and weather, at random among those that fit. Clear
			// weather, including the negative values the fetch thread sets briefly, uses the
			// default branches: night 0 or 1, sunrise 3-5, day 7-9, sunset 11 or 12. Rain and snow
			// use 2, 6, 10 or 13, as do cloudy sunrise and day; night cloudy picks 0 or 2, sunset
			// cloudy 12 or 13. Any timeMode outside 1-3 counts as night.
			switch (timeMode) {
			default: /* night */
				switch (weatherMode) {
				case 1: /* cloudy */
					bgIndex = rand.nextInt(2);
					if (bgIndex == 1)
						bgIndex = 2;
					break;
				case 2: /* rain */
				case 3: /* snow */
					bgIndex = 2;
					break;
				default:
					bgIndex = rand.nextInt(2);
					break;
				}
				break;
			case 1: /* sunrise */
				switch (weatherMode) {
				case 1: /* cloudy */
				case 2: /* rain */
				case 3: /* snow */
					bgIndex = 6;
					break;
				default:
					bgIndex = rand.nextInt(3) + 3;
					break;
				}
				break;
			case 2: /* day */
				switch (weatherMode) {
				case 1: /* cloudy */
				case 2: /* rain */
				case 3: /* snow */
					bgIndex = 10;
					break;
				default:
					bgIndex = rand.nextInt(3) + 7;
					break;
				}
				break;
			case 3: /* sunset */
				switch (weatherMode) {
				case 1: /* cloudy */
					bgIndex = rand.nextInt(2) + 12;
					break;
				case 2: /* rain */
				case 3: /* snow */
					bgIndex = 13;
					break;
				default:
					bgIndex = rand.nextInt(2) + 11;
					break;
				}
				break;
			}
		}

		// 背景IDから雲画像IDを取得
		public void getCloudMode() {
			// Maps the background to a cloud set. Backgrounds 2, 6, 10 and 13 give 16 for rain, 17
			// for snow and 4 otherwise. The other backgrounds give fixed or random sets, such as 8
			// or 9 for background 7. An index outside 0-13 leaves cloudMode unchanged.
			switch (bgIndex) {
			default:
				break;
			case 0: /* night */
				switch (weatherMode) {
				default: /* sunny */
					cloudMode = 2;
					break;
				case 1: /* cloudy */
					cloudMode = 1;
					break;
				}
				break;
			case 1: /* night */
				cloudMode = 3;
				break;
			case 2: /* night */
				switch (weatherMode) {
				case 2: /* rain */
					cloudMode = 16;
					break;
				case 3: /* snow */
					cloudMode = 17;
					break;
				default: /* sunny or cloudy */
					cloudMode = 4;
					break;
				}
				break;
			case 3: /* dawn */
				cloudMode = 5;
				break;
			case 4: /* dawn */
				cloudMode = 6;
				break;
			case 5: /* dawn */
				cloudMode = 7;
				break;
			case 6: /* dawn */
				switch (weatherMode) {
				case 2: /* rain */
					cloudMode = 16;
					break;
				case 3: /* snow */
					cloudMode = 17;
					break;
				default: /* sunny or cloudy */
					cloudMode = 4;
					break;
				}
				break;
			case 7: /* day */
				cloudMode = rand.nextInt(2) + 8;
				break;
			case 8: /* day */
				cloudMode = rand.nextInt(2) + 8;
				if (cloudMode == 9)
					cloudMode = 10;
				break;
			case 9: /* day */
				cloudMode = 8;
				break;
			case 10: /* day */
				switch (weatherMode) {
				case 2: /* rain */
					cloudMode = 16;
					break;
				case 3: /* snow */
					cloudMode = 17;
					break;
				default: /* sunny or cloudy */
					cloudMode = 4;
					break;
				}
				break;
			case 11: /* sunset */
				cloudMode = rand.nextInt(2) + 11;
				break;
			case 12: /* sunset */
				switch (weatherMode) {
				case 0: /* sunny */
					cloudMode = rand.nextInt(2) + 13;
					break;
				default: /* cloudy, rain or snow */
					cloudMode = 15;
					break;
				}
				break;
			case 13: /* sunset */
				switch (weatherMode) {
				case 2: /* rain */
					cloudMode = 16;
					break;
				case 3: /* snow */
					cloudMode = 17;
					break;
				default: /* sunny or cloudy */
					cloudMode = 4;
					break;
				}
				break;
			}
		}

		// 時間帯から月・太陽画像のIDを求める
		public void getMoonMode() {
			// 0 means no overlay. Night sets 2 and 3 pick 0-3 evenly, and sunrise sets 5-7 pick 0,
			// 4 or 5. Day sets 8-10 pick 0, 6 or 7 on background 9, and otherwise 0, 1, 6 or 7.
			// Sunset sets 11-15 pick 0 half the time, and otherwise 9 on background 12 or 8 on
			// other backgrounds.
			moonMode = 0;
			switch (timeMode) {
			default:
				switch (cloudMode) {
				default:
					break;
				case 2:
				case 3:
					moonMode = rand.nextInt(4);
					break;
				}
				break;
			case 1:
				switch (cloudMode) {
				default:
					break;
				case 5:
				case 6:
				case 7:
					moonMode = rand.nextInt(3);
					if (moonMode == 1)
						moonMode = 4;
					if (moonMode == 2)
						moonMode = 5;
					break;
				}
				break;
			case 2:
				switch (cloudMode) {
				default:
					break;
				case 8:
				case 9:
				case 10:
					if (bgIndex == 9) {
						moonMode = rand.nextInt(3);
						if (moonMode == 1)
							moonMode = 6;
						if (moonMode == 2)
							moonMode = 7;
					} else {
						moonMode = rand.nextInt(4);
						if (moonMode == 2)
							moonMode = 6;
						if (moonMode == 3)
							moonMode = 7;
					}
					break;
				}
				break;
			case 3:
				switch (cloudMode) {
				default:
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					moonMode = rand.nextInt(2);
					if (moonMode == 1) {
						if (bgIndex == 12)
							moonMode = 9;
						else
							moonMode = 8;
					}
					break;
				}
				break;
			}
		}

		// 天気の状態を取得し天気マップにセットする
		public void getWeatherMode() {
			// A call within 10 seconds of the last start or end of a fetch starts nothing and only
			// pushes that window forward. Otherwise the panel switches to loading, and a new
			// thread downloads, parses, maps the code and publishes the result.
			if (System.currentTimeMillis() - lastUpdateMillis < 10000) {
				lastUpdateMillis = System.currentTimeMillis();
			} else {
				// Set at the start too, so that a call soon after starts no second fetch beside this one.
				lastUpdateMillis = System.currentTimeMillis();
				weatherModeResult = false;
				weatherLoadingFlag = true;
				tempC = "Loading...";
				tempF = "";
				new Thread(new Runnable() {
					public void run() {
						Log.d("Weather", "getWeatherMode()");
						boolean result = getWeatherXML();
						if (result == true) {
							// -2 marks a missing code and -1 a code outside all four lists; both
							// produce an error message and weatherMode 0.
							weatherMode = -2;
							if (weatherCode != null && weatherCode != "null"
									&& weatherCode != "") {
								weatherMode = -1;
								for (int idx = 0; idx < weatherCodeListSunny.length; idx++) {
									if (Integer.parseInt(weatherCode) == weatherCodeListSunny[idx]) {
										weatherMode = 0;
										break;
									}
								}

								for (int idx = 0; idx < weatherCodeListCloudy.length; idx++) {
									if (Integer.parseInt(weatherCode) == weatherCodeListCloudy[idx]) {
										weatherMode = 1;
										break;
									}
								}

								for (int idx = 0; idx < weatherCodeListRainy.length; idx++) {
									if (Integer.parseInt(weatherCode) == weatherCodeListRainy[idx]) {
										weatherMode = 2;
										break;
									}
								}

								for (int idx = 0; idx < weatherCodeListSnow.length; idx++) {
									if (Integer.parseInt(weatherCode) == weatherCodeListSnow[idx]) {
										weatherMode = 3;
										break;
									}
								}
							}
							if(weatherMode < 0) {
								if(weatherMode < -1 ) { // Weather code is null
									errCode = 2;
									setErrorMessage(errCode);
								} else {
									errCode = 3;
									setErrorMessage(errCode);
								}
								weatherMode = 0;
								weatherModeResult = false;
								weatherModeResultFlag = true;
							} else {

								// The icon is fetched on this thread first, so tempC and tempF
								// change only after the icon has loaded or been replaced by the
								// fallback.
								if (weatherIconUrl != null) {
									getWeatherIcon();
								}
								tempC = tempCBuf;
								tempF = tempFBuf;	
								// The result flag is set after all data fields, for
								// checkUpdateSuccess on the drawing thread.
								weatherModeResult = true;
								weatherModeResultFlag = true;
							}
						} else {
							weatherModeResult = false;
							weatherModeResultFlag = true;
						}
						// The end time also restarts the 10-second guard.
						lastUpdateMillis = System.currentTimeMillis();
					}
				}).start();
			}
		}
		
		// 天気情報XMLファイルを取得しファイル保存する
		private boolean getWeatherXML() {
			// Returns true when XML bytes were obtained and parsed. It reuses the cached file when
			// the stored time is under 15 minutes old and the coordinates match, and downloads
			// otherwise. On failure it sets the error text and resets the icon.
			Log.d("Weather","getWeatherXML()");
			boolean result = false;
			boolean renewXML = false;
			byte[] xmlByte = null;
			errCode = 0;
			Log.d("Weather","localLatitude="+localLatitude);
			Log.d("Weather","localLongitude="+localLongitude);
			
			try {
				//internalより前回の取得時刻を取得する
				String lastUpdateTextString = readTextDataFile(UPDATE_NAME);
				Log.d("Weather","read UPDATE_NAME:" + lastUpdateTextString);
				String[] lastUpdateTextSprit = lastUpdateTextString.split("\n");
				String lastUpdateTimeString = lastUpdateTextSprit[0];
				
				// 15 minutes is 900,000 ms. A missing or malformed stamp file throws and is caught
				// below, which forces a download.
				if(System.currentTimeMillis() - Long.valueOf(lastUpdateTimeString) > (15*60*1000)) {
					// 前回より更新時刻より時間が経過している。よって再取得
					renewXML = true;
				} else {
					// 問い合わせ座標のずれをチェック
					float lastLatitude = Float.valueOf(lastUpdateTextSprit[1]);
					float lastLongitude = Float.valueOf(lastUpdateTextSprit[2]);
					if(localLatitude != lastLatitude || localLongitude != lastLongitude) {
						// 座標のずれあり。よって再取得
						renewXML = true;
					} else {
						renewXML = false;
					}				
				}			
			} catch (Exception e) {
				e.printStackTrace();
				renewXML = true;
			}
			// XML取得処理
			if (renewXML == true) { // APIのネット取得
				Log.d("Weather","XML download from WWO.");
				String weatherUrl;
				try {
					String latitudeStr;
					String longitudeStr;
	
					// Exactly two decimals: 35.68138 becomes 35.68 and 139.76608 becomes 139.77.
					DecimalFormat df = new DecimalFormat();
					df.applyPattern("0");
					df.setMinimumFractionDigits(2);
					df.setMaximumFractionDigits(2);
					latitudeStr = df.format(localLatitude);
					longitudeStr = df.format(localLongitude);
					// 問い合わせURL収集
					wwoDownloadCount = prefs.getInt(getResources().getString(R.string.preference_key_query_wwo), 0);
					Log.d("Weather","wwoDownloadCount = "+wwoDownloadCount);
					if(wwoDownloadCount == 0) {
						Log.d("Weather","WWO Free API");
						weatherUrl = WWO_URL_HEADER + latitudeStr	+ "," + longitudeStr + WWO_URL_FOOTER;								
					}else {
						Log.d("Weather","WWO Premium API");
						weatherUrl = WWO_URL_HEADER_SUB + latitudeStr	+ "," + longitudeStr + WWO_URL_FOOTER_SUB;								
					}
					// The counter is advanced and stored before the request, so a failed download
					// still counts.
					wwoDownloadCount++;
					if(wwoDownloadCount > WWO_FREE_API_MAX) {
						wwoDownloadCount = 0;
					}
					// The engine stops listening while it commits its own counter, then listens
					// again.
					prefs.unregisterOnSharedPreferenceChangeListener(this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(getResources().getString(R.string.preference_key_query_wwo), wwoDownloadCount);
					editor.commit();
					prefs.registerOnSharedPreferenceChangeListener(this);
					
					
					// APIキーはログに出さない
					Log.d("Weather","URL=" + weatherUrl.replaceAll("key=[^&]*", "key=***"));
					// Any exception while building the URL or storing the counter skips the
					// request and leaves xmlByte null, which takes the failure path below.
					xmlByte = getHttp(weatherUrl);

				} catch (Exception e) {
				}
			} else { // 内部ストレージファイルを読み込み
				Log.d("Weather","XML load from internal.");
				try {
					xmlByte = readDataFile(XML_NAME);
				} catch (Exception e) {
					e.printStackTrace();
					xmlByte = null;
				}
			}

			if (xmlByte == null) { // 取得失敗
				// A timeout message from getHttp (code 5) is kept rather than replaced by the
				// generic one.
				if(errCode != 5) {	
					errCode = 1;
					setErrorMessage(errCode);
				}
				weatherLoadingFlag = false;
				weatherIconUrl = null;
				weatherCode = null;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.wsymbol_9999_unknown, null);
				wIconDrawable = new BitmapDrawable(bmp);
				wIconDrawable.setBounds(0, 0,
						wIconDrawable.getBitmap().getWidth(), wIconDrawable
								.getBitmap().getHeight());
				result = false;
			} else { // 取得成功
				// Only downloaded data is cached. A failed write is ignored, and the bytes are
				// still parsed.
				if (renewXML == true) { // ネット取得の場合は自分の内部ストレージに保存
					try {
						writeDataFile(XML_NAME, xmlByte);
						// Writes the three-line stamp that the cache check reads back: time,
						// latitude, longitude.
						String updateText = "" + System.currentTimeMillis();
						updateText += "\n" + localLatitude;
						updateText += "\n" + localLongitude;
						Log.d("Weather","write UPDATE_NAME:" + updateText);
						writeTextDataFile(UPDATE_NAME,updateText);
					} catch (Exception e) {
						//nop
					}

				}
				result = parseXml(xmlByte);
			}
			return result;
		}

		// HTTPからWEBデータを取得
		private byte[] getHttp(String urlString) {
			// Reads the whole response body into memory in 1 KB chunks and returns it, or null on
			// any failure.
			Log.d("Weather","getHttp(URL)");
			byte[] result = null;
			HttpURLConnection connect = null;
			InputStream iStream = null;
			ByteArrayOutputStream oStream = null;
			URL url;
			try {
				url = new URL(urlString);
				connect = (HttpURLConnection) url.openConnection();
				// The settings are in seconds and HttpURLConnection wants milliseconds, so 10
				// becomes 10,000.
				connect.setConnectTimeout(connectTimeoutSec * 1000);
				connect.setReadTimeout(readTimeoutSec * 1000);
				connect.setRequestMethod("GET");
				connect.connect();
				// An HTTP error status of 400 or more makes getInputStream throw, so such a
				// response ends as null.
				iStream = connect.getInputStream();
				oStream = new ByteArrayOutputStream();
				int iSize;

				byte[] iTemp = new byte[1024];
				while (true) {
					iSize = iStream.read(iTemp, 0, iTemp.length);
					// read returns -1 at the end of the stream, which ends the loop.
					if (iSize <= 0)
						break;
					oStream.write(iTemp, 0, iSize);
				}
				result = oStream.toByteArray();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Log.d("Weather","SocketTimeout");
				// Marks the timeout so getWeatherXML keeps this message.
				errCode = 5;
				setErrorMessage(errCode);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleanup runs on every path; errors on close are only printed.
				if (connect != null) {
					connect.disconnect();
				}
				try {
					if (iStream != null)
						iStream.close();
					if (oStream != null)
						oStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		// 取得した天気XMLの解析処理
		private boolean parseXml(byte[] xmlByte) {
			// Decodes the bytes as UTF-8 and walks the parser events, reading the text of temp_C,
			// temp_F, weatherIconUrl and weatherCode once inside current_condition. Returns true
			// whenever parsing ends without an exception, even if a value is missing; the caller
			// then finds a null code.
			Log.d("Weather","parseXml(xmlByte)");
			boolean result = false;
			XmlPullParser parser = Xml.newPullParser();
			// Reset first, so values from an earlier fetch cannot survive a partial parse.
			tempCBuf = "";
			tempFBuf = "";
			weatherIconUrl = null;
			weatherCode = null;
			try {
				parser.setInput(new StringReader(new String(xmlByte, "UTF-8")));
				boolean tag_current_condition = false;
				int eventType = parser.getEventType();
				
				// The loop also stops early once all four values are set.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if ((tempCBuf != "") && (tempFBuf != "")
							&& (weatherIconUrl != null)
							&& (weatherCode != null)) {
						break;
					}
					switch (eventType) {
					case XmlPullParser.START_TAG:
						Log.d("Weather", "type:START_TAG name:"
								+ parser.getName() + " depth:"
								+ parser.getDepth());
						if (parser.getName().equals("current_condition")) {
							tag_current_condition = true;
						}
						if (tag_current_condition == true) {
							if (parser.getName().equals("temp_C")) {
								// Moves to the element's content. An empty element yields END_TAG,
								// and the field keeps its reset value.
								int type = parser.next();
								if (type == XmlPullParser.TEXT) {
									tempCBuf = parser.getText();
								}
							} else if (parser.getName().equals("temp_F")) {
								int type = parser.next();
								if (type == XmlPullParser.TEXT) {
									tempFBuf = parser.getText();
								}
							} else if (parser.getName().equals("weatherIconUrl")) {
								int type = parser.next();
								if (type == XmlPullParser.TEXT) {
									weatherIconUrl = parser.getText();
								}
							} else if (parser.getName().equals("weatherCode")) {
								int type = parser.next();
								if (type == XmlPullParser.TEXT) {
									weatherCode = parser.getText();
								}
							}
						}
						break;
					}
					eventType = parser.next();
				}
				result = true;
			} catch (Exception e) {
				//nop
			}

			return result;
		}

		// エラーメッセージの設定
		private void setErrorMessage(byte code) {
			// Fills the two panel lines for a given code; codes without a case leave the lines
			// unchanged.
			switch (code) {
			default:
				break;
			case 1:
				tempC = "Download failure.";
				tempF = "Needs networks.";
				break;
			case 2:
				tempC = "Analysis failure.";
				tempF = "Weather code not found.";
				break;
			case 3:
				tempC = "Analysis failure.";
				tempF = "Unknown weather code.(" + weatherCode +")";
				break;
			case 4:
				tempC = "Download failure.";
				// Uses retryCounter as it is at call time, before checkUpdateSuccess decrements
				// it.
				tempF = "Retries in " + retryInterval + " minutes.("+ retryCounter + ")";
				break;
			case 5:
				tempC = "Download failure.";
				tempF = "HTTP connect timeout.";
				break;
			case 6:
				tempC = "Download failure.";
				tempF = "HTTP read timeout.";
				break;
			}
		}

		// 天気情報アイコンの取得
		private void getWeatherIcon() {
			// Downloads the icon named in the parsed XML into weatherIconBuffer. On any failure,
			// including a scheme other than http or https, it falls back to the unknown symbol.
			// The finally block ends the loading state and rebuilds wIconDrawable from the buffer
			// through Bitmap.createBitmap.
			URL url = null;
			InputStream is = null;
			// The old buffer is released before the new one is decoded.
			if (weatherIconBuffer != null) {
				weatherIconBuffer.recycle();
				weatherIconBuffer = null;
			}
			try {
				url = new URL(weatherIconUrl);
				String protocol = url.getProtocol();
				if (!"http".equalsIgnoreCase(protocol)
						&& !"https".equalsIgnoreCase(protocol)) {
					throw new MalformedURLException(protocol);
				}
				is = url.openStream();
				weatherIconBuffer = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				weatherIconBuffer = BitmapFactory.decodeResource(getResources(),
						R.drawable.wsymbol_9999_unknown, null);
			} finally {
				weatherLoadingFlag = false;
				if (weatherIconBuffer != null) {
					Bitmap bmp = Bitmap.createBitmap(weatherIconBuffer);
					wIconDrawable = new BitmapDrawable(bmp);
					wIconDrawable.setBounds(0, 0,
							wIconDrawable.getBitmap().getWidth(), wIconDrawable
									.getBitmap().getHeight());
				}
			}
		}

		// 月・太陽画像の読み込み
		public void loadMoonImage(int index, Resources res) {
			// Frees the scratch buffer and clears the overlay, so index 0 or any index without a
			// case leaves no moon. Landscape versions of indexes 4, 5, 6, 8 and 9 are built by
			// transforming the portrait image and keep offset (0, 0).
			if (cloudBuffer != null) {
				cloudBuffer.recycle();
				cloudBuffer = null;
			}
			Bitmap moonImage;
			moonDrawable = null;
			moonXOffset = 0;
			moonYOffset = 0;
			Matrix matrix;
			switch (index) {
			default:
				break;
			case 1: /* night */
				moonImage = BitmapFactory.decodeResource(res,
						R.drawable.st_blue_moon_1);
				moonDrawable = new BitmapDrawable(moonImage);
				moonDrawable.setBounds(0, 0,
						moonDrawable.getBitmap().getWidth(), moonDrawable
								.getBitmap().getHeight());
				moonXOffset = 121;
				moonYOffset = 191;
				break;
			case 2: /* night */
				moonImage = BitmapFactory.decodeResource(res,
						R.drawable.st_red_moon_1);
				moonDrawable = new BitmapDrawable(moonImage);
				moonDrawable.setBounds(0, 0,
						moonDrawable.getBitmap().getWidth(), moonDrawable
								.getBitmap().getHeight());
				moonXOffset = 121;
				moonYOffset = 191;
				break;
			case 3: /* night */
				moonImage = BitmapFactory.decodeResource(res,
						R.drawable.st_moon_1);
				moonDrawable = new BitmapDrawable(moonImage);
				moonDrawable.setBounds(0, 0,
						moonDrawable.getBitmap().getWidth(), moonDrawable
								.getBitmap().getHeight());
				moonXOffset = 121;
				moonYOffset = 191;
				break;
			case 4: /* dawn */
				if (orientationVertical) {
					moonImage = BitmapFactory.decodeResource(res,
							R.drawable.st_moning_sun_1);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
					moonYOffset = 54;
				} else {
					cloudBuffer = BitmapFactory.decodeResource(res,
							R.drawable.st_moning_sun_1);
					matrix = new Matrix();
					// Rotating by -90 degrees and then flipping vertically maps (x, y) to (y, x),
					// a mirror across the diagonal. Since createBitmap shifts the result to the
					// origin, a pixel at (10, 40) lands at (40, 10).
					matrix.postRotate(-90f, 0, cloudBuffer.getWidth());
					matrix.postScale(1, -1);
					moonImage = Bitmap.createBitmap(cloudBuffer, 0, 0,
							cloudBuffer.getWidth(), cloudBuffer.getHeight(),
							matrix, true);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				}
				break;
			case 5: /* dawn */
				if (orientationVertical) {
					moonImage = BitmapFactory.decodeResource(res,
							R.drawable.st_moning_sun_2);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
					moonYOffset = 91;
				} else {
					cloudBuffer = BitmapFactory.decodeResource(res,
							R.drawable.st_moning_sun_2);
					matrix = new Matrix();
					matrix.postRotate(-90f, 0, cloudBuffer.getWidth());
					matrix.postScale(1, -1);
					moonImage = Bitmap.createBitmap(cloudBuffer, 0, 0,
							cloudBuffer.getWidth(), cloudBuffer.getHeight(),
							matrix, true);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				}
				break;
			case 6: /* day */
				if (orientationVertical) {
					moonImage = BitmapFactory.decodeResource(res,
							R.drawable.st_day_light_1);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				} else {
					cloudBuffer = BitmapFactory.decodeResource(res,
							R.drawable.st_day_light_1);
					matrix = new Matrix();
					matrix.postRotate(-90f, 0, cloudBuffer.getWidth());
					matrix.postScale(1, -1);
					moonImage = Bitmap.createBitmap(cloudBuffer, 0, 0,
							cloudBuffer.getWidth(), cloudBuffer.getHeight(),
							matrix, true);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				}
				break;
			case 7: /* day */
				moonImage = BitmapFactory.decodeResource(res,
						R.drawable.st_day_light_2);
				moonDrawable = new BitmapDrawable(moonImage);
				moonDrawable.setBounds(0, 0, moonDrawable.getBitmap().getWidth(),
						moonDrawable.getBitmap().getHeight());
				moonYOffset = 79;
				break;
			case 8: /* sunset */
				if (orientationVertical) {
					moonImage = BitmapFactory.decodeResource(res,
							R.drawable.st_setting_sun_1);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
					moonYOffset = 91;
				} else {
					cloudBuffer = BitmapFactory.decodeResource(res,
							R.drawable.st_setting_sun_1);
					matrix = new Matrix();
					matrix.postRotate(-90f, 0, cloudBuffer.getWidth());
					// Here the flip is horizontal, so (x, y) maps to (-y, -x), a mirror across the
					// other diagonal once the result is shifted to the origin.
					matrix.postScale(-1, 1);
					moonImage = Bitmap.createBitmap(cloudBuffer, 0, 0,
							cloudBuffer.getWidth(), cloudBuffer.getHeight(),
							matrix, true);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				}
				break;
			case 9: /* sunset */
				if (orientationVertical) {
					moonImage = BitmapFactory.decodeResource(res,
							R.drawable.st_setting_sun_2);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
					moonYOffset = 91;
				} else {
					cloudBuffer = BitmapFactory.decodeResource(res,
							R.drawable.st_setting_sun_2);
					matrix = new Matrix();
					matrix.postRotate(-90f, 0, cloudBuffer.getWidth());
					matrix.postScale(-1, 1);
					moonImage = Bitmap.createBitmap(cloudBuffer, 0, 0,
							cloudBuffer.getWidth(), cloudBuffer.getHeight(),
							matrix, true);
					moonDrawable = new BitmapDrawable(moonImage);
					moonDrawable.setBounds(0, 0, moonDrawable.getBitmap()
							.getWidth(), moonDrawable.getBitmap().getHeight());
				}
				break;
			}
		}

		// 雲画像の読み込み
		public void loadCloudImage(int index, Resources res) {
			// Releases all five layer bitmaps, then loads the set for the index. Layers a set does
			// not use stay null and drawFrame skips them; an index outside 1-17 draws no clouds.
			boolean cFilter = true;
			if (cloudImage1 != null) {
				cloudImage1.recycle();
				cloudImage1 = null;
			}
			if (cloudImage2 != null) {
				cloudImage2.recycle();
				cloudImage2 = null;
			}
			if (cloudImage3 != null) {
				cloudImage3.recycle();
				cloudImage3 = null;
			}
			if (starImage1 != null) {
				starImage1.recycle();
				starImage1 = null;
			}
			if (starImage2 != null) {
				starImage2.recycle();
				starImage2 = null;
			}
			switch (index) {
			default:
				break;
			case 1: /* cloudy */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_cloudy_1_1);
				// Scaled to 960 units wide and twice the decoded height, in the units drawFrame
				// uses after scaling its canvas.
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_cloudy_1_2);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 2: /* night */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_1_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_1_2);
				cloudImage3 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_1_2_a);
				starImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_1_2_b);
				starImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 3: /* night */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_0_2);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_0_1);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_0_3);
				cloudImage3 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_0_3_a);
				starImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_night_cloud_0_3_b);
				starImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 4: /* dark cloud */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_dark_cloud_0_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 5: /* dawn */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunrize_cloud_0_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 6: /* dawn */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunrize_cloud_1_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 7: /* dawn */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunrize_cloud_3_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 8: /* day */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_day_cloud_0_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_day_cloud_0_2);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 9: /* day */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_day_cloud_1_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 10: /* day */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_mist);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_day_cloud_0_1);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_day_cloud_0_2);
				cloudImage3 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 11: /* sunset */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunset_cloud_1_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 12: /* sunset */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunset_cloud_0_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunset_cloud_0_2);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 13: /* sunset */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunset_cloud_3_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 14: /* sunset */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_sunset_cloud_2_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 15: /* cloudy */
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_cloudy_0_1);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				cloudBuffer = BitmapFactory.decodeResource(res,
						R.drawable.cl_cloudy_0_2_2);
				cloudImage2 = Bitmap.createScaledBitmap(cloudBuffer, 960,
						cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 16: /* rain */
				cloudBuffer = BitmapFactory.decodeResource(res,R.drawable.rain_450x450);
				cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, 960, cloudBuffer.getHeight() * 2, cFilter);
				break;
			case 17: /* snow */
				// Snowflakes are not stretched: cloudImage1 keeps the decoded size, and
				// cloudImage2 is a half-size version.
				cloudImage1 = BitmapFactory.decodeResource(res,R.drawable.snow);
				Matrix m = new Matrix();
				m.postScale(0.5f, 0.5f);
				cloudImage2 = Bitmap.createBitmap(cloudImage1, 0, 0, cloudImage1.getWidth(), cloudImage1.getHeight(), m, true);
				break;
			}
		}

		// 背景画像の読み込み
		public void loadBgImage(int index, Resources res) {
			// Renders the chosen background once into a screen-sized RGB_565 bitmap, so drawFrame
			// can draw it without scaling. An index out of range falls back to 0.
			if (bgImage != null) {
				bgImage.recycle();
				bgImage = null;
			}
			if (index >= BG_NUM)
				index = 0;
			if (index < 0)
				index = 0;
			Bitmap tempBmp = BitmapFactory.decodeResource(res, bgResId[index]);
			BitmapDrawable drawable = new BitmapDrawable(tempBmp);
			drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable
					.getBitmap().getHeight());
			Matrix bgMatrix = new Matrix();

			// Uses the current width and height, which are the 480x854 defaults until
			// onSurfaceChanged has run.
			bgImage = Bitmap
					.createBitmap(width, height, Bitmap.Config.RGB_565);

			float dy;
			if (orientationVertical) {
				bgMatrix.postScale(imgScale, imgScale);
				dy = ((height / imgScale) - tempBmp.getHeight()) / 2;
			} else {
				// Landscape stretches x by width * imgScale / height. For 2340x1080 that is 2340 *
				// 2.25 / 1080 = 4.875, so a 480-wide image spans all 2340 pixels, while y scales
				// by 2.25.
				bgMatrix.postScale((width * imgScale) / height, imgScale);
				dy = ((width / imgScale) - tempBmp.getHeight()) / 2;
			}
			Canvas bgCanvas = new Canvas(bgImage);

			bgMatrix.postTranslate(0, dy);
			bgCanvas.concat(bgMatrix);
			drawable.draw(bgCanvas);
			// The source is recycled once drawn, since bgImage holds the result.
			tempBmp.recycle();

		}

		// 内部ストレージデータ書き込み
		private void writeDataFile(String fName, byte[] target) throws Exception {
			// Creates or overwrites a private file with the bytes. On failure it closes the stream
			// and rethrows, so the caller sees the error.
			OutputStream oStream = null;
			try {
				oStream = openFileOutput(fName, WeatherSkyLiveWallpaper.MODE_PRIVATE);
				oStream.write(target, 0, target.length);
				oStream.close();

			} catch (Exception e) {
				e.printStackTrace();
				if (oStream != null) {
					try {
						oStream.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				throw e;
			}
		}

		// 内部ストレージデータ読み込み
		private byte[] readDataFile(String fName) throws Exception {
			// Reads a whole private file in 128-byte chunks. A missing file throws, and the
			// exception is rethrown to the caller.
			byte[] dataTemp = new byte[128];
			InputStream iStream = null;
			ByteArrayOutputStream oStream = null;
			byte[] result = null;
			try {
				iStream = openFileInput(fName);
				oStream = new ByteArrayOutputStream();
				while (true) {
					int iSize = iStream.read(dataTemp);
					if (iSize <= 0)
						break;
					oStream.write(dataTemp, 0, iSize);
				}
				result = oStream.toByteArray();
				iStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (iStream != null) {
					iStream.close();
				}
				if (oStream != null) {
					oStream.close();
				}
			}
			return result;
		}
		
		// 内部ストレージテキストデータの書き込み
		private void writeTextDataFile(String fName, String target)throws Exception 
		{
			// Works like writeDataFile, but takes a string and writes it encoded as UTF-8.
			OutputStream oStream = null;
			try {
				oStream = openFileOutput(fName, WeatherSkyLiveWallpaper.MODE_PRIVATE);
				byte[] tempTarget = target.getBytes("UTF-8");
				oStream.write(tempTarget, 0, tempTarget.length);
				oStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (oStream != null) {
					try {
						oStream.close();
					} catch (Exception e1) {
					}
				}
				throw e;
			}

		}
		
		// 内部ストレージテキストデータの読み込み
		private String readTextDataFile(String fName)throws Exception {
			// Reads a whole private file and decodes it as UTF-8. Failures are rethrown, and
			// getWeatherXML treats them as a stale cache.
			byte[] dataTemp = new byte[128];
			InputStream iStream = null;
			ByteArrayOutputStream oStream = null;
			String result = null;
			try {
				iStream = openFileInput(fName);
				oStream = new ByteArrayOutputStream();
				while (true) {
					int iSize = iStream.read(dataTemp);
					if (iSize <= 0)break;
					oStream.write(dataTemp, 0, iSize);
				}
				byte[] resultByte = oStream.toByteArray();
				iStream.close();
				result = new String(resultByte,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (iStream != null) {
					iStream.close();
				}
				if (oStream != null) {
					oStream.close();
				}
			}
			return result;			
		}
	}
}
