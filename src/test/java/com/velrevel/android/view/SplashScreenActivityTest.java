/*
 * Checks the app's launch screen. It covers the country chooser on first start, fetching
 * categories and opening the tabs after a pick, and the sunset dialog shown when a country is
 * already stored. It also covers retry after a failed fetch, fetches that end after the screen is
 * destroyed, and the dialog shown while the network is down. Each launch builds the launcher
 * activity named by the package manager.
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
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.R;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.net.AmazonEngine.CategoryKeys;
import com.velrevel.android.net.NetworkBroadcastReceiver;
import com.velrevel.android.net.NetworkListener;
import com.velrevel.android.web.WebkitCookieManagerProxy;

import java.net.CookieHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashScreenActivityTest extends AppTestCase {

	@SuppressWarnings("unchecked")
	private Activity launch() throws ClassNotFoundException {
		// Finds the launcher activity through the package manager, builds it with that intent and
		// runs it to its resumed state.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(activity, launcher).setup().get();
	}

	@Test
	public void startShowsSplashAndCountryChooser() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof VelreVelApplicationDelegate);
		// The application class and the default cookie handler are checked before any activity
		// starts.
		assertTrue(CookieHandler.getDefault() instanceof WebkitCookieManagerProxy);

		Activity splash = launch();

		// The second child of the content view is the loading text.
		TextView text = (TextView) ((android.view.ViewGroup) shadowOf(splash).getContentView()).getChildAt(1);
		assertEquals(splash.getString(R.string.loading_message), text.getText().toString());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		ListView items = chooser.getListView();
		assertEquals(2, items.getCount());
		assertArrayEquals(new Object[] {"UK", "DE"}, new Object[] {items.getItemAtPosition(0), items.getItemAtPosition(1)});
	}

	@Test
	public void pickingCountryFetchesCategoriesAndOpensTabs() throws Exception {
		Activity splash = launch();

		// Item 1 is DE, and idle runs the category fetch that follows the pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();

		AmazonEngine engine = AmazonEngine.getInstance();
		assertEquals("de", engine.getCountryPreference(splash));
		assertEquals("Topseller", engine.getCachedCategoryList(splash, CategoryKeys.RootCategoryMoviesKey).get(0).getText());
		assertEquals("Krimi", engine.getCachedCategoryList(splash, CategoryKeys.RootCategoryTVKey).get(0).getText());
		// Besides both category lists, the products of the Topseller category are fetched and held
		// by AmazonEngine.
		assertEquals("Das stille Tal", engine.getCategoryProductsMap(CategoryKeys.RootCategoryMoviesKey).get("Topseller").get(0).getTitle());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TabActionBarActivity.class.getName(), next.getComponent().getClassName());
		// The chooser is closed once the tabs are started.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void storedCountryShowsSunsetDialogInItsLanguage() throws Exception {
		setCountry("uk");
		Activity splash = launch();
		AlertDialog sunset = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.sunset_message), shadowOf(sunset).getMessage().toString());
		assertEquals(splash.getString(R.string.sunset_ok), sunset.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(splash.getString(R.string.sunset_cancel), sunset.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// While the sunset dialog shows, no activity has been started yet.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The negative button, Later, goes on to the tabs.
		sunset.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(TabActionBarActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		setCountry("de");
		launch();
		sunset = ShadowAlertDialog.getLatestAlertDialog();
		// With "de" stored, the dialog texts come in German.
		assertEquals("Neue Version erh\u00e4ltlich", shadowOf(sunset).getMessage().toString());
		assertEquals("Aktualisieren", sunset.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		sunset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens a VIEW intent for the app's store page.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.velrevel.lovefilmde", store.getDataString());
	}

	@Test
	public void failedFetchOffersRetry() throws Exception {
		// With the server stopped, the fetch after picking UK fails. finally starts the server
		// again before the retry.
		stopServer();
		Activity splash;
		try {
			splash = launch();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			idle();
		} finally {
			startServer();
		}
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals(splash.getString(R.string.unable_to_retrieve_information), shadowOf(retry).getTitle().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A reconnect while the retry runs starts no second fetch, so the tabs open once.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((NetworkListener) splash).connectionUp("WIFI", ConnectivityManager.TYPE_WIFI);
		idle();
		assertEquals(TabActionBarActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// A second read finds nothing, so exactly one tabs activity was started.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void fetchEndingAfterTheSplashIsGoneShowsNothing() throws Exception {
		// Built directly instead of through launch, so that the controller can destroy it.
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		stopServer();
		try {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// Destroying the activity before idle makes the failed fetch end with no screen on
			// which to show its error.
			controller.pause().stop().destroy();
			idle();
		} finally {
			startServer();
		}
		// No dialog is left showing after the failure.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void networkDownShowsDialogOnceAndReconnectFetches() throws Exception {
		setCountry("uk");
		Activity splash = launch();
		AlertDialog sunset = ShadowAlertDialog.getLatestAlertDialog();
		setOnline(false);
		// Going offline and broadcasting a connectivity change brings up the no-network dialog.
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.no_network_title), shadowOf(noNetwork).getTitle().toString());
		assertTrue(noNetwork.isShowing());
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// A second offline broadcast shows no new dialog, and the latest dialog is still the same
		// one.
		assertEquals(noNetwork, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A receiver registered again while still offline shows its dialog again.
		NetworkBroadcastReceiver<SplashScreenActivity> receiver = new NetworkBroadcastReceiver<SplashScreenActivity>((SplashScreenActivity) splash);
		receiver.registerForNetworkActivities();
		// onReceive is called directly on a second receiver that is registered for this activity.
		receiver.onReceive(splash, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		receiver.unRegisterForNetworkActivities();
		receiver.registerForNetworkActivities();
		receiver.onReceive(splash, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// After unregistering and registering again, the same receiver builds a new dialog instead
		// of keeping the first one.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		receiver.unRegisterForNetworkActivities();

		// The reconnect hides the dialog but opens nothing behind the sunset dialog.
		setOnline(true);
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(noNetwork.isShowing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// After "Later" failed, a drop and a reconnect fetch again and open the tabs.
		stopServer();
		try {
			// Pressing Later while the server is stopped makes the fetch fail, so the splash opens
			// no tabs.
			sunset.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		} finally {
			startServer();
		}
		setOnline(false);
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		setOnline(true);
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The reconnect after the drop retried the fetch, now with the server back, and opened the
		// tabs.
		assertEquals(TabActionBarActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
