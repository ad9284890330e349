package com.velrevel.android.utils;

import java.util.Calendar;
import java.util.Date;

public class Utils {

	  /**
	   * Is the content of <code>aString</code> null or empty. 
	   * 
	   * @param aString String
	   * 
	   * @return true if <code>aString</code> is null or empty
	   */
	  public static boolean isEmpty(final String aString) {
	    if ( aString == null || aString.length()==0 ) {
	      return true;
	    }
	    return false;
	  }
	  
	  /**
	   * Does <code>aString1</code> equal <code>aString2</code>.
	   * If both are <code>null</code> then return <code>true</code>.
	   * If <code>aString1</code> is <code>null</code> but <code>aString2</code>
	   * is not then return <code>false</code>. If <code>aString1</code> is not <code>null</code>
	   * then call <code>aString1.equals(aString2)</code>.
	   * @param aString1 String
	   * @param aString2 String
	   */ 
	  public static boolean equalsNullSafe(final String aString1, final String aString2) {
	    // Identical references, including two nulls, are equal. If only one is null, the result is
	    // false.
	    if (aString1 == aString2) {
	      return true;
	    } else if (aString1 != null) {
	      return aString1.equals(aString2);
	    } else if (aString2 != null) {
	      return aString2.equals(aString1);
	    }
	    return false;
	  }
	  
	  /**
	   * Has a given duration been surpassed for an activity
	   * @param aActivityDate
	   *          the date the activity started
	   * @param aTimeoutPeriodSeconds
	   *          the duration in seconds
	   * @return <code>aActivityDate</code> is null or timed out according to
	   *         <code>aTimeoutPeriodSeconds</code>
	   */
	  public static boolean isTimedOut(final Date aActivityDate, final int aTimeoutPeriodSeconds) {
	    // Example: with 60 seconds, the cutoff is one minute before now. A date exactly at the
	    // cutoff is not timed out because before() is strict. A null date always counts as timed
	    // out.
	    final Date timeOutDate = new Date(new Date().getTime() - ( aTimeoutPeriodSeconds * 1000L));
	    return (aActivityDate == null || aActivityDate.before(timeOutDate));
	  }
	  
	  /** 
	   * Is the <code>aTestDate</code> before (defined by <code>aIsBeforeDate=true<code>
	   * otherwise after) the <code>aTimeOfDay</code>.  This compares the seconds since
	   * 00:00 of <code>aTestDate</code> with <code>aTimeOfDay</code>.
	   * 
	   * @param aTestDate Date
	   * 
	   * @param aTimeOfDay int the number of second from 00:00 to test <code>aTestDate</code> against
	   * @param aIsBeforeDate boolean false tests <code>aTestDate</code> is after <code>aTimeOfDay</code>
	   * @return true/false based on result of test
	   */
	  public static boolean isBeforeOrAfterTimeOfDay(final Date aTestDate, final int aTimeOfDay , final boolean aIsBeforeDate) {
	        // A null date counts as true for both the before and the after test.
	        if (aTestDate == null) {
	            return true;
	        }
	        boolean isBeforeOrAfter = false;
	        // Uses the default time zone, so the same Date can give different results on devices
	        // set to different zones.
	        final Calendar calendar = Calendar.getInstance();
	        calendar.setTime(aTestDate);
	        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
	        final int minute = calendar.get(Calendar.MINUTE);
	        final int second = calendar.get(Calendar.SECOND);

	        // Example: 13:05:30 gives (13×60 + 5)×60 + 30 = 47130.
	        final int secondsFromBeginningOfDay = (hour * 60 + minute) * 60 + second;
	        if (aIsBeforeDate) {
	            // The comparisons are strict, so a time equal to aTimeOfDay is neither before nor
	            // after it.
	            isBeforeOrAfter = (secondsFromBeginningOfDay < aTimeOfDay);
	        }
	        else {
	            isBeforeOrAfter = (secondsFromBeginningOfDay > aTimeOfDay);
	        }

	        return aTestDate == null || isBeforeOrAfter;
	    }
}
