// Part of the stand-ins for the weather service and the host's geocoder (not reachable here): the
// places data file (stubs/places.csv) they both answer from.
package weather;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Places {
	public static final Path DEFAULT_FILE = Path.of("stubs", "places.csv");

	/** One line of the file: name, latitude, longitude, temperature in Celsius, weather code ("" if none). */
	public static final class Place {
		public final String name;
		public final double latitude;
		public final double longitude;
		public final int tempC;
		public final String weatherCode;

		Place(String[] fields) {
			name = fields[0].trim();
			latitude = Double.parseDouble(fields[1].trim());
			longitude = Double.parseDouble(fields[2].trim());
			tempC = Integer.parseInt(fields[3].trim());
			weatherCode = fields.length > 4 ? fields[4].trim() : "";
		}
	}

	private final List<Place> places = new ArrayList<>();

	public Places(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				places.add(new Place(line.split(",", -1)));
			}
		}
	}

	/** The place closest to the point (distance on a flat map, longitude shrunk by latitude). */
	public Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : places) {
			double dLon = Math.abs(place.longitude - longitude) % 360;
			dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians((place.latitude + latitude) / 2));
			double dLat = place.latitude - latitude;
			double distance = dLat * dLat + dLon * dLon;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		return best;
	}

	/** The first place whose name contains the text, ignoring case, or null. */
	public Place named(String text) {
		String wanted = text.trim().toLowerCase();
		for (Place place : places) {
			if (!wanted.isEmpty() && place.name.toLowerCase().contains(wanted)) {
				return place;
			}
		}
		return null;
	}
}
