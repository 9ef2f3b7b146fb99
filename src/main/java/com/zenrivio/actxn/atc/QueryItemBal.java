/*
 * Reports an item's balance and BAL_OD_FLG into OUT_DAT for the ITM_NO given in INP_DAT. It reads
 * ACMTGLBL first. When that table has no row, it falls back to ACMTITEM for the flag alone and
 * reports a balance of 0; when the item is in neither table, it returns 1 with ACM00005.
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
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QueryItemBal {
	  public static final HiAmt zero = new HiAmt(0);

	  public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException
	  {
		
	    HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
	    Logger log = HiLog.getLogger(ctx.getCurrentMsg());

	    // The balance stays 0 unless BAL_DRT is exactly "D" or "C".
	    HiAmt bal = new HiAmt("0");
	    HiETF inpData = GetInputData.execute(argsMap, ctx);
	    if (inpData == null)
	    {
	      HiATCUtils.addMsg(ctx, "ACM00001", new String[] { "PARM INPUT ERROR!" });
	      return 0;
	    }

	    String itm_no = inpData.getChildValue("ITM_NO");
	    if (StringUtils.isBlank(itm_no))
	    {
	      HiATCUtils.addMsg(ctx, "ACM00001", new String[] { "PARM INPUT ERROR!" });
	      return 0;
	    }
	    String qryAcBalInfo = "SELECT BAL_OD_FLG, TD_DR_BAL,TD_CR_BAL,BAL_DRT FROM ACMTGLBL WHERE ITM_NO = ?  ";
	    if (log.isInfoEnabled()) {
	      log.info("Execute SQL:[" + qryAcBalInfo + "][" + itm_no + "]");
	    }
	    List acBalInfoList = dbUtil.execQueryBind(qryAcBalInfo, new String[] { itm_no });
	    // With no balance row the item may still exist, so its BAL_OD_FLG is read from ACMTITEM
	    // and the balance is reported as "0".
	    if ((acBalInfoList == null) || (acBalInfoList.size() == 0))
	    {
	    	String qryItemInfo = "SELECT BAL_OD_FLG FROM ACMTITEM WHERE ITM_NO = ?  ";
		    if (log.isInfoEnabled()) {
		      log.info("Execute SQL:[" + qryItemInfo + "][" + itm_no + "]");
		    }
		    List itemInfoList = dbUtil.execQueryBind(qryItemInfo, new String[] { itm_no });
		    if ((itemInfoList == null) || (itemInfoList.size() == 0))
		    {
		      HiATCUtils.addMsg(ctx, "ACM00005", new String[] { "ITEM INFO NOT EXIST" });
		      // This is the only path that returns 1; every other outcome returns 0 and is told
		      // apart by the added message.
		      return 1;
		    }
		    Map itmInfoMap = (Map)itemInfoList.get(0);
		    String bal_od_flg_bk = (String)itmInfoMap.get("BAL_OD_FLG");
		    HiETF outData = GetOutputData.execute(ctx);
		    outData.setChildValue("BAL", "0");
		    outData.setChildValue("BAL_OD_FLG", bal_od_flg_bk.toString());
		      
		    HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC" });
		    return 0;
	    }
	    // Only the first returned row is used.
	    Map itemInfoMap = (Map)acBalInfoList.get(0);
	    
	    
	    String bal_od_flg = (String)itemInfoMap.get("BAL_OD_FLG");
	    String bal_drt = (String)itemInfoMap.get("BAL_DRT");
	    HiAmt drBal = new HiAmt((String)itemInfoMap.get("TD_DR_BAL"));
	    HiAmt crBal = new HiAmt((String)itemInfoMap.get("TD_CR_BAL"));
	    // BAL_DRT picks which total is reported: "D" uses TD_DR_BAL and "C" uses TD_CR_BAL; for
	    // example, D with a debit total of 500 and a credit total of 200 reports 500.
	    if (bal_drt.equals("D"))
	      bal = drBal;
	    else if (bal_drt.equals("C")) {
	      bal = crBal;
	    }
	    HiETF outData = GetOutputData.execute(ctx);
	    outData.setChildValue("BAL", bal.toString());
	  
	    outData.setChildValue("BAL_OD_FLG", bal_od_flg.toString());
	    HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC" });

	    return 0;
	  }
	}
