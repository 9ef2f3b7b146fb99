/*
 * Formats the current local time as a 14-digit yyyyMMddHHmmss string, which is written to the
 * TM_SMP column.
 */
package com.zenrivio.actxn.atc;

import com.hisun.exception.HiException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GetDateTime {
	public static String getTimeStamp() throws HiException {
		Calendar ca = Calendar.getInstance();
		Date dt = ca.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(dt);
	}
}
