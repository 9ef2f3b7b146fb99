/*
 * Stands in for the host platform: one message, holding its body.
 */
package com.hisun.message;

public class HiMessage {
	private final HiETF body;

	public HiMessage(HiETF body) {
		this.body = body;
	}

	public HiETF getETFBody() {
		return body;
	}
}
