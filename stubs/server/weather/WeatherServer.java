// Stand-in for the weather service behind the two URLs in WeatherSkyLiveWallpaper (not reachable
// here): an HTTP server on this machine that the JVM reaches as its HTTP proxy, so the app's URLs
// stay as written. Both URL paths answer q=latitude,longitude with the current condition of the
// nearest place in the places file, in the XML that the app parses; /images/ serves the icon that
// weatherIconUrl names, a plain square in a colour of its weather code.
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class WeatherServer implements Closeable {
	private static final Pattern QUERY = Pattern.compile("(?:^|&)q=(-?[0-9.]+),(-?[0-9.]+)(?:&|$)");
	private static final Pattern ICON = Pattern.compile("/images/wsymbol_(\\d+)\\.png");

	private final HttpServer server;
	private final Places places;
	private final List<String> requests = new ArrayList<>();

	public WeatherServer(Path placesFile) throws IOException {
		places = new Places(placesFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/free/v1/weather.ashx", this::weather);
		server.createContext("/feed/premium-weather-v2.ashx", this::weather);
		server.createContext("/images/", this::icon);
		server.start();
	}

	/** Makes this JVM's HTTP connections go through the server. */
	public WeatherServer asProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	/** The paths of the requests answered so far, weather queries and icons, oldest first. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private synchronized void record(HttpExchange exchange) {
		requests.add(exchange.getRequestURI().getPath());
	}

	private void weather(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Matcher q = QUERY.matcher(query == null ? "" : query);
		if (!q.find()) {
			send(exchange, 400, "text/plain", "q=latitude,longitude is missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		record(exchange);
		Places.Place place = places.nearest(Double.parseDouble(q.group(1)), Double.parseDouble(q.group(2)));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>")
				.append("<request><type>LatLon</type><query>Lat ").append(q.group(1)).append(" and Lon ")
				.append(q.group(2)).append("</query></request><nearest_area><areaName>").append(place.name)
				.append("</areaName></nearest_area><current_condition><temp_C>").append(place.tempC)
				.append("</temp_C><temp_F>").append(Math.round(place.tempC * 9 / 5.0 + 32)).append("</temp_F>");
		if (!place.weatherCode.isEmpty()) {
			xml.append("<weatherCode>").append(place.weatherCode).append("</weatherCode><weatherIconUrl>http://")
					.append(exchange.getRequestHeaders().getFirst("Host")).append("/images/wsymbol_")
					.append(place.weatherCode).append(".png</weatherIconUrl>");
		}
		xml.append("</current_condition></data>");
		send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void icon(HttpExchange exchange) throws IOException {
		Matcher m = ICON.matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		record(exchange);
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Integer.parseInt(m.group(1)) % 36 / 36f, 0.6f, 0.9f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
