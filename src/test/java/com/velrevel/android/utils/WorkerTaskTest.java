/*
 * Checks WorkerTask against the test server. It covers a GET that follows redirects, a background
 * run over several URLs, a POST whose reply cookie is stored, and header logging. It also checks
 * that the task gives up on an endless chain of redirects. Results are read back from the
 * Robolectric log.
 */
package com.velrevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.net.AmazonEngine;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class WorkerTaskTest extends AppTestCase {

	/**
	 * Joins the messages logged under one tag, one per line, in the order ShadowLog returns them.
	 */
	private static String log(String tag) {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			log.append(item.msg).append('\n');
		return log.toString();
	}

	@Test
	public void fetchesUrlsFollowingRedirectsAndKeepsPostCookie() throws Exception {
		WorkerTask task = new WorkerTask();
		assertTrue(task.connectGET(endpoint() + "/gp/aw/rl").contains("<h1>My rental list</h1>"));
		// The 302 in the log shows that the page above was reached through a redirect.
		assertTrue(log("APP-DEBUG").contains("HTTP/1.1 302"));

		new WorkerTask().execute(endpoint() + "/gp/aw/help/about", endpoint() + "/no/such/page", AmazonEngine.getInstance().getLegalURL());
		// idle lets the background run finish before its log is read.
		idle();
		String result = log("APP-DEBUG");
		assertTrue(result.contains(">>><html><head><title>About</title></head>"));
		// A missing page logs Not Found, and the next URL is still fetched after it.
		assertTrue(result.contains("Not Found\n<html><head><title>Legal notices</title>"));

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("email", "reader@example.org"));
		task.connectPOST(endpoint() + "/ap/signin", form);
		assertTrue(task.getCookies(), task.getCookies().startsWith("session-id="));

		task.testURConnection(endpoint() + "/gp/aw/help/about");
		// Connection details are logged under APP_DEBUG, a different tag from the APP-DEBUG read
		// above.
		String connection = log("APP_DEBUG");
		assertTrue(connection.contains("Key : Content-type ,Value : [text/html; charset=utf-8]"));
		assertTrue(connection.contains("<h1>About</h1>"));
	}

	@Test
	public void postWithoutReplyCookieForgetsTheOldOne() throws Exception {
		WorkerTask task = new WorkerTask();
		task.setCookies("session-id=kept");
		task.connectPOST(endpoint() + "/ap/signin", new ArrayList<NameValuePair>());
		// A POST whose reply sets no cookie leaves the cookie string empty instead of keeping the
		// value set before.
		assertEquals("", task.getCookies());
	}

	@Test
	public void endlessRedirectsEndInAnError() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer loop = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		loop.createContext("/", exchange -> {
			// Redirects to itself, and gives up only after far more hops than a client follows.
			if (requests.incrementAndGet() < 50)
				exchange.getResponseHeaders().set("Location", "http://localhost:" + loop.getAddress().getPort() + "/again");
			// requests.get() reads the count already raised above, so the 50th request is the
			// first one answered with 200.
			exchange.sendResponseHeaders(requests.get() < 50 ? 302 : 200, -1);
			exchange.close();
		});
		loop.start();
		try {
			new WorkerTask().connectGET("http://localhost:" + loop.getAddress().getPort() + "/");
			fail("followed " + requests.get() + " redirects");
		} catch (ClientProtocolException expected) {
			// The six requests are the first one plus five followed redirects, after which the
			// client throws.
			assertEquals(6, requests.get());
		} finally {
			loop.stop(0);
		}
	}
}
