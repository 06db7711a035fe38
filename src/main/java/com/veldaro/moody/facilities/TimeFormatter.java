/*
 * Formats the current date, or the date plus time, using the default locale's date style.
 */
package com.veldaro.moody.facilities;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeFormatter {
	public static String TAG = "TimeFormatter";
	public static String getCurrentShortDate(){
		DateFormat dateFormat = DateFormat.getDateInstance();
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
	
	public static String getCurrentDateTime(){
		DateFormat dateFormat = DateFormat.getDateInstance();
		Calendar cal = Calendar.getInstance();
		String shortdate = dateFormat.format(cal.getTime());
		
		// Hours are on the 24-hour clock and no field is zero-padded, so 09:05:03 is rendered as
		// 9:5:3.
		String fulldate = shortdate + " " + cal.get(cal.HOUR_OF_DAY) +":"+cal.get(cal.MINUTE)+":"+cal.get(cal.SECOND);
		
		return fulldate;
	}
}
