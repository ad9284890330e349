package com.velrevel.android.view;

import android.support.v4.app.Fragment;

/**
 * Base of the tab screens that are plain fragments; knows the navigation stack of its tab.
 */
public class LoveFragment extends Fragment {

	protected NavigationController<?> navController;

	public void setNavigationController(NavigationController<?> navController) {
		this.navController = navController;
	}
}
