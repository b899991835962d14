// Stand-in for the location-marketing SDK's logger (a marketing service, not served): it logs
// nothing and only keeps whether it is started.
package jp.profilepassport.android.logger;

import android.content.Context;

public final class PPLogger {
	private static final PPLogger LOGGER = new PPLogger();
	private boolean started;

	private PPLogger() {
	}

	public static PPLogger getLogger(Context context) {
		return LOGGER;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
