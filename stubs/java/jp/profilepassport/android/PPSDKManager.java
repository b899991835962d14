// Stand-in for the location-marketing SDK (a marketing service, not served): it sends nothing and
// only keeps whether its service is started.
package jp.profilepassport.android;

import android.content.Context;

public final class PPSDKManager {
	private static boolean started;

	private PPSDKManager() {
	}

	public static void serviceStartWithAppId(Context context, String appId, PPSDKManagerListener listener) {
		started = true;
		listener.onSuccessServiceStart();
	}

	public static void serviceStop(Context context) {
		started = false;
	}

	public static boolean isServiceStarted(Context context) {
		return started;
	}
}
