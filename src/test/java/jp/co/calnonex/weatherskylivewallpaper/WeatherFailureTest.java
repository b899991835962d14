package jp.co.calnonex.weatherskylivewallpaper;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weather.WeatherServer;

/** Failures, their messages and the retries. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFailureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unreachableServiceGivesDownloadFailureAndRetriesAsSet() throws Exception {
		// Starting a server and closing it at once leaves the proxy properties naming a port
		// nothing listens on, so every fetch fails to connect.
		new WeatherServer(Path.of("stubs", "places.csv")).asProxy().close();
		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();
		assertEquals(List.of("Tokyo", "Download failure.", "Retries in 10 minutes.(5)"),
				Rig.texts(surface.lastFrame));

		// With these two values the countdown reads (3) and 30 minutes, where the defaults give
		// (5) and 10.
		Rig.set(R.string.preference_key9, "3");
		Rig.set(R.string.preference_key10, "30");
		Rig.frame();
		assertEquals(List.of("Tokyo", "Download failure.", "Retries in 30 minutes.(3)"),
				Rig.texts(surface.lastFrame));
	}

	@Test
	public void withoutRetriesTheCauseIsShown() throws Exception {
		Rig.set(R.string.preference_key9, "0");
		Path places = folder.newFile("places.csv").toPath();
		Files.writeString(places, "Nowhere,0,0,10,999\nNoCode,50,50,10,\n");
		try (WeatherServer server = new WeatherServer(places).asProxy()) {
			Rig.place(0f, 0f, "Nowhere");
			assertEquals("Unknown weather code.(999)", shown().get(2));
			Rig.place(50f, 50f, "NoCode");
			assertEquals("Weather code not found.", shown().get(2));
		}
		// The server is closed here, but the proxy properties still name its port, so this fetch
		// cannot connect.
		Rig.place(10f, 10f, "Unreachable");
		assertEquals(List.of("Unreachable", "Download failure.", "Needs networks."), shown());

		// A service that takes the connection and never answers: the read timeout is set to 1 s.
		Rig.set(R.string.preference_key12, "1");
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			Rig.place(20f, 20f, "Silent");
			assertEquals("HTTP connect timeout.", shown().get(2));
		}
	}

	/** What a new wallpaper shows once its first fetch is over. */
	private static List<String> shown() throws Exception {
		Host.BitmapSurface surface = Host.attach(Rig.engine(), 480, 854);
		Rig.frame();
		return Rig.texts(surface.lastFrame);
	}
}
