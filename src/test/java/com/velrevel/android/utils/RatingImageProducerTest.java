/*
 * Checks that RatingImageProducer draws five star slots filled in half steps. It samples pixels of
 * each strip and compares them with the centre colour of each star drawable. It also checks that
 * equal ratings return the very same bitmap instance.
 */
package com.velrevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrevel.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that the strips hold the pixels actually drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingImageProducerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Colour of a point left or right of the middle of star slot (0 to 4). */
	private static int colour(Bitmap strip, int star, boolean left) {
		// For the 108-pixel strip, (108 - 8) / 5 gives 20-pixel slots. Slot 2 then starts at 2 *
		// 22 = 44 and is sampled at x 52 or x 56, two pixels to either side of its middle.
		int width = (strip.getWidth() - 8) / 5;
		return strip.getPixel(star * (width + 2) + (left ? width / 2 - 2 : width / 2 + 2), strip.getHeight() / 2);
	}

	private int colourOf(int drawable) {
		Bitmap star = BitmapFactory.decodeResource(context.getResources(), drawable);
		// Samples two pixels left of the centre, the same offset that colour uses for a left-hand
		// sample.
		return star.getPixel(star.getWidth() / 2 - 2, star.getHeight() / 2);
	}

	@Test
	public void stripsShowRatingInHalfSteps() {
		int orange = colourOf(R.drawable.orange_star);
		int red = colourOf(R.drawable.red_star_small);
		int grey = colourOf(R.drawable.grey_star);

		Bitmap twoAndHalf = RatingImageProducer.orangeStarCreator(context, 2.5f);
		// Five stars of 20 pixels each, with a 2-pixel gap between each pair.
		assertEquals(5 * 20 + 4 * 2, twoAndHalf.getWidth());
		assertEquals(orange, colour(twoAndHalf, 1, false));
		assertEquals(orange, colour(twoAndHalf, 2, true));
		// At 2.5 the third star is split: its left half is orange and its right half is grey.
		assertEquals(grey, colour(twoAndHalf, 2, false));
		assertEquals(grey, colour(twoAndHalf, 3, true));

		Bitmap five = RatingImageProducer.redStarCreator(context, 5f);
		for (int star = 0; star < 5; star++)
			assertEquals(red, colour(five, star, false));
		assertEquals(grey, colour(RatingImageProducer.redStarCreator(context, 0f), 0, true));

		// assertSame needs the identical bitmap object. So a value of 35 must map to the orange
		// strip for 3.5, and 37 to the strip for 0.
		assertSame(RatingImageProducer.orangeStarCreator(context, 3.5f), RatingImageProducer.starCreator(context, 35, false));
		assertSame(RatingImageProducer.orangeStarCreator(context, 0f), RatingImageProducer.starCreator(context, 37, false));
		// A red rating of 6 gets the same bitmap as a red rating of 0.
		assertSame(RatingImageProducer.redStarCreator(context, 0f), RatingImageProducer.redStarCreator(context, 6f));
	}
}
