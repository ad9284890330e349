/*
 * Exercises the background fetching against the content server that AppTestCase starts:
 * ContentService's combined requests, GenreProductListFetcher and ImageFetcher. Each fetcher test
 * starts the thread and joins it before asserting, so the listener's writes on the fetcher thread
 * are visible to the test thread. Failures are provoked with addresses the server answers with
 * 404, and the expected messages follow the "HTTP 404 for <url>" form that AmazonEngine.getBytes
 * throws.
 */
package com.velrevel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;
import com.velrevel.android.AppTestCase;
import com.velrevel.android.concurrency.ContentService;
import com.velrevel.android.model.Product;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BackgroundFetchTest extends AppTestCase {

	/**
	 * Joins the ASINs with single spaces and trims the trailing one, e.g. "UK008 UK009 UK010".
	 */
	private static String asins(List<Product> products) {
		StringBuilder asins = new StringBuilder();
		for (Product product : products)
			asins.append(product.getAsin()).append(' ');
		return asins.toString().trim();
	}

	@Test
	public void contentServiceMapsEachUrlToItsOwnProducts() throws Exception {
		// A list that answers late, so that the tasks finish in another order than requested.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request waits 300 ms before answering; an interruption only restores the interrupt
		// flag and the response is still sent.
		slow.createContext("/", exchange -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A one-product list in the JSON shape the content service uses, carrying only an
			// asin.
			byte[] body = "{\"products\":[{\"asin\":\"SLOW1\"}]}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		slow.start();
		try {
			// The server was bound to port 0, so the system picked a free port, read back here
			// from its address.
			String slowURL = "http://localhost:" + slow.getAddress().getPort() + "/list";
			String action = endpoint() + "/uk/products/action";
			String comedy = endpoint() + "/uk/products/comedy";
			List<String> urls = Arrays.asList(slowURL, action, comedy);

			// The assertions follow at once, so the test relies on submitRequests returning only
			// with every list in hand.
			Map<String, List<Product>> products = new ContentService().submitRequests(urls);

			// The request list must come back unchanged, in its original order.
			assertEquals(Arrays.asList(slowURL, action, comedy), urls);
			// Results are keyed by URL, not by finishing order: the slow list finishes last yet
			// must stay under its own URL.
			assertEquals(3, products.size());
			assertEquals("SLOW1", asins(products.get(slowURL)));
			// Expected ASINs come from the server's catalogue for the UK action and comedy lists.
			assertEquals("UK001 UK002 UK003 UK004 UK005", asins(products.get(action)));
			assertEquals("UK008 UK009 UK010", asins(products.get(comedy)));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			slow.stop(0);
		}
	}

	@Test
	public void genreFetcherReportsProductsOrFailure() throws Exception {
		// Written by the fetcher threads; join before each read makes the writes visible here.
		List<String> reports = new ArrayList<String>();
		ProductListListener listener = new ProductListListener() {
			@Override
			public void productListDownloaded(String topCategory, String genre, String url, ArrayList<Product> products) {
				reports.add(topCategory + "/" + genre + " " + url + " " + asins(products));
			}

			@Override
			public void productListDownloadFailed(String topCategory, String genre, String exception, String message) {
				reports.add(topCategory + "/" + genre + " " + exception);
			}
		};
		String krimi = endpoint() + "/de/products/krimi";
		GenreProductListFetcher fetcher = new GenreProductListFetcher("Serien", "Krimi", krimi, listener);
		fetcher.start();
		fetcher.join();
		// "fr" is no marketplace of the server, so this list answers 404 and reaches the failure
		// callback.
		GenreProductListFetcher failing = new GenreProductListFetcher("Serien", "Western", endpoint() + "/fr/products/western", listener);
		failing.start();
		failing.join();

		assertEquals("Serien/Krimi " + krimi + " DE006", reports.get(0));
		// The genre fetcher reports the exception as its toString, class name then message.
		assertEquals("Serien/Western java.io.IOException: HTTP 404 for " + failing.getURL(), reports.get(1));
	}

	@Test
	public void imageFetcherHandsOverTheImageOrTheFailure() throws Exception {
		// A one-element array, so the anonymous listener can store the bytes in a local the test
		// then reads.
		byte[][] received = new byte[1][];
		List<String> failures = new ArrayList<String>();
		ImageDownloadListener listener = new ImageDownloadListener() {
			@Override
			public void imageDidFinishDownloading(String imageURL, byte[] image) {
				received[0] = image;
			}

			@Override
			public void imageDownloadDidFailWithError(String imageURL, String errMsg) {
				failures.add(imageURL + " " + errMsg);
			}
		};
		ImageFetcher fetcher = new ImageFetcher(endpoint() + "/images/UK001_AC_.jpg", listener);
		fetcher.start();
		fetcher.join();
		// Decoding the received bytes proves a whole image arrived; the catalogue image is 6
		// pixels wide.
		assertEquals(6, BitmapFactory.decodeByteArray(received[0], 0, received[0].length).getWidth());
		assertTrue(failures.isEmpty());

		String missing = endpoint() + "/no/such/image.jpg";
		ImageFetcher failing = new ImageFetcher(missing, listener);
		failing.start();
		failing.join();
		// Unlike the genre fetcher, the image fetcher reports only the message, without the
		// exception's class name.
		assertEquals(Arrays.asList(missing + " HTTP 404 for " + missing), failures);
	}
}
