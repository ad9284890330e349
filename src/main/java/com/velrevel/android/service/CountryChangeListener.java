/*
 * Callback for objects that need to react when the country settings change.
 */
package com.velrevel.android.service;

public interface CountryChangeListener {
	
	public void countrySettingsDidChange();
}
