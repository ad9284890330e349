package com.velrevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velrevel.android.net.AmazonEngine;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
