package jp.co.calnonex.weatherskylivewallpaper;

/**
 * Receives the address summary that UpdateAddrAsyncTask found for a point.
 */
public interface UpdateAddressCallback {
	void onUpdateAddress(String summary);
}
