/*
 * Looks up a named constant in CMMTCONS for the current accounting date. execute reads CNS_NM from
 * INP_DAT and writes the result to CNS_VAL in OUT_DAT, while getValue returns the value to Java
 * callers instead. Both go through getConstValue, which adds ACM00015 itself when nothing matches.
 */
package com.zenrivio.actxn.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GetConstParm {
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiETF inpData = GetInputData.execute(argsMap, ctx);
		if (inpData == null) {
			HiATCUtils.addMsg(ctx, "ACM00001",
					new String[] { "PARM INPUT ERROR!" });
			return 0;
		}

		String cnsNm = inpData.getChildValue("CNS_NM");
		if (StringUtils.isBlank(cnsNm)) {
			HiATCUtils.addMsg(ctx, "ACM00001",
					new String[] { "PARM INPUT ERROR!" });
			return 0;
		}

		String cnsVal = getConstValue(cnsNm, ctx);
		// getConstValue has already added ACM00015, so nothing more is reported here.
		if (null == cnsVal) {
			return 0;
		}
		HiETF outData = GetOutputData.execute(ctx);
		outData.setChildValue("CNS_VAL", cnsVal);
		HiATCUtils.addMsg(ctx, "ACM00000",  new String[] { "SUCC!" });
		return 0;
	}

	public static String getValue(String cnsNm, HiMessageContext ctx)
			throws HiException {
		// A null name returns null without running the query.
		if (null == cnsNm) {
			return null;
		}
		String cnsVal = getConstValue(cnsNm, ctx);
		if (null == cnsVal) {
			return null;
		}
		return cnsVal;
	}

	public static String getConstValue(String cnsNm, HiMessageContext ctx)
			throws HiException {
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String acDt = GWA.getChildValue("AC_DT");
		// A row is in effect when EFF_DT <= AC_DT < EXP_DT, which is why AC_DT is bound twice; if
		// several rows match, only the first one returned is used.
		String qryCons = "SELECT * FROM CMMTCONS WHERE CST_NM = ? AND EFF_DT <= ? AND EXP_DT > ?";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + qryCons + "][" + cnsNm + "," + acDt
					+ "," + acDt + "]");
		}
		List consList = dbUtil.execQueryBind(qryCons, new String[] { cnsNm,
				acDt, acDt });
		if (null == consList || consList.size() == 0) {
			HiATCUtils.addMsg(ctx, "ACM00015",
					new String[] { "CONST PARM INFO NOT EXIST!" });
			return null;
		}
		Map consMap = (Map) consList.get(0);
		return (String) consMap.get("CST_VAL");
	}
}
