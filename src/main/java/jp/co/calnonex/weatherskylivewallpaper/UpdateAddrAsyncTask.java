package jp.co.calnonex.weatherskylivewallpaper;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes a point in the background and hands a short address summary to the callback on
 * the main thread. A failed or empty lookup calls nothing, so the summary stays as it was.
 */
public class UpdateAddrAsyncTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final double latitude;
	private final double longitude;
	private final UpdateAddressCallback callback;

	/**
	 * @param activity 住所を表示する画面
	 * @param context ジオコーダに渡すコンテキスト
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param callback 住所文字列の受け取り先
	 */
	public UpdateAddrAsyncTask(Activity activity, Context context, double latitude, double longitude,
			UpdateAddressCallback callback) {
		this.context = context;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			List<Address> list = new Geocoder(context, Locale.getDefault())
					.getFromLocation(latitude, longitude, 1);
			if (list == null || list.isEmpty()) {
				return null;
			}
			Address addr = list.get(0);
			return addr.getLocality() != null ? addr.getLocality() : addr.getAddressLine(0);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String summary) {
		if (summary != null) {
			callback.onUpdateAddress(summary);
		}
	}
}
