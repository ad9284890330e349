/*
 * Keeps a back stack of fragments for one action-bar tab and shows its top fragment in the
 * activity's content view. The first time the tab is selected with an empty stack, an instance of
 * the root class is created by name and added under the tag; later selections replace the content
 * with whatever is on top. push and pop commit the given transaction only while the tab is
 * selected. A listener, if set, is told which fragment appeared or disappeared.
 */
package com.velrevel.android.view;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.velrevel.android.utils.Logger;

import java.util.Stack;

public class NavigationController<T extends Fragment> implements ActionBar.TabListener {

	private final Activity mActivity;
	private final String mTag;
	private final Class<T> rootClass;
	private Fragment rootFragment;
	/**
	 * The bottom entry is the root; pop and popToRootFragment never remove it.
	 */
	private Stack<Fragment> fragmentStack = new Stack<Fragment>();
	/**
	 * True from onTabSelected until onTabUnselected; it gates whether push and pop change the
	 * screen.
	 */
	private boolean isSelected;
	private NavigationControllerListener listener;

	public NavigationController(Activity activity, String tag, Class<T> clz) {
		mActivity = activity;
		mTag = tag;
		rootClass = clz;
	}

	public void setListener(NavigationControllerListener listener) {
		this.listener = listener;
	}

	public void setRootFragment(Fragment fragment) {
		rootFragment = fragment;
		fragmentStack.push(rootFragment);
	}

	/**
	 * Trims the stack to its bottom entry but commits no transaction, so the change shows on the
	 * next selection.
	 */
	public void popToRootFragment() {
		while (fragmentStack.size() > 1)
			fragmentStack.pop();
	}

	public Fragment getTopFragment() {
		return fragmentStack.peek();
	}

	public void push(Fragment fragment, FragmentTransaction ft) {
		// While unselected the fragment is only recorded; the next onTabSelected shows it through
		// replace.
		fragmentStack.push(fragment);
		if (isSelected) {
			Logger.d("APP_DEBUG", "Replacing Fragment");
			ft.replace(android.R.id.content, fragmentStack.peek());
			ft.commit();
		}
	}

	public void pop(FragmentTransaction ft) {
		// With only the root left, pop does nothing.
		if (fragmentStack.size() > 1) {
			fragmentStack.pop();
			if (isSelected) {
				ft.replace(android.R.id.content, fragmentStack.peek());
				ft.commit();
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		isSelected = true;

		// After the first selection the stack is never empty, so the root is instantiated at most
		// once.
		if (fragmentStack.size() > 0)
			ft.replace(android.R.id.content, fragmentStack.peek());
		else {

			if (null == rootFragment) {
				rootFragment = Fragment.instantiate(mActivity,
						rootClass.getName());
				fragmentStack.push(rootFragment);
				ft.add(android.R.id.content, rootFragment, mTag);
			}
		}

		if (null != listener) {
			listener.fragmentDidAppear(fragmentStack.peek(), "");
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		isSelected = false;
		if (null != listener) {
			listener.fragmentDidDisappear(fragmentStack.peek(), "");
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
