/*
 * Checks SettingsFragment on tab 4 of TabActionBarActivity. It covers the five menu items, the web
 * pages and feedback e-mail they open, and login and logout, with the last item's label switching
 * between the two. It also checks that a country change logs the user out, replaces the tabs and
 * caches the new country's categories, even when the screen is destroyed first.
 */
package com.velrevel.android.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AmazonEngine.CategoryKeys;
import com.velrevel.android.web.TWebActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsFragmentTest extends AppTestCase {

	private final AmazonEngine engine = AmazonEngine.getInstance();
	private ActivityController<TabActionBarActivity> controller;
	private TabActionBarActivity tabs;
	private ListView settings;

	/**
	 * Taps a settings row and lets the work it starts run.
	 */
	private void click(int position) {
		settings.performItemClick(null, position, position);
		idle();
	}

	private String lastItem() {
		ListAdapter adapter = settings.getAdapter();
		// The last row is the login item, and its label reads Login or Logout.
		return (String) adapter.getItem(adapter.getCount() - 1);
	}

	private void openSettings() throws Exception {
		controller = launchTabs("uk");
		tabs = controller.get();
		// Takes any activity started for result during launch off the queue, so that the next such
		// read in a test finds the login screen.
		shadowOf(tabs).getNextStartedActivityForResult();
		selectTab(tabs, 4);
		settings = ((SettingsFragment) content(tabs)).getListView();
	}

	@Test
	public void menuOpensPagesFeedbackAndLoginAndLogsOut() throws Exception {
		openSettings();
		String[] items = new String[5];
		for (int i = 0; i < 5; i++)
			items[i] = (String) settings.getAdapter().getItem(i);
		assertArrayEquals(new String[] {"About VelreVel", "Legal Notices", "Country", "Leave Feedback", "Login"}, items);

		click(0);
		Intent page = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TWebActivity.class.getName(), page.getComponent().getClassName());
		// The page to show is passed in the com.velrevel.android.view.URL string extra.
		assertEquals(engine.getAboutURL(), page.getStringExtra("com.velrevel.android.view.URL"));
		click(1);
		assertEquals(engine.getLegalURL(), shadowOf(tabs).getNextStartedActivity().getStringExtra("com.velrevel.android.view.URL"));
		click(3);
		// Leave Feedback starts an intent that wraps the e-mail intent in EXTRA_INTENT, the way a
		// chooser does.
		Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {engine.getFeedbackURL()}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		click(4);
		ShadowActivity.IntentForResult login = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// The login state is set by hand before the OK result is delivered, because no login
		// screen runs here.
		engine.setUserLoggedIn(tabs, true);
		shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Logout", lastItem());

		// A cookie is set for the endpoint so that the logout can be seen to clear it.
		CookieManager.getInstance().setCookie(endpoint(), "session-id=1");
		click(4);
		// Logout asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(engine.isUserLoggedIn(tabs));
		assertNull(CookieManager.getInstance().getCookie(endpoint()));
		assertEquals("Login", lastItem());
	}

	@Test
	public void changingCountryLogsOutResetsTabsAndFetchesItsCategories() throws Exception {
		openSettings();
		engine.setUserLoggedIn(tabs, true);
		// Kept to show that the country change replaces the Movies tab controller.
		NavigationController<?> movies = tabs.getTabController().get(1);

		// A pick that was cancelled is not applied by a later OK.
		click(2);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Picks item 1, the country that is later applied as "de", and then cancels.
		shadowOf(chooser).clickOnItem(1);
		chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		click(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK without a new pick keeps "uk" and the user stays logged in, so the cancelled pick was
		// dropped.
		assertEquals("uk", engine.getCountryPreference(tabs));
		assertTrue(engine.isUserLoggedIn(tabs));

		click(2);
		chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		// The fetch runs on after the screen is gone, as after a rotation.
		queueTasks();
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		controller.pause().stop().destroy();
		// The fetch for "de" runs only after the activity is destroyed, and its results must still
		// be stored.
		runQueuedTasks();

		assertEquals("de", engine.getCountryPreference(tabs));
		assertFalse(engine.isUserLoggedIn(tabs));
		assertNotSame(movies, tabs.getTabController().get(1));
		assertEquals("Topseller", engine.getCachedCategoryList(tabs, CategoryKeys.RootCategoryMoviesKey).get(0).getText());
		// The login row reads Login again after the forced logout.
		assertEquals("Login", lastItem());
	}
}
