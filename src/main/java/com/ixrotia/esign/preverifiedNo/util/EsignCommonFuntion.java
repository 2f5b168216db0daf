/*
 * Formats the local clock to the millisecond, for the bracketed prefix of the library's console
 * log lines.
 */
package com.ixrotia.esign.preverifiedNo.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Common functions of the eSign library.
 */
public class EsignCommonFuntion {

	private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * @return this machine's time, for log lines
	 */
	public static String generateTimeStampForLog() {
		return LocalDateTime.now().format(LOG_TIME_FORMAT);
	}
}
