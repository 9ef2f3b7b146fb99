/*
 * Stands in for the host platform: the context of one call, holding the current message, the
 * database access and the message codes added, in order, each with its text.
 */
package com.hisun.message;

import com.hisun.database.HiDataBaseUtil;

import java.util.ArrayList;
import java.util.List;

public class HiMessageContext {
	private final HiMessage msg;
	private final HiDataBaseUtil dbUtil;
	public final List<String[]> msgs = new ArrayList<>();

	public HiMessageContext(HiMessage msg, HiDataBaseUtil dbUtil) {
		this.msg = msg;
		this.dbUtil = dbUtil;
	}

	public HiMessage getCurrentMsg() {
		return msg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return dbUtil;
	}

	/** The outcome of the call: the last code added, or null when none was. */
	public String lastCode() {
		return msgs.isEmpty() ? null : msgs.get(msgs.size() - 1)[0];
	}
}
