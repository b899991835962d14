// Stand-in for the location-marketing SDK (a marketing service, not served): told how a start went.
package jp.profilepassport.android;

public interface PPSDKManagerListener {
	void onSuccessServiceStart();

	void onFailureServiceStart(int errCode);
}
