/*
 * Keeps the user's country in SharedPreferences and, on first read, fills it from the SIM's
 * country code. getCountry reads the stored value, and when it is empty calls
 * determineAndSetCountry, which maps only "gb" and "de" and stores the result through setCountry.
 * Any other SIM country leaves the value empty, so getCountry returns "" and tries the SIM again
 * on the next call.
 */
package com.velrevel.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class CountryService {

	private final static String USER_COUNTRY_KEY = "user_country";
	private static final String PROD_COUNTRY_KEY = "prod_country";
	private final SharedPreferences preferences;
	private final Context context;

	CountryService(final Context context, final SharedPreferences aPreferences) {
		preferences = aPreferences;
		// Holds the application context, so a short-lived caller context is not kept alive by this
		// service.
		this.context = context.getApplicationContext();
	}

	public String getCountry() {
		String country = getStoredUserCountry();
		// fall back to the SIM country when none has been stored yet
		if (!isCountrySet()) {
			determineAndSetCountry();
			country = getStoredUserCountry();
		}
		return country;
	}

	private String getStoredUserCountry() {
		return preferences.getString(USER_COUNTRY_KEY, "");
	}

	private void determineAndSetCountry() {
		final TelephonyManager tm = 
			(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String simCountryIso = tm.getSimCountryIso();
		String country ="";
		boolean found = true;
		if (simCountryIso.equals("gb")) {
			country = "UK";
		} else if (simCountryIso.equals("de")) {
			country = "Germany";
		} else {
			// unsupported country, leave unset
			found = false;
		}
		if (found) {
			setCountry(country);
		}
	}

	public void setCountry(final String aCountry) {
		SharedPreferences.Editor editor = preferences.edit();
		// Removing first means a null argument clears the user country while the prod country
		// keeps its last value.
		editor.remove(USER_COUNTRY_KEY);
		if (aCountry != null) {
			editor.putString(USER_COUNTRY_KEY, aCountry);
			editor.putString(PROD_COUNTRY_KEY, aCountry);
		}
		editor.commit();
	}

	public boolean isCountrySet() {
		return !getStoredUserCountry().isEmpty();
	}
}
