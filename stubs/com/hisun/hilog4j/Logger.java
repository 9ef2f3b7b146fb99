/*
 * Stands in for the host platform: a logger that hands on to java.util.logging.
 */
package com.hisun.hilog4j;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger log;

	Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public void info(String msg) {
		log.info(msg);
	}
}
