/*
 * Stands in for the host platform: records message codes on the context and finds the GWA node
 * of the message body.
 */
package com.hisun.atc.common;

import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

public class HiATCUtils {
	public static void addMsg(HiMessageContext ctx, String code, String[] text) {
		ctx.msgs.add(new String[] { code, String.join(" ", text) });
	}

	public static HiETF getGWA(HiMessageContext ctx) {
		return ctx.getCurrentMsg().getETFBody().getChildNode("GWA");
	}
}
