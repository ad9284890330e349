/*
 * Stand-in for the analytics SDK that the app reports to (not available here): keeps the app's
 * events in memory and writes them to the log when they are submitted. Only the members the app
 * calls exist.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class MobileAnalyticsManager {

	private final EventClient eventClient = new EventClient();
	private final SessionClient sessionClient = new SessionClient();

	public EventClient getEventClient() {
		return eventClient;
	}

	public SessionClient getSessionClient() {
		return sessionClient;
	}
}
