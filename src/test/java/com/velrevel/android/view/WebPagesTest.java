/*
 * Robolectric tests of the screens that show web pages: a product page opened from the tabs, the
 * trailer player, the My List tab, the login screen and the general web page screen. Links are
 * taken from the HTML the server returns for a page and passed to the view's WebViewClient through
 * shouldOverrideUrlLoading, as a tap would pass them. A true result means the app handled the link
 * itself, and the test then checks which activity was started or which address the view loaded.
 * Error, SSL and page-progress callbacks are called on the same client directly.
 */
package com.velrevel.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.VideoView;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.R;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.web.TWebActivity;
import com.velrevel.android.web.TWebViewFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class WebPagesTest extends AppTestCase {

	/**
	 * Obtained through getInstance; the login tests check this engine's login state after the
	 * sign-in link is followed.
	 */
	private final AmazonEngine engine = AmazonEngine.getInstance();

	/** The address of the first link of the server's page whose text is linkText. */
	private String link(String pageURL, String linkText) throws Exception {
		// The pattern needs the quoted href followed at once by ">" and the link text, and find
		// returns the first match in page order. linkText is not quoted, so any regex characters
		// in it act as regex. For <a href="/p">Play trailer</a> and "Play trailer" the result is
		// "/p". Note that "Sign in" would also match the start of a "Sign in to rent" link.
		Matcher link = Pattern.compile("href=\"([^\"]*)\">" + linkText).matcher(new String(engine.getBytes(pageURL), "UTF-8"));
		assertTrue(linkText, link.find());
		return link.group(1);
	}

	/**
	 * Reads the client the app installed on the view from its Robolectric shadow, so tests can
	 * call its callbacks directly.
	 */
	private static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	@Test
	public void productPageHandlesItsLinksAndErrors() throws Exception {
		TabActionBarActivity tabs = launchTabs("uk").get();
		((GenresFragment) content(tabs)).getListView().performItemClick(null, 4, 4);
		idle();
		ListView products = ((ProductsListFragment) content(tabs)).getListView();
		// Here the clicked view is a real row built by the list's adapter, unlike the null view
		// used for the genre list.
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		idle();
		TWebViewFragment page = (TWebViewFragment) content(tabs);
		WebView view = page.getWebView();
		// The product page address is the endpoint plus /gp/aw/d/ and the product's ASIN.
		String productURL = endpoint() + "/gp/aw/d/UK001";
		assertEquals("Harbour Lights", tabs.getTitle());
		assertEquals(productURL, shadowOf(view).getLastLoadedUrl());

		// The app handles the trailer link itself and starts VideoPlayerActivity with the plain
		// trailer address as the extra. The server's page carries that address URL-encoded twice
		// inside the link.
		assertTrue(client(view).shouldOverrideUrlLoading(view, link(productURL, "Play trailer")));
		Intent player = shadowOf(tabs).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(endpoint() + "/trailers/UK001.mp4", player.getStringExtra("com.amazon.velrevel.android.VIDEO_URL"));

		// Loading the about page first shows that the refresh link reloads the product page rather
		// than the page last loaded, and that it clears the history.
		view.loadUrl(engine.getAboutURL());
		assertTrue(client(view).shouldOverrideUrlLoading(view, "https://#refresh"));
		assertEquals(productURL, shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).wasClearHistoryCalled());

		// Sign in to rent starts LoginActivity for a result; a RESULT_OK result takes the view
		// from the about page back to the product page.
		assertTrue(client(view).shouldOverrideUrlLoading(view, link(productURL, "Sign in to rent")));
		ShadowActivity.IntentForResult login = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		view.loadUrl(engine.getAboutURL());
		shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		assertEquals(productURL, shadowOf(view).getLastLoadedUrl());

		// One back press steps back one page and is consumed there.
		shadowOf(view).setCanGoBack(true);
		// View has no getter for its key listener, so it is read by reflection from the private
		// mListenerInfo and mOnKeyListener fields.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
		// The down event is consumed and the up event completes the press; goBack must have run
		// exactly once in all.
		assertTrue(keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		// A connection error replaces the page with the localised reload page, loaded as data, and
		// shows an alert with the error's description.
		client(view).onReceivedError(view, WebViewClient.ERROR_CONNECT, "Connection refused", productURL);
		assertEquals(engine.getLocalisedReloadPage(), shadowOf(view).getLastLoadData().data);
		assertEquals("Connection refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void videoPlayerPlaysTheGivenAddress() {
		// The player takes its address from the VIDEO_URL extra and is expected to start playing
		// it at once.
		String trailer = endpoint() + "/trailers/UK002.mp4";
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent().putExtra("com.amazon.velrevel.android.VIDEO_URL", trailer)).setup().get();
		// The player's content view is expected to be the VideoView itself.
		ShadowVideoView video = shadowOf((VideoView) shadowOf(player).getContentView());
		assertEquals(trailer, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	/**
	 * While the user is not logged in, My List loads the login page. Following its Sign in link
	 * logs the user in and moves the same view to the rental list.
	 */
	@Test
	public void myListShowsLoginThenRentalsAndHandlesLinks() throws Exception {
		ActivityController<TabActionBarActivity> controller = launchTabs("uk");
		TabActionBarActivity tabs = controller.get();
		selectTab(tabs, 3);
		WebView view = (WebView) tabs.findViewById(R.id.web_engine);
		assertEquals(engine.getLoginURL(), shadowOf(view).getLastLoadedUrl());

		assertTrue(client(view).shouldOverrideUrlLoading(view, link(engine.getLoginURL(), "Sign in")));
		assertTrue(engine.isUserLoggedIn(tabs));
		assertEquals(engine.getRentalListURL(), shadowOf(view).getLastLoadedUrl());
		assertTrue(new String(engine.getBytes(engine.getRentalListURL()), "UTF-8").contains("Harbour Lights"));

		// A product link from the rental list loads in the same view, and that page's trailer link
		// still starts the player.
		String product = link(engine.getRentalListURL(), "Harbour Lights");
		assertTrue(client(view).shouldOverrideUrlLoading(view, product));
		assertEquals(product, shadowOf(view).getLastLoadedUrl());
		assertTrue(client(view).shouldOverrideUrlLoading(view, link(product, "Play trailer")));
		assertEquals(VideoPlayerActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		// An address on another host is handled by starting another activity whose intent carries
		// the address as data.
		assertTrue(client(view).shouldOverrideUrlLoading(view, "http://example.org/help"));
		assertEquals("http://example.org/help", shadowOf(tabs).getNextStartedActivity().getDataString());

		// A one-element array lets the anonymous handler report the call. The client is expected
		// to proceed, and the error it is given is null.
		boolean[] proceeded = {false};
		client(view).onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		}, null);
		assertTrue(proceeded[0]);

		// When offline, the next resume is expected to load the localised reload page as data.
		setOnline(false);
		controller.pause().resume();
		assertEquals(engine.getLocalisedReloadPage(), shadowOf(view).getLastLoadData().data);
	}

	@Test
	public void loginStoresSuccessAndCancels() throws Exception {
		setCountry("uk");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView view = (WebView) login.findViewById(R.id.web_engine);
		assertEquals(engine.getLoginURL(), shadowOf(view).getLastLoadedUrl());
		// The login screen opens on the login address, other hosts open in another activity, and
		// the refresh link is also handled.
		assertTrue(client(view).shouldOverrideUrlLoading(view, "http://example.org/"));
		assertEquals("http://example.org/", shadowOf(login).getNextStartedActivity().getDataString());
		assertTrue(client(view).shouldOverrideUrlLoading(view, "https://#refresh"));

		// Following Sign in logs the user in, sets RESULT_OK and finishes the screen without
		// loading another page, as the unchanged last address shows.
		assertTrue(client(view).shouldOverrideUrlLoading(view, link(engine.getLoginURL(), "Sign in")));
		assertEquals(engine.getLoginURL(), shadowOf(view).getLastLoadedUrl());
		assertTrue(engine.isUserLoggedIn(login));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// Offline, a new login screen shows the reload page. Clicking the first child of the web
		// view's parent then cancels the login and finishes the screen.
		setOnline(false);
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView offlineView = (WebView) offline.findViewById(R.id.web_engine);
		assertEquals(engine.getLocalisedReloadPage(), shadowOf(offlineView).getLastLoadData().data);
		((ViewGroup) offlineView.getParent()).getChildAt(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void webPageScreenLoadsItsAddressAndShowsErrors() throws Exception {
		// With "de" set, the error page below is expected to contain German text.
		setCountry("de");
		// The screen loads the address given in the com.velrevel.android.view.URL extra, and links
		// passed to its client load in the same view.
		TWebActivity about = Robolectric.buildActivity(TWebActivity.class,
				new Intent().putExtra("com.velrevel.android.view.URL", engine.getAboutURL())).setup().get();
		WebView view = (WebView) about.findViewById(R.id.web_engine);
		assertEquals(engine.getAboutURL(), shadowOf(view).getLastLoadedUrl());
		assertTrue(client(view).shouldOverrideUrlLoading(view, engine.getLegalURL()));
		assertEquals(engine.getLegalURL(), shadowOf(view).getLastLoadedUrl());

		// A dialog shows from the start of a page load until the page finishes.
		client(view).onPageStarted(view, engine.getAboutURL(), null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client(view).onPageFinished(view, engine.getAboutURL());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A host lookup error loads the localised error page and shows an alert titled Error.
		client(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "Host not found", engine.getAboutURL());
		assertTrue(shadowOf(view).getLastLoadData().data.contains("Die Seite konnte nicht geladen werden."));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());

		((ViewGroup) view.getParent()).getChildAt(0).performClick();
		// The click above, on the first child of the web view's parent, finishes the screen.
		assertTrue(about.isFinishing());
	}
}
