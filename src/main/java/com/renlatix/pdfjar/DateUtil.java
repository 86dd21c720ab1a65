/*
 * Formats the current time by a SimpleDateFormat pattern; an invalid pattern throws
 * IllegalArgumentException.
 */
package com.renlatix.pdfjar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/*按格式输出当前时间*/
	public static String currentTimestamp2String(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
