/*
 * Checks the string, date and time helpers of Utils and DateUtils, and the drawable lookup and
 * string access of ResourceService. It also checks that a UserSunsetMessage survives a round trip
 * through a Parcel.
 */
package com.velrevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.velrevel.android.R;
import com.velrevel.android.model.UserSunsetMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void stringAndTimeRules() {
		assertTrue(Utils.isEmpty(""));
		// A string holding one space does not count as empty.
		assertFalse(Utils.isEmpty(" "));
		assertTrue(Utils.equalsNullSafe(null, null));
		assertFalse(Utils.equalsNullSafe(null, "uk"));
		assertFalse(Utils.equalsNullSafe("uk", null));
		// A null date counts as timed out. The limit is in seconds, so a date 61000 ms ago is past
		// a limit of 60.
		assertTrue(Utils.isTimedOut(null, 60));
		assertTrue(Utils.isTimedOut(new Date(System.currentTimeMillis() - 61000), 60));
		assertFalse(Utils.isTimedOut(new Date(), 60));

		Calendar oneOClock = Calendar.getInstance();
		// Month 5 is June, since Calendar months count from 0, and 13:05:30 lies 47130 seconds
		// after midnight.
		oneOClock.set(2013, 5, 1, 13, 5, 30);
		Date date = oneOClock.getTime();
		// With true the check is strictly before the given second of the day, and with false
		// strictly after. So 47130, the moment itself, fails both ways, while 47131 and 47129
		// pass.
		assertTrue(Utils.isBeforeOrAfterTimeOfDay(date, 47131, true));
		assertFalse(Utils.isBeforeOrAfterTimeOfDay(date, 47130, true));
		assertFalse(Utils.isBeforeOrAfterTimeOfDay(date, 47130, false));
		assertTrue(Utils.isBeforeOrAfterTimeOfDay(date, 47129, false));

		assertEquals("", DateUtils.formatDate(null, date));
		Locale locale = Locale.getDefault();
		try {
			// The default locale is changed only inside the try block, and finally restores it so
			// that later tests format dates as before.
			Locale.setDefault(new Locale("da", "DK"));
			assertEquals("01.06.2013", DateUtils.formatDate(context, date));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void resourcesAndMessages() {
		ResourceService resources = new ResourceService(context);
		assertEquals(R.drawable.certificate_bbfc_12, resources.getDrawableId("certificate", "bbfc", "12"));
		// A name with no matching drawable gives 0.
		assertEquals(0, resources.getDrawableId("certificate", "bbfc", "99"));
		assertEquals("OK", resources.getString(R.string.ok));

		UserSunsetMessage message = new UserSunsetMessage("<b>Closing</b>", true);
		Parcel parcel = Parcel.obtain();
		message.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the data just written.
		parcel.setDataPosition(0);
		UserSunsetMessage read = UserSunsetMessage.CREATOR.createFromParcel(parcel);
		assertEquals("<b>Closing</b>", read.getText());
		assertTrue(read.isDismissible());
	}
}
