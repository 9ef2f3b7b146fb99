/*
 * Stands in for the host platform: hands out the logger for a message.
 */
package com.hisun.hilog4j;

import com.hisun.message.HiMessage;

public class HiLog {
	public static Logger getLogger(HiMessage msg) {
		return new Logger(java.util.logging.Logger.getLogger("com.zenrivio.actxn.atc"));
	}
}
