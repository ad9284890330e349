package com.velrevel.android.view;

import android.support.v4.app.ListFragment;

/**
 * Base of the tab screens that are lists; subclasses push their next screen on navController.
 */
public class LoveListFragment extends ListFragment {

	protected NavigationController<?> navController;

	public void setNavigationController(NavigationController<?> navController) {
		this.navController = navController;
	}
}
