package com.velrevel.android.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * The <code>android.text.format.DateFormat.getDateFormat(context)</code>
	 * can't work correctly in some countries such as Denmark. Instead we choose
	 * to use <code>android.text.format.DateFormat.getDateFormat(context)</code>
	 * for some special (most) countries' language, and handle other special
	 * countries separately (e.g. Denmark).
	 * 
	 * @param context
	 *            Context
	 */
	public static String formatDate(Context context, Date date ) {

		String formattedDate = "";

		if ( context!=null && date != null ) {
			DateFormat defaultDate = android.text.format.DateFormat.getDateFormat(context);
			// Only a default locale country of "DK" gets the fixed pattern dd.MM.yyyy; all others
			// use the device's date format. A null context or date yields "".
			if(Locale.getDefault().getCountry().equals("DK")){
				defaultDate = new SimpleDateFormat("dd.MM.yyyy");
			}
			formattedDate = defaultDate.format(date);
		}
		return formattedDate;
	}
}
