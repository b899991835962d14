/*
 * Shows a preview of the live wallpaper's weather info and lets the user drag that block up or
 * down, keeping the vertical offset in the shared preferences. OffsetView reads the offset,
 * 24-hour setting and font size in its constructor and again on every preference change. It
 * redraws the whole frame after each touch, surface change or preference change, and writes the
 * offset back when its surface is destroyed. Offsets are in background-image units: the canvas is
 * scaled by imgScale, and touch distances are divided by it. drawFrame is synchronized because
 * both the render thread started in surfaceCreated and the UI thread call it.
 */
package jp.co.calnonex.weatherskylivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

import static jp.co.calnonex.weatherskylivewallpaper.WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine.INFO_FONT_0_L;
import static jp.co.calnonex.weatherskylivewallpaper.WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine.INFO_FONT_0_S;
import static jp.co.calnonex.weatherskylivewallpaper.WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine.INFO_FONT_1_L;
import static jp.co.calnonex.weatherskylivewallpaper.WeatherSkyLiveWallpaper.WeatherSkyWallpaperEngine.INFO_FONT_1_S;

public class InfoOffsetActivity extends Activity {
	private OffsetView offsetView;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		offsetView = new OffsetView(this);
		setContentView(offsetView);
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Detaches the listener that OffsetView registered in its constructor, so preference
		// changes stop reaching the view once the activity is gone.
		offsetView.prefs.unregisterOnSharedPreferenceChangeListener(offsetView);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	Resources r = getResources();
        // Item id 0 is the id that onOptionsItemSelected handles as the reset.
        menu.add(Menu.NONE, 0, Menu.NONE, r.getString(R.string.preview_option))
        	.setIcon(android.R.drawable.ic_menu_revert);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case 0:
    		// Resets the stored offset to 0, then has OffsetView reload it and redraw: a stored 0
    		// fires no preference change while the dragged offset is only in the view.
    		SharedPreferences prefs = getSharedPreferences(WeatherSkyLiveWallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
    		Resources r = getResources();
    		SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(r.getString(R.string.preference_key_info_offset), 0);
            editor.commit();
            offsetView.onSharedPreferenceChanged(prefs, r.getString(R.string.preference_key_info_offset));
    		break;
    	default:
    		break;
    	}
        return true;
    }
	
	public class OffsetView extends SurfaceView implements SurfaceHolder.Callback, Runnable,
	SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Only DRAG moves the block. ZOOM, set when a second finger lands, makes ACTION_MOVE do
		 * nothing until the next ACTION_DOWN.
		 */
		private static final int NONE = 0;
    	private static final int DRAG = 1;
    	private static final int ZOOM = 2;
    	/**
    	 * Background image size in image units, used to derive imgScale and to center the image
    	 * vertically.
    	 */
    	private static final int BG_IMG_HEIGHT = 854;
    	private static final int BG_IMG_WIDTH = 480;
    	private static final int CLOUD_IMG_WIDTH = 960;
    	/**
    	 * Top of the info block in image units before weatherInfoYOffset is added.
    	 */
    	private static final int INFO_Y = 50;
    	
		private Thread thread;
		/**
		 * These start at the display size and are replaced by the real surface size in
		 * surfaceChanged.
		 */
		private int width = 480;
	    private int height = 854;
	    /**
	     * Screen pixels per image unit; 1 unless the surface is portrait.
	     */
	    private float imgScale = 1.0f;
	    private int mode;
	    /**
	     * Vertical shift, in image units, that centers the background on screens taller than the
	     * image.
	     */
	    private int bgYOffset;
	    private int touchDownX = 0;
	    private int touchDownY = 0;
	    private int touchOffsetX = 0;
	    private int lastTouchOffsetX;
	    /**
	     * Offset at touch-down in screen pixels, so raw finger movement can be added to it.
	     */
	    private int lastTouchOffsetY;
		private SurfaceHolder holder = getHolder();
		private WindowManager wm;
		private Display disp;
		private Paint paint;
		private Bitmap bgImage;
		private Bitmap cloudImage1;
		private String locationString = "";
		private String tempC = "20";
		private String tempF = "68";
		/**
		 * When true, the temperature and update time are drawn under the location name.
		 */
		private boolean weatherModeResult = true;
		private boolean showWeatherFlag = true;
		private boolean use24Hour = true;
		private int tempUnit = 0;
		/**
		 * Size 0 is for the location and update-time lines, size 1 for the temperature.
		 */
		private int weatherInfoFontSize0;
		private int weatherInfoFontSize1;
		private BitmapDrawable wIconDrawable;
		/**
		 * Time packed as hours * 100 + minutes, so 14:07 becomes 1407.
		 */
		private int lastUpdateHM;
		private String previewInfo;
		/**
		 * Vertical shift of the whole info block in image units; the same value is stored in the
		 * preferences.
		 */
		private int weatherInfoYOffset;
		SharedPreferences prefs;

		public OffsetView(Context context) {
			super(context);
			holder.addCallback(this);
			holder.setFixedSize(getWidth(), getHeight());
			Resources r = getResources();
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            disp = wm.getDefaultDisplay();
            width = disp.getWidth();
            height = disp.getHeight();
			//draw background image
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The background is opaque, so RGB_565 takes half the memory per pixel of ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			bgImage = BitmapFactory.decodeResource(r,
	                R.drawable.bg_blue_sky_3, opt);
			//draw cloud image
			Bitmap cloudBuffer = BitmapFactory.decodeResource(r,
	                R.drawable.cl_day_cloud_0_1);
			// Stretched to 960 wide and twice its height; drawn at x 0, only the left 480 units
			// fall inside a portrait view.
			cloudImage1 = Bitmap.createScaledBitmap(cloudBuffer, CLOUD_IMG_WIDTH,
	        		cloudBuffer.getHeight()*2, true);
			weatherInfoFontSize0 = INFO_FONT_0_L;
			weatherInfoFontSize1 = INFO_FONT_1_L;
			// Placeholder icon; its height also sets the lower limit of the drag.
			Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.wsymbol_9999_unknown, null);
	        wIconDrawable = new BitmapDrawable(bmp);
	        wIconDrawable.setBounds(0, 0, wIconDrawable.getBitmap().getWidth(),
	        		wIconDrawable.getBitmap().getHeight());
	        
	        locationString = r.getString(R.string.settings_summary04);
	        //Get localtime
	        Calendar cal = Calendar.getInstance();
	        lastUpdateHM = (cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE));
	        
	        previewInfo = r.getString(R.string.preview_info);
	        	
	        weatherInfoYOffset = 0;
	        
	        prefs = getSharedPreferences(WeatherSkyLiveWallpaper.SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// A null key loads every setting. No surface exists yet, so lockCanvas returns null
			// and nothing is drawn.
			onSharedPreferenceChanged(prefs, null);
		}

		public void run() {
			// Draws one frame and ends; later frames come from the touch, surface and preference
			// callbacks.
			drawFrame();
		}

		public void surfaceChanged(SurfaceHolder holder2, int format, int _width,
				int _height) {
			width = _width;
	        height = _height;
	        imgScale = 1f;
			//Scale to screen width in portrait
	        if(height > width) {
	        	// Example: a 1080 x 2340 surface gives imgScale 2.25, and 2340 / 2.25 = 1040, so
	        	// bgYOffset = (1040 - 854) / 2 = 93. In landscape the scale stays 1 and bgYOffset
	        	// keeps its previous value.
	        	imgScale = width / (float) BG_IMG_WIDTH;
	        	bgYOffset = (int) ((height / imgScale - BG_IMG_HEIGHT) / 2);
	        }
	        // Redraws at the new scale, which the render thread may have drawn before.
	        drawFrame();
		}

		public void surfaceCreated(SurfaceHolder holder2) {
			thread = new Thread(this);
			thread.start();
		}

		public void surfaceDestroyed(SurfaceHolder holder2) {
			thread = null;
			Resources r = getResources();
			SharedPreferences.Editor editor = prefs.edit();
            // This is how a finished drag is saved, since the drag itself only changes the field.
            editor.putInt(r.getString(R.string.preference_key_info_offset), weatherInfoYOffset);
            editor.commit();
		}

		private synchronized void drawFrame() {
			Canvas c = null;

			try {
				c = holder.lockCanvas();

				if (c != null) {
					// After this, every coordinate below is in image units.
					c.scale(imgScale, imgScale);
					paint = new Paint();
					paint.setFilterBitmap(true);
					c.drawBitmap(bgImage, 0, bgYOffset, paint);
					c.drawBitmap(cloudImage1, 0, bgYOffset, null);
					
					if(showWeatherFlag) {
						if(wIconDrawable != null) {
							Matrix mDraw = new Matrix();
							mDraw.setTranslate(50f, weatherInfoYOffset + INFO_Y);
							c.save();
							c.concat(mDraw);
							wIconDrawable.draw(c);
							c.restore();
						}

						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setTextSize(weatherInfoFontSize0);
						paint.setTextAlign(Paint.Align.LEFT);
						paint.setColor(Color.WHITE);
						// Ascent is negative, so INFO_Y - ascent puts the top of the text at
						// INFO_Y.
						float ascent = paint.ascent();
						float[] strWidth = new float[locationString.length()];
						int charNum = paint.getTextWidths(locationString, strWidth);
						// The int sum drops the fraction after each addition.
						int sum = 0;
						for(int i=0; i<charNum; i++) {
							sum += strWidth[i];
						}
						// Names wider than 290 units are squeezed horizontally: a sum of 400 gives
						// 0.725. Short names are not stretched. An empty name makes sum 0 and the
						// ratio Infinity, which is also capped to 1.
						float textScale = 290f / sum;
						if(textScale > 1f) {
							textScale = 1f;
						}
						paint.setTextScaleX(textScale);
						c.drawText(locationString, 120f,
								INFO_Y - ascent + weatherInfoYOffset, paint);
						// Resets the squeeze so the later lines are drawn at full width.
						paint.setTextScaleX(1f);

						if (weatherModeResult) {
							paint.setTextSize(weatherInfoFontSize1);
							ascent = paint.ascent();
							switch (tempUnit) {
							case 1:
								// tempUnit 1 shows Fahrenheit and any other value Celsius. 32 /
								// imgScale units equals 32 screen pixels below the location line.
								c.drawText(tempF + "℉", 120f,
										INFO_Y - ascent
												+ 32f
												/ imgScale
												+ weatherInfoYOffset,
										paint);
								break;
							default:
								c.drawText(tempC + "℃", 120f,
										INFO_Y - ascent
												+ 32f
												/ imgScale
												+ weatherInfoYOffset,
										paint);
								break;
							}
							paint.setTextSize(weatherInfoFontSize0);
							
							//Print update time
							int lastUpdateH = lastUpdateHM/100;
							// Example: 1407 gives hour 14 and minute 7.
							int lastUpdateM = lastUpdateHM-lastUpdateH*100;
							
							String updatedString = "Updated ";
							
							if(use24Hour)
								updatedString += String.format("%1$02d", lastUpdateH)+":"
										+String.format("%1$02d", lastUpdateM);
							else {
								String ampm = null;
								// Hour 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 01 PM, so
								// 1407 prints "Updated 02:07 PM".
								if(lastUpdateH >= 12) {
									ampm = " PM";
									if(lastUpdateH > 12)
										lastUpdateH -= 12;
								}
								else {
									ampm = " AM";
									if(lastUpdateH == 0) {
										lastUpdateH = 12;
									}
								}
								updatedString += String.format("%1$02d", lastUpdateH)+":"
										+String.format("%1$02d", lastUpdateM)+ampm;
							}
							c.drawText(updatedString, 240f,
									INFO_Y - ascent
											+ weatherInfoFontSize1
											+ weatherInfoYOffset,
									paint);
						}
					}
					//Draw preview string
					paint.setAntiAlias(true);
					// The size and position are worked out in screen pixels and then divided by
					// imgScale. The text is width / 15 pixels high and centered horizontally,
					// width / 30 pixels above the middle.
					paint.setTextSize(width/15 / imgScale);
					paint.setColor(Color.RED);
					paint.setTextAlign(Paint.Align.CENTER);
					c.drawText(previewInfo, width/2 / imgScale, (height/2 - width/30) / imgScale, paint);
					
					
				}

			} finally {
				if (c != null) {
					// Posting in finally releases the locked canvas even if drawing throws.
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
	        // マルチタッチ対応。
	        // getPointerCount()はタッチしている指の数を数える。複数ありうる。
	        int pointerCount = event.getPointerCount();
	        if(pointerCount >= 1) {
	            int eventCode = event.getAction();
	            
	            // ２点以上タッチしているとき、getAction() の返す値が違っているようなので、
	            // 「eventCode & MotionEvent.ACTION_MASK」を使う。
	            switch (eventCode & MotionEvent.ACTION_MASK) {

	                case MotionEvent.ACTION_MOVE:
	                	switch(mode) {
	                	case DRAG:
	                		// The new offset is the offset at touch-down plus the finger's travel,
	                		// converted to image units. With imgScale 2.25 and offset 40,
	                		// lastTouchOffsetY is 90; a 45 px drag down gives (90 + 45) / 2.25 =
	                		// 60.
	                		touchOffsetX = lastTouchOffsetX + (int) event.getX() - touchDownX;
	                		weatherInfoYOffset = (int) ((lastTouchOffsetY +
	                			(int) event.getY() - touchDownY) / imgScale);
	                		// Clamps the offset to the range from -INFO_Y up to height / imgScale -
	                		// INFO_Y - icon height, all in image units. The bounds keep the icon,
	                		// drawn at INFO_Y + offset, within the top and bottom edges.
	                		if(weatherInfoYOffset > (height / imgScale-INFO_Y-wIconDrawable.getBitmap().getHeight()))
	                			weatherInfoYOffset = (int) (height / imgScale-INFO_Y-wIconDrawable.getBitmap().getHeight());
	                		if(weatherInfoYOffset < (-INFO_Y))
	                			weatherInfoYOffset = -INFO_Y;
	                		break;
	                	}
	                    break;

	                case MotionEvent.ACTION_DOWN:
	                	mode = DRAG;
	                	touchDownX = (int) event.getX();
	                	touchDownY = (int) event.getY();
	                	lastTouchOffsetX = touchOffsetX;
	                	// Stored in screen pixels to match event.getY().
	                	lastTouchOffsetY = (int)(weatherInfoYOffset * imgScale);
	                	break;
	                case MotionEvent.ACTION_POINTER_DOWN:
	                	mode = ZOOM;
	                	break;
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_POINTER_UP:
	                	mode = NONE;
	            }
	            // Redraws after every handled action, including down and up.
	            drawFrame();
	            return true;
	        }
	        return false;
	    }

		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			// Every value is reread whatever the key, so any preference write replaces the offset
			// being dragged with the stored one.
			weatherInfoYOffset = sharedPrefs.getInt(getResources().getString(R.string.preference_key_info_offset), 0);
			use24Hour = sharedPrefs.getBoolean(getResources().getString(R.string.preference_key_24hour), true);
			// The size is stored as a string: "1" selects the small fonts and any other number the
			// large ones. A non-numeric value makes parseInt throw.
			int fontSizeIndex = Integer.parseInt(sharedPrefs.getString(getResources().getString(R.string.preference_key14), "1"));
			switch(fontSizeIndex) {
			case 1:
				weatherInfoFontSize0 = INFO_FONT_0_S;
				weatherInfoFontSize1 = INFO_FONT_1_S;
				break;
			case 0:
			default:
				weatherInfoFontSize0 = INFO_FONT_0_L;
				weatherInfoFontSize1 = INFO_FONT_1_L;
				break;
			}

			drawFrame();
		}
	}
}
