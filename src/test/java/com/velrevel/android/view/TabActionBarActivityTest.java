/*
 * Robolectric tests of the tabbed main screen. They cover which tabs exist and what each shows,
 * and search with its stored query, its results and its empty-result dialog. They also cover the
 * sunset-message screen, which is skipped for one resume after it is acknowledged, and the
 * analytics it records. Each test starts through launch, which keeps the activity controller in a
 * field so the same activity can later be paused and resumed. Analytics are checked as text read
 * back from log entries tagged ANALYTICS.
 */
package com.velrevel.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.R;
import com.velrevel.android.model.Product;
import com.velrevel.android.model.UserSunsetMessage;
import com.velrevel.android.web.TWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class TabActionBarActivityTest extends AppTestCase {

	/**
	 * Kept from launch so a test can pause and resume the very activity it inspects; tabs is that
	 * controller's activity.
	 */
	private ActivityController<TabActionBarActivity> controller;
	private TabActionBarActivity tabs;

	/**
	 * The country picks the marketplace for the run; the tests expect a sunset message for "uk"
	 * and none for "de".
	 */
	private void launch(String country) throws Exception {
		controller = launchTabs(country);
		tabs = controller.get();
	}

	/**
	 * Joins the message of every log entry tagged ANALYTICS, one per line, so a test can search
	 * all of them with one contains call.
	 */
	private String analyticsLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS"))
			log.append(item.msg).append('\n');
		return log.toString();
	}

	/**
	 * Expects five tabs in a fixed order, each with text and an icon. The tab at position 1,
	 * Movies, is selected at launch, and the content fragment follows the chosen tab.
	 */
	@Test
	public void showsFiveTabsWithMoviesSelected() throws Exception {
		launch("uk");
		ActionBar bar = tabs.getSupportActionBar();
		assertEquals(5, bar.getTabCount());
		String[] names = {"Search", "Movies", "TV", "My List", "Settings"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
			assertNotNull(bar.getTabAt(i).getIcon());
		}
		assertEquals(1, bar.getSelectedTab().getPosition());
		assertTrue(content(tabs) instanceof GenresFragment);
		selectTab(tabs, 4);
		assertTrue(content(tabs) instanceof SettingsFragment);
		selectTab(tabs, 3);
		assertTrue(content(tabs) instanceof RentalListFragment);
		TWebView myList = (TWebView) tabs.findViewById(R.id.web_engine);
		// With history reported by the shadow view, the back press on My List is expected to step
		// the web view back once rather than leave the screen.
		shadowOf(myList).setCanGoBack(true);
		tabs.onBackPressed();
		assertEquals(1, shadowOf(myList).getGoBackInvocations());
	}

	@Test
	public void searchShowsResultsOrNoResultsDialog() throws Exception {
		launch("uk");
		// The search action is hidden while Movies is selected and shown after the Search tab,
		// index 0, is chosen.
		MenuItem searchItem = shadowOf(tabs).getOptionsMenu().findItem(R.id.tab_action_seach);
		assertFalse(searchItem.isVisible());
		selectTab(tabs, 0);
		assertTrue(searchItem.isVisible());

		// The submitted query is kept in the default shared preferences under PREF_SEARCH_QUERY.
		// The checks follow idle() so that the work the submit started has run.
		tabs.onQueryTextSubmit("harbour");
		idle();
		assertEquals("harbour", PreferenceManager.getDefaultSharedPreferences(tabs).getString(TabActionBarActivity.PREF_SEARCH_QUERY, null));
		ProductsListFragment results = (ProductsListFragment) content(tabs);
		assertEquals("Search Results", tabs.getTitle());
		// Two products are expected for "harbour", in this order; "Harbour Lights" shows that the
		// match ignores case.
		assertEquals(2, results.getListAdapter().getCount());
		assertEquals("Harbour Lights", ((Product) results.getListAdapter().getItem(0)).getTitle());
		assertEquals("Paper Harbour", ((Product) results.getListAdapter().getItem(1)).getTitle());

		// A query that matches nothing gives an alert with the no_search_results_found text
		// instead of a list.
		tabs.onQueryTextSubmit("no such film");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(tabs.getString(R.string.no_search_results_found), shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Launching with "uk" starts the message screen for a result, with the message in the
	 * parcelable extra userSunsetMessage. The test drives that screen on its own before returning
	 * a result to the tabs.
	 */
	@Test
	public void sunsetMessageIsShownOnResumeAndSkippedOnceAfterOk() throws Exception {
		launch("uk");
		ShadowActivity.IntentForResult shown = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(UserSunsetMessageActivity.class.getName(), shown.intent.getComponent().getClassName());
		UserSunsetMessage message = shown.intent.getParcelableExtra("userSunsetMessage");
		assertTrue(message.getText().contains("closing soon"));
		assertTrue(message.isDismissible());

		UserSunsetMessageActivity notice = Robolectric.buildActivity(UserSunsetMessageActivity.class, shown.intent).setup().get();
		TextView text = (TextView) notice.findViewById(R.id.messageText);
		// The shown text is the message rendered from HTML, so the expected value goes through the
		// same Html.fromHtml conversion.
		assertEquals(Html.fromHtml(message.getText()).toString(), text.getText().toString());
		// For a dismissible message the back key is consumed without finishing, while the dismiss
		// button does finish the screen.
		assertTrue(notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(notice.isFinishing());
		notice.findViewById(R.id.dismissButton).performClick();
		assertTrue(notice.isFinishing());
		// A message that is not dismissible must hide the dismiss button.
		Intent fixed = new Intent().putExtra("userSunsetMessage", new UserSunsetMessage("Closed", false));
		notice = Robolectric.buildActivity(UserSunsetMessageActivity.class, fixed).setup().get();
		assertEquals(View.GONE, notice.findViewById(R.id.dismissButton).getVisibility());

		// After RESULT_OK the next resume shows nothing and the one after shows the message again,
		// so the skip lasts for one resume.
		shadowOf(tabs).receiveResult(shown.intent, Activity.RESULT_OK, null);
		controller.pause().resume();
		idle();
		// getNextStartedActivityForResult removes the entry it returns, so null means no new start
		// since the one read at launch.
		assertNull(shadowOf(tabs).getNextStartedActivityForResult());
		controller.pause().resume();
		idle();
		assertNotNull(shadowOf(tabs).getNextStartedActivityForResult());
		assertTrue(analyticsLog().contains("Submitted SunsetMessageDisplayed"));
	}

	@Test
	public void missingSunsetMessageIsOnlyRecordedForAnalytics() throws Exception {
		launch("de");
		assertNull(shadowOf(tabs).getNextStartedActivityForResult());
		// The log is read after pause; the expectations rely on the recorded events having been
		// submitted by then.
		controller.pause();
		String log = analyticsLog();
		// The whole log is the failure message, so a miss shows everything that was submitted. The
		// braces hold each event's attributes: AppLaunched carries a device attribute and
		// AppResumed has none.
		assertTrue(log, log.contains("Submitted AppLaunched{device="));
		assertTrue(log.contains("Submitted AppResumed{}"));
		assertTrue(log.contains("Submitted SunsetMessageFailure{}"));
	}
}
