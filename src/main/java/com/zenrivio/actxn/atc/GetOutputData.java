/*
 * Returns the OUT_DAT node of the current message body and appends an empty one on first use, so
 * repeated calls for a message write into the same node.
 */
package com.zenrivio.actxn.atc;

import com.hisun.exception.HiException;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

public class GetOutputData {
    public static HiETF execute(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = msg.getETFBody();
        if(null != root.getChildNode("OUT_DAT")) {
            return root.getChildNode("OUT_DAT");
        } else {
            return root.appendNode("OUT_DAT");
        }
    }
}
