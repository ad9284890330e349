package com.velrevel.android.view;

/**
 * Lets a screen ask to be popped off its navigation stack.
 */
public interface Callback {
	/**
	 * called when I should be popped off my stack.
	 */
	public void dismissFragment();
}
