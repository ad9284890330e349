/*
 * Checks that CacheManager keeps one stored object for each pair of key and language, and throws
 * FileNotFoundException for a pair that was never written. It also checks that each read releases
 * its file, and that the country read from the SIM card comes back as null when the SIM reports an
 * empty code. The tests run on the context and endpoint that AppTestCase supplies.
 */
package com.velrevel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.velrevel.android.AppTestCase;
import com.velrevel.android.model.Category;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CacheManagerTest extends AppTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void keepsObjectsPerLanguageAndKey() throws Exception {
		ArrayList<Category> genres = new ArrayList<Category>();
		genres.add(new Category("action", "Action", "Action", endpoint() + "/uk/products/action", false));
		CacheManager.writeObject(context, "RootCategoryMoviesKey", "uk", genres);
		// The empty list goes under the same key with another language, so it must not overwrite
		// the "uk" entry that is read back below.
		CacheManager.writeObject(context, "RootCategoryMoviesKey", "de", new ArrayList<Category>());

		ArrayList<Category> read = (ArrayList<Category>) CacheManager.readObject(context, "RootCategoryMoviesKey", "uk");
		assertEquals("Action", read.get(0).getLabel());
		assertEquals(0, ((ArrayList<Category>) CacheManager.readObject(context, "RootCategoryMoviesKey", "de")).size());
		try {
			// Only the key differs from a pair that was written, so this miss shows that the key,
			// and not only the language, takes part in the lookup.
			CacheManager.readObject(context, "RootCategoryTVKey", "uk");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// Each read closes its file again.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			CacheManager.readObject(context, "RootCategoryMoviesKey", "uk");
		// If each read left a file open, fifty reads would add about fifty descriptors. The margin
		// of ten leaves room for a few descriptors that other parts of the process open in the
		// meantime.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void countryComesFromTheSimCard() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("de");
		assertEquals("de", CacheManager.getCountryFromSIMCard(activity));
		shadowOf(telephony).setSimCountryIso("");
		// An empty SIM country code comes back as null, not as an empty string.
		assertNull(CacheManager.getCountryFromSIMCard(activity));
	}
}
