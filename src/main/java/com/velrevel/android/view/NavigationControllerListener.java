/*
 * Callbacks for when a navigation controller's top fragment appears or disappears.
 */
package com.velrevel.android.view;

import android.support.v4.app.Fragment;

public interface NavigationControllerListener {
	void fragmentDidAppear(Fragment fragment, String screenData);

	void fragmentDidDisappear(Fragment fragment, String screenData);
}
