/*
 * Starts a ContentServer on a free local port and runs HttpURLFetcher in a separate JVM. One URL
 * is passed as a program argument and a second one on standard input. The test then checks the
 * replies the fetcher logged and its exit code.
 */
package com.velrevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import contentserver.ContentServer;

/**
 * Runs HttpURLFetcher.main as a plain Java program, without Android on its class path.
 */
public class HttpURLFetcherTest {

	@Test
	public void fetchesArgumentsThenStandardInputAndLogsReplies() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed at once so that
		// the content server can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ContentServer server = new ContentServer(port, new File(ContentServer.DEFAULT_CATALOGUE));
		try {
			String base = "http://localhost:" + port;
			Process fetcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
					HttpURLFetcher.class.getName(), base + "/uk/categories").redirectErrorStream(true).start();
			// Closing standard input after the second URL marks the end of input, so the fetcher
			// can finish and the read and waitFor below return.
			try (OutputStream in = fetcher.getOutputStream()) {
				in.write((base + "/gp/aw/help/legal\n").getBytes(StandardCharsets.UTF_8));
			}
			String log = new String(fetcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, fetcher.waitFor());

			String[] replies = log.split("D/APP_DEBUG: Status = 200");
			// Splitting on the status line gives the text before the first reply plus one part per
			// reply. Three parts therefore mean exactly two replies with status 200.
			assertEquals(log, 3, replies.length);
			assertTrue(replies[1].contains("D/APP_DEBUG: Set-cookie:session-id="));
			assertTrue(replies[1].contains("D/APP_DEBUG: {\"categories\":[{\"key\":\"RootCategoryMoviesKey\""));
			assertTrue(replies[2].contains("<h1>Legal notices</h1>"));
			// the cookie of the first reply went with the second request
			assertTrue(!replies[2].contains("Set-cookie"));
		} finally {
			server.stop();
		}
	}
}
