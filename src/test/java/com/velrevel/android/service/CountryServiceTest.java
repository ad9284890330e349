/*
 * Checks how CountryService picks a country name from stored preferences and the SIM card. It also
 * checks how UserMessageService turns a JSON reply into a sunset message. Both tests run on the
 * Robolectric application context, and the SIM country is set through the shadow TelephonyManager.
 */
package com.velrevel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = context.getSharedPreferences("country", Context.MODE_PRIVATE);

	private void setSimCountry(String country) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
	}

	@Test
	public void countryFallsBackToSupportedSimCountry() {
		CountryService service = new CountryService(context, preferences);
		setSimCountry("fr");
		// A SIM country that the service does not support gives an empty name and leaves the
		// country unset.
		assertEquals("", service.getCountry());
		assertFalse(service.isCountrySet());

		setSimCountry("de");
		assertEquals("Germany", service.getCountry());
		setSimCountry("gb");
		// The test expects the name found for "de" to stay after the SIM changes to "gb".
		assertEquals("Germany", service.getCountry());

		// Passing null makes the service resolve the current SIM country, where "gb" gives "UK",
		// and store that name under prod_country.
		service.setCountry(null);
		assertEquals("UK", service.getCountry());
		assertEquals("UK", preferences.getString("prod_country", null));
		assertTrue(service.isCountrySet());
	}

	@Test
	public void sunsetMessageParsing() {
		UserMessageService messages = new UserMessageService();
		assertEquals("Bye", messages.parseMessage("{\"message\":\"Bye\",\"dismissible\":true}").getText());
		assertFalse(messages.parseMessage("{\"message\":\"Bye\"}").isDismissible());
		// A reply that is not JSON gives null, while an empty JSON object gives a message whose
		// text is empty.
		assertEquals(null, messages.parseMessage("Not Found"));
		assertEquals("", messages.parseMessage("{}").getText());
	}
}
