package jp.co.calnonex.weatherskylivewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen (settingsActivity in res/xml/wallpaper.xml): res/xml/settings.xml
 * over the shared preferences that the wallpaper reads.
 */
public class WeatherSkyLiveWallpaperSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(WeatherSkyLiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
