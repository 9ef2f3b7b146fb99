/*
 * Returns the INP_DAT node of the current message body and throws HiException with code 213307
 * when that node is absent, so it never returns null.
 */
package com.zenrivio.actxn.atc;

import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

public class GetInputData {
    public static HiETF execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = msg.getETFBody();
        HiETF inputData = root.getChildNode("INP_DAT");
        if(inputData == null) {
            throw new HiException("213307", "INP_DAT");
        } else {
            return inputData;
        }
    }
}
