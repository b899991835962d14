package jp.co.calnonex.weatherskylivewallpaper;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import weather.Places;

/**
 * The host's geocoder (Android's comes from a Google service): answers from the places data file
 * in stubs/, by name for a search and by the nearest place for a point. Used by the launcher and
 * the tests, never by the app.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {
	private static Places places;

	private static synchronized Places places() throws IOException {
		if (places == null) {
			places = new Places(Places.DEFAULT_FILE);
		}
		return places;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws IOException {
		return addresses(places().nearest(latitude, longitude));
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		return addresses(places().named(locationName));
	}

	private static List<Address> addresses(Places.Place place) {
		List<Address> list = new ArrayList<>();
		if (place != null) {
			Address address = new Address(Locale.getDefault());
			address.setLatitude(place.latitude);
			address.setLongitude(place.longitude);
			address.setLocality(place.name);
			address.setAddressLine(0, place.name);
			list.add(address);
		}
		return list;
	}
}
