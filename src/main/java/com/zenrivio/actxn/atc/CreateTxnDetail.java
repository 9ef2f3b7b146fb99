/*
 * Posts a multi-line accounting entry carried in INP_DAT. execute requires ITM_NO_1 and ITM_NO_2
 * and uses chkBalance to sum the credit and debit amounts of the numbered lines. writeTxnDetail
 * then inserts one ACMTCDDT row per non-zero line, with iniInputData filling defaults for each
 * line. Only when UPD_BAL_FLG is "0" are the maps built by chkBalance passed to DrCrItem.drCrItem.
 * Every outcome is reported through MSG_CD and an added context message, and execute always
 * returns 0.
 */
package com.zenrivio.actxn.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class CreateTxnDetail {
	/**
	 * Value that writeTxnDetail compares each line's amount against, so that zero-amount lines are
	 * skipped.
	 */
	public static final HiAmt zero = new HiAmt(0);

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		Logger log = HiLog.getLogger(msg);
		HiETF inpData = GetInputData.execute(argsMap, ctx);
		if (log.isInfoEnabled()) {
			log.info("InBegin CreateTxnDetail:[" + inpData.toString() + "]");
		}
		if (inpData == null) {
			inpData = root.getChildNode("INP_DAT");
			inpData.setChildValue("MSG_CD", "ACM00001");
			HiATCUtils.addMsg(ctx, "ACM00001",
					new String[] { "PARM INPUT ERROR!" });
			return 0;
		}

		String itm_no1 = inpData.getChildValue("ITM_NO_1");
		String itm_no2 = inpData.getChildValue("ITM_NO_2");

		// Requiring two item numbers means a posting always has at least two lines; without them
		// nothing is checked or written.
		if (StringUtils.isBlank(itm_no1) || StringUtils.isBlank(itm_no2)) {
			inpData.setChildValue("MSG_CD", "ACM00001");
			HiATCUtils.addMsg(ctx, "ACM00001",
					new String[] { "PARM INPUT ERROR!" });
			return 0;
		}

		// chkBalance fills these maps keyed by zero-based line index, so line n is stored at key
		// n-1; they are later passed unchanged to DrCrItem.drCrItem.
		HashMap itmList = new HashMap();
		HashMap dcFlgList = new HashMap();
		HashMap amtList = new HashMap();
		
		// 检查借贷平衡
		if (chkBalance(itmList, dcFlgList, amtList, inpData, argsMap, ctx) == false) {
			inpData.setChildValue("MSG_CD", "ACM00011");
			HiATCUtils.addMsg(ctx, "ACM00011",
					new String[] { "DR CR BALANCE CHECK ERROR!" });
			return 0;
		}

		// 登记分录流水
		int retCd = writeTxnDetail(inpData, ctx);
		// On failure writeTxnDetail has already set MSG_CD and added its message, so this only
		// returns; rows inserted before the failing line are not removed here.
		if (retCd == 1)
			return 0;

		// A blank value defaults to "1", which skips the balance update; only the exact value "0"
		// triggers it.
		String updBalFlg = inpData.getChildValue("UPD_BAL_FLG");
		if (StringUtils.isBlank(updBalFlg))
			updBalFlg = "1";
		if (StringUtils.equals(updBalFlg, "0")) {
			// 更新余额
			retCd = DrCrItem.drCrItem(itmList, dcFlgList, amtList, ctx);
			if (retCd == 1) {
				inpData.setChildValue("MSG_CD", "ACM00007");
				HiATCUtils.addMsg(ctx, "ACM00007",
						new String[] { "ITEM BAL UPDATE FAILED" });
				return 0;
			}
		}
		inpData.setChildValue("MSG_CD", "ACM00000");
		if (log.isInfoEnabled()) {
			log.info("InEnd CreateTxnDetail:[" + inpData.toString() + "]");
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC!" });
		return 0;
	}

	public static boolean chkBalance(HashMap itmList, HashMap dcFlgList,
			HashMap amtList, HiETF inpData, HiATLParam argsMap,
			HiMessageContext ctx) throws HiException {
		HiAmt crAmt = new HiAmt(0);
		HiAmt drAmt = new HiAmt(0);

		// 逐笔累加，遇到第一个不完整的分录即停止
		int i = 1;
		// Lines after the first incomplete one are ignored here, while writeTxnDetail keeps going
		// for as long as ITM_NO_n is present.
		while (!StringUtils.isBlank(inpData.getChildValue("ITM_NO_" + i))
				&& !StringUtils.isBlank(inpData.getChildValue("DC_FLG_" + i))
				&& !StringUtils.isBlank(inpData.getChildValue("AMT_" + i))) {
			itmList.put(i - 1, inpData.getChildValue("ITM_NO_" + i));
			dcFlgList.put(i - 1, inpData.getChildValue("DC_FLG_" + i));
			amtList.put(i - 1, inpData.getChildValue("AMT_" + i));

			if (StringUtils.equals(inpData.getChildValue("DC_FLG_" + i), "C")) {
				crAmt = crAmt.add(new HiAmt(inpData
						.getChildValue("AMT_" + i)));
			} else {
				drAmt = drAmt.add(new HiAmt(inpData
						.getChildValue("AMT_" + i)));
			}
			++i;
		}
		if (crAmt.compareTo(drAmt) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 登记分录流水
	 */
	public static int writeTxnDetail(HiETF inpData, HiMessageContext ctx)
			throws HiException {
		// Returns 0 when all lines are written and 1 at the first line that fails validation or
		// insertion. JRN_NO and AC_DT come from the GWA node and are shared by every row.
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String jrnNo = GWA.getChildValue("JRN_NO");
		String acDt = GWA.getChildValue("AC_DT");
		int i = 1;
		while (!StringUtils.isBlank(inpData.getChildValue("ITM_NO_" + i))) {
			HashMap inputMap = iniInputData(i, inpData, ctx);
			if (null == inputMap) {
				return 1;
			}
			// The row uses the current JRN_SEQ and GWA keeps the value plus one; for example, a
			// stored "5" gives this row 5 and leaves 6. NumberUtils.toInt treats a blank or
			// non-numeric value as 0. The increment happens before the zero-amount check, so a
			// skipped line still uses up a number.
			String jrnSeq = GWA.getChildValue("JRN_SEQ");
			// 日记录流水加1
			GWA.setChildValue("JRN_SEQ",
					String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
			HiAmt crAmt = new HiAmt(0);
			HiAmt drAmt = new HiAmt(0);
			// Only one of DR_AMT and CR_AMT carries the amount and the other stays 0; a
			// zero-amount line produces no row.
			if (inputMap.get("DC_FLG").equals("C")) {
				crAmt = new HiAmt((String) inputMap.get("TX_AMT"));
				if (crAmt.compareTo(zero) == 0) {
					++i;
					continue;
				}
			} else {
				drAmt = new HiAmt((String) inputMap.get("TX_AMT"));
				if (drAmt.compareTo(zero) == 0) {
					++i;
					continue;
				}
			}

			String istCddt = "INSERT INTO ACMTCDDT("
					+ "JRN_NO,JRN_SEQ,ITM_NO,MERC_ID,CCY,AC_NO,USR_NO,CAP_TYP,"
					+ "AC_TYP,AC_DT,RVS_TX_FLG,RSV_TX_TYP,RVS_JRN,RVS_JRN_SEQ,TX_CD,EXP_TX_CD,"
					+ "AMT_TYP,DC_FLG,DR_AMT,CR_AMT,BAL,UPD_BAL_FLG,"
					+ "TX_DESC,TX_AMT,VCH_NO,RMK,TRM_NO,CORG_TRM_NO,FEE_AMT,TM_SMP)"
					+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[ INSERT INTO ACMTCDDT(JRN_NO,JRN_SEQ,ITM_NO,MERC_ID,CCY,AC_NO,USR_NO,"
						+ "CAP_TYP,"
						+ "AC_TYP,AC_DT,RVS_TX_FLG,RSV_TX_TYP,RVS_JRN,RVS_JRN_SEQ,TX_CD,EXP_TX_CD,"
						+ "AMT_TYP,DC_FLG,DR_AMT,CR_AMT,BAL,UPD_BAL_FLG,"
						+ "TX_DESC,TX_AMT,VCH_NO,RMK,TRM_NO,CORG_TRM_NO,FEE_AMT,TM_SMP)VALUES("
						+ jrnNo + "," + jrnSeq + ","
						+ inputMap.get("ITM_NO") + ","
						+ inputMap.get("MERC_ID") + ","
						+ inputMap.get("CCY") + ","
						+ inputMap.get("AC_NO") + "," + "' '" + ","
						+ inputMap.get("CAP_TYP") + ","
						+ inputMap.get("AC_TYP") + "," + acDt + ","
						+ "' '" + "," + "' '" + "," + "0" + "," + "0" + ","
						+ inputMap.get("TX_CD") + ","
						+ inputMap.get("EXP_TX_CD") + ","
						+ inputMap.get("AMT_TYP") + ","
						+ inputMap.get("DC_FLG") + ","
						+ drAmt.toString() + "," + crAmt.toString() + ","
						+ inputMap.get("BAL") + ","
						+ inputMap.get("UPD_BAL_FLG") + ","
						+ inputMap.get("TX_DESC") + ","
						+ inputMap.get("TX_AMT") + ","
						+ inputMap.get("VCH_NO") + ","
						+ inputMap.get("RMK") + "," + "' '" + ","
						+ "' '" + "," + inputMap.get("FEE_AMT") + ","
						+ GetDateTime.getTimeStamp() + ") ]");
			}
			// Values are bound in the order of the column list. USR_NO, RVS_TX_FLG, RSV_TX_TYP,
			// TRM_NO and CORG_TRM_NO get a single space, and RVS_JRN and RVS_JRN_SEQ get "0". The
			// timestamp is taken again here, so it can differ from the one in the log.
			int retCd = dbUtil.execUpdateBind(istCddt, new String[] { jrnNo,
					jrnSeq, (String) inputMap.get("ITM_NO"),
					(String) inputMap.get("MERC_ID"),
					(String) inputMap.get("CCY"),
					(String) inputMap.get("AC_NO"), " ",
					(String) inputMap.get("CAP_TYP"),
					(String) inputMap.get("AC_TYP"), acDt, " ", " ", "0", "0",
					(String) inputMap.get("TX_CD"),
					(String) inputMap.get("EXP_TX_CD"),
					(String) inputMap.get("AMT_TYP"),
					(String) inputMap.get("DC_FLG"), drAmt.toString(),
					crAmt.toString(), (String) inputMap.get("BAL"),
					(String) inputMap.get("UPD_BAL_FLG"),
					(String) inputMap.get("TX_DESC"),
					(String) inputMap.get("TX_AMT"),
					(String) inputMap.get("VCH_NO"),
					(String) inputMap.get("RMK"), " ", " ",
					(String) inputMap.get("FEE_AMT"),
					GetDateTime.getTimeStamp() });
			if (retCd < 1) {
				inpData.setChildValue("MSG_CD", "ACM00009");
				HiATCUtils.addMsg(ctx, "ACM00009",
						new String[] { "INST ERROR!" });
				return 1;
			}
			++i;
		}
		return 0;
	}

	/**
	 * Collects line i's fields (suffix _i) plus the shared TX_CD, EXP_TX_CD, TX_DESC, VCH_NO and
	 * UPD_BAL_FLG into a map keyed without the suffix. Returns null after setting ACM00001 when
	 * the item, flag, amount or TX_CD is blank, or when MERC_ID_i is given without AMT_TYP_i or
	 * AC_TYP_i.
	 */
	public static HashMap iniInputData(int i, HiETF inpData,
			HiMessageContext ctx) throws HiException {
		String itmNo = inpData.getChildValue("ITM_NO_" + i);
		String mercId = inpData.getChildValue("MERC_ID_" + i);
		String ccy = inpData.getChildValue("CCY_" + i);

		String acNo = inpData.getChildValue("AC_NO_" + i);
		String capTyp = inpData.getChildValue("CAP_TYP_" + i);
		String acTyp = inpData.getChildValue("AC_TYP_" + i);

		String dcFlg = inpData.getChildValue("DC_FLG_" + i);
		String amt = inpData.getChildValue("AMT_" + i);
		String bal = inpData.getChildValue("BAL_" + i);
		String rmk = inpData.getChildValue("RMK_" + i);
		String amtTyp = inpData.getChildValue("AMT_TYP_" + i);
		String feeAmt = inpData.getChildValue("FEE_AMT_" + i);
		String txCd = inpData.getChildValue("TX_CD");
		String expTxcd = inpData.getChildValue("EXP_TX_CD");
		String txDesc = inpData.getChildValue("TX_DESC");
		String vchNo = inpData.getChildValue("VCH_NO");
		String upBalFlg = inpData.getChildValue("UPD_BAL_FLG");

		if (StringUtils.isBlank(itmNo) || StringUtils.isBlank(dcFlg)
				|| StringUtils.isBlank(amt) || StringUtils.isBlank(txCd)) {
			inpData.setChildValue("MSG_CD", "ACM00001");
			HiATCUtils.addMsg(ctx, "ACM00001",
					new String[] { "PARM INPUT ERROR!" });
			return null;
		}
		if (!StringUtils.isBlank(mercId)) {
			if (StringUtils.isBlank(amtTyp)) {
				inpData.setChildValue("MSG_CD", "ACM00001");
				HiATCUtils.addMsg(ctx, "ACM00001",
						new String[] { "PARM INPUT ERROR!" });
				return null;
			}
		}
		if (!StringUtils.isBlank(mercId)) {
			if (StringUtils.isBlank(acTyp)) {
				inpData.setChildValue("MSG_CD", "ACM00001");
				HiATCUtils.addMsg(ctx, "ACM00001",
						new String[] { "PARM INPUT ERROR!" });
				return null;
			}
		}
		// The defaults are "0" for fee and balance, "CNY" for currency, and "1" for CAP_TYP,
		// AMT_TYP and UPD_BAL_FLG; the other optional fields get a single space, so every value
		// bound into the insert is non-null.
		if (StringUtils.isBlank(feeAmt)) {
			feeAmt = "0";
		}
		if (StringUtils.isBlank(upBalFlg)) {
			upBalFlg = "1";
		}
		if (StringUtils.isBlank(mercId)) {
			mercId = " ";
		}
		if (StringUtils.isBlank(ccy)) {
			ccy = "CNY";
		}
		if (StringUtils.isBlank(acNo)) {
			acNo = " ";
		}
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		if (StringUtils.isBlank(acTyp)) {
			acTyp = " ";
		}
		if (StringUtils.isBlank(bal)) {
			bal = "0";
		}
		if (StringUtils.isBlank(expTxcd)) {
			expTxcd = " ";
		}
		if (StringUtils.isBlank(txDesc)) {
			txDesc = " ";
		}
		if (StringUtils.isBlank(vchNo)) {
			vchNo = " ";
		}
		if (StringUtils.isBlank(rmk)) {
			rmk = " ";
		}
		// This default is reached only when MERC_ID was blank, because the earlier check rejects a
		// blank AMT_TYP whenever a merchant is given.
		if (StringUtils.isBlank(amtTyp)) {
			amtTyp = "1";
		}

		HashMap inputMap = new HashMap();
		inputMap.put("ITM_NO", itmNo);
		inputMap.put("MERC_ID", mercId);
		inputMap.put("CCY", ccy);
		inputMap.put("AC_NO", acNo);
		inputMap.put("CAP_TYP", capTyp);
		inputMap.put("AC_TYP", acTyp);
		inputMap.put("DC_FLG", dcFlg);
		inputMap.put("AMT_TYP", amtTyp);
		inputMap.put("FEE_AMT", feeAmt);
		inputMap.put("TX_AMT", amt);
		inputMap.put("BAL", bal);
		inputMap.put("UPD_BAL_FLG", upBalFlg);
		inputMap.put("TX_CD", txCd);
		inputMap.put("EXP_TX_CD", expTxcd);
		inputMap.put("TX_DESC", txDesc);
		inputMap.put("VCH_NO", vchNo);
		inputMap.put("RMK", rmk);

		return inputMap;
	}
}
