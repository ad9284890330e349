/*
 * Stand-in for the analytics SDK (see MobileAnalyticsManager): recorded events wait in memory
 * until submitEvents writes them to the log.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import com.velrevel.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventClient {

	private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();

	public AnalyticsEvent createEvent(String eventType) {
		return new AnalyticsEvent(eventType);
	}

	public synchronized void recordEvent(AnalyticsEvent event) {
		recorded.add(event);
	}

	public synchronized void submitEvents() {
		for (AnalyticsEvent event : recorded)
			Logger.i("ANALYTICS", "Submitted " + event);
		recorded.clear();
	}
}
