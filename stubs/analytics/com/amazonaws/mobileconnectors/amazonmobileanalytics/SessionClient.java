/*
 * Stand-in for the analytics SDK (see MobileAnalyticsManager): marks the session paused or
 * running in the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import com.velrevel.android.utils.Logger;

public class SessionClient {

	public void pauseSession() {
		Logger.d("ANALYTICS", "Session paused");
	}

	public void resumeSession() {
		Logger.d("ANALYTICS", "Session resumed");
	}
}
