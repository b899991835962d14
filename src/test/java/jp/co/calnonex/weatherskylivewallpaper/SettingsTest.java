package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.util.List;

import jp.profilepassport.android.PPSDKManager;
import jp.profilepassport.android.logger.PPLogger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings take effect at once, the marketing-SDK opt-in, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Starts the server before each test and closes it after, even when the test fails.
	 */
	@Rule
	public final Rig.Weather weather = new Rig.Weather();

	@Test
	public void settingsChangedWhileTheWallpaperRunsTakeEffectAtOnce() throws Exception {
		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		// Draws a frame from the fetched weather, giving the temperature's position in the default
		// setting.
		Rig.frame();
		float smallY = Rig.text(surface.lastFrame, "18℃").y;

		Rig.set(R.string.preference_key7, "1");
		Rig.set(R.string.preference_key14, "0");
		Rig.set(R.string.preference_key_24hour, false);
		Rig.frame();
		List<String> texts = Rig.texts(surface.lastFrame);
		// The larger font puts the temperature lower.
		assertTrue(Rig.text(surface.lastFrame, "64℉").y > smallY);
		// The third text is the update time: an hour from 01 to 12, the minutes and AM or PM.
		assertTrue(texts.get(2), texts.get(2).matches("Updated (0[1-9]|1[0-2]):\\d\\d (AM|PM)"));

		Rig.set(R.string.preference_key6, false);
		Rig.frame();
		// Once this check box is off, a frame draws no text at all.
		assertEquals(List.of(), Rig.texts(surface.lastFrame));
	}

	@Test
	public void optingInStartsTheMarketingSdkAndOptingOutStopsIt() throws Exception {
		// An engine runs while the opt-in changes, as it would under the host.
		Rig.engine();
		Rig.set(R.string.optin_license_key, true);
		assertTrue(PPSDKManager.isServiceStarted(RuntimeEnvironment.getApplication()));
		assertTrue(PPLogger.getLogger(RuntimeEnvironment.getApplication()).isStarted());

		Rig.set(R.string.optin_license_key, false);
		assertFalse(PPSDKManager.isServiceStarted(RuntimeEnvironment.getApplication()));
		assertFalse(PPLogger.getLogger(RuntimeEnvironment.getApplication()).isStarted());
	}

	@Test
	public void settingsScreenEditsTheWallpapersSettingsAndOpensBothScreens() throws Exception {
		// The host opens the screen that res/xml/wallpaper.xml names.
		XmlResourceParser wallpaper = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.wallpaper);
		// The parser starts at the document; getName is null for events that are not tags, such as
		// the document start or text, so they are skipped.
		while (wallpaper.getName() == null || !wallpaper.getName().equals("wallpaper")) {
			wallpaper.next();
		}
		assertEquals(WeatherSkyLiveWallpaperSettings.class.getName(), wallpaper.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "settingsActivity"));

		WeatherSkyLiveWallpaperSettings settings = Robolectric.setupActivity(WeatherSkyLiveWallpaperSettings.class);
		ListPreference unit = (ListPreference) settings.findPreference(Rig.key(R.string.preference_key7));
		unit.setValue("1");
		// The value lands in the wallpaper's preferences file, which shows that the screen uses
		// SHARED_PREFS_NAME.
		assertEquals("1", Rig.prefs().getString(Rig.key(R.string.preference_key7), null));

		assertEquals(MapView2Activity.class.getName(), opened(settings, R.string.settings_title04));
		assertEquals(InfoOffsetActivity.class.getName(), opened(settings, R.string.settings_title13));
	}

	/** Clicks the item with the title and tells which activity it started. */
	private static String opened(WeatherSkyLiveWallpaperSettings settings, int titleId) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// getTitle gives a CharSequence, so contentEquals compares its characters whatever its
			// class.
			if (settings.getString(titleId).contentEquals(((Preference) items.getItem(i)).getTitle())) {
				screen.onItemClick(settings.getListView(), null, i, i);
			}
		}
		// Takes the first activity started since the screen opened.
		Intent started = shadowOf(settings).getNextStartedActivity();
		return started.getComponent().getClassName();
	}
}
