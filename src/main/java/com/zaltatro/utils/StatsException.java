/*
 * Checked exception that carries statistics reports to the error reporter.
 */
package com.zaltatro.utils;

public class StatsException extends Exception {
	public StatsException() {
		super();
	}

	public StatsException(String detailMessage) {
		super(detailMessage);
	}
}
