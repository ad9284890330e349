/*
 * Checks two Product behaviours in the Robolectric setup of AppTestCase: that toJSON writes the
 * set fields under the service's lowercase keys and leaves out an unset rating, and that a Product
 * with a bitmap survives Java serialisation with its size and pixels.
 */
package com.velrevel.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velrevel.android.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class ProductTest extends AppTestCase {

	@Test
	public void toJsonWritesTheProductsValues() throws Exception {
		Product product = new Product();
		product.setAsin("UK004");
		product.setGroup("Movie");
		product.setAvailability("Available");
		product.setDetailURL(endpoint() + "/gp/aw/d/UK004");
		product.setImageURL(endpoint() + "/images/UK004Rentalsash.jpg");
		product.setReleaseDate("2013");
		product.setRuntime("110");
		product.setTitle("Sky Over Dunmore");
		product.setRating(new Rating("4", 37));
		product.setAudienceRating(new AudienceRating("pg"));

		// toJSON uses lowercase keys without separators, e.g. detailurl and arating, the same
		// names AmazonEngine.readProduct reads.
		JSONObject json = product.toJSON();
		assertEquals("UK004", json.getString("asin"));
		assertEquals("Movie", json.getString("group"));
		assertEquals("Available", json.getString("availability"));
		assertEquals(endpoint() + "/gp/aw/d/UK004", json.getString("detailurl"));
		assertEquals(endpoint() + "/images/UK004_AC_.jpg", json.getString("imageurl"));
		assertEquals("2013", json.getString("releasedate"));
		assertEquals("110", json.getString("runtime"));
		assertEquals("Sky Over Dunmore", json.getString("title"));
		assertEquals("4", json.getString("rating"));
		assertEquals("pg", json.getString("arating"));

		// With no rating the key is left out entirely rather than written as null, so has returns
		// false.
		product.setRating(null);
		assertFalse(product.toJSON().has("rating"));
	}

	@Test
	public void imageSurvivesSerialisation() throws Exception {
		Product product = new Product();
		assertNull(product.getImage());
		// A small red bitmap lets the read-back image be checked by its width of 4 and by one
		// pixel, here column 2, row 1.
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		product.setImage(image);
		product.setImage(null);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(product);
		// Round trip through an in-memory byte array, with no file or cache involved.
		Product read = (Product) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		Bitmap decoded = read.getImage();
		assertEquals(4, decoded.getWidth());
		assertEquals(Color.RED, decoded.getPixel(2, 1));
		// Identity comparison: a second getImage call on the read product must return the same
		// Bitmap object, not a freshly decoded one.
		assertTrue(decoded == read.getImage());
	}
}
