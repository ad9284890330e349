package com.velrevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.velrevel.android.model.Category;
import com.velrevel.android.net.AmazonEngine;
import com.velrevel.android.view.TabActionBarActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentserver.ContentServer;

/**
 * Runs the app in Robolectric against the stand-in content server of stubs/server, started on
 * the address of the app's endpoint setting. AsyncTasks run at once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static ContentServer server;
	protected Context context;
	private final List<Runnable> queuedTasks = new ArrayList<Runnable>();

	@Before
	public void setUpApp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		if (server == null)
			startServer();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected void startServer() throws IOException {
		int port = URI.create(context.getString(R.string.content_service_endpoint)).getPort();
		server = new ContentServer(port, new File(ContentServer.DEFAULT_CATALOGUE));
	}

	protected static void stopServer() {
		server.stop();
		server = null;
	}

	protected String endpoint() {
		return context.getString(R.string.content_service_endpoint);
	}

	protected void setCountry(String code) {
		AmazonEngine.getInstance().setCountryPreference(context, code);
	}

	/** Stores the country and fetches its categories and product lists, as the splash screen does. */
	protected void fetchCatalogue(String country) throws IOException {
		setCountry(country);
		AmazonEngine engine = AmazonEngine.getInstance();
		for (Category root : engine.requestRootCategories(context))
			engine.requestCategoryList(context, root.getUrl(), root.getText());
	}

	/** Starts the tabs screen on the country's freshly fetched catalogue. */
	protected ActivityController<TabActionBarActivity> launchTabs(String country) throws IOException {
		fetchCatalogue(country);
		ActivityController<TabActionBarActivity> controller = Robolectric.buildActivity(TabActionBarActivity.class).setup();
		idle();
		return controller;
	}

	protected static void selectTab(TabActionBarActivity tabs, int position) {
		tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(position));
		idle();
	}

	protected static Fragment content(TabActionBarActivity tabs) {
		return tabs.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Takes the active network away, or gives it back. */
	protected void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** From now on AsyncTasks wait until runQueuedTasks, as on a slow worker thread. */
	protected void queueTasks() {
		ShadowPausedAsyncTask.overrideExecutor(queuedTasks::add);
	}

	/** Runs the AsyncTasks queued so far, then idles the main looper for their results. */
	protected void runQueuedTasks() {
		List<Runnable> tasks = new ArrayList<Runnable>(queuedTasks);
		queuedTasks.clear();
		for (Runnable task : tasks)
			task.run();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met in time");
	}
}
