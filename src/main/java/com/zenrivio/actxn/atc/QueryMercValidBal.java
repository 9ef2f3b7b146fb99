/*
 * Looks up a merchant's active account, works out how much it can still use in one fund type, and
 * returns the matching item number. execute reads MERC_ID and CAP_TYP from the input.
 * getMercAcNoInfo maps the merchant to AC_NO and AC_TYP. qryValidBal reads the ACMTACBL row for
 * that account and fund type and writes VAL_BAL only when the amount is positive. getItmNOInfo
 * then maps the account type and fund type to ITM_NO. Each failure is reported by adding a message
 * code to the context, and the chain stops at the first one.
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

public class QueryMercValidBal {

    /**
     * Shared zero that the usable balance is compared against.
     */
    public static final HiAmt zero = new HiAmt(0);
    
    /**
     * Always returns 0. Success or failure is signalled only by the message code left in ctx, and
     * ACM00000 is added only after all three lookups succeed.
     */
    public static int execute(HiATLParam argsMap,HiMessageContext ctx) throws HiException {
        
        // A null input is reported as ACM00001 and ends the call.
        HiETF inpData = GetInputData.execute(argsMap, ctx);
        if(null == inpData)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return 0;
        }
        String mercId = inpData.getChildValue("MERC_ID");
        Map mercMap = getMercAcNoInfo(mercId,ctx);
        // getMercAcNoInfo has already added its own error message, so nothing more is added here.
        if(null == mercMap || mercMap.size() == 0)
        {
            return 0;
        }
        String acNo = (String)mercMap.get("AC_NO");
        String acTyp = (String)mercMap.get("AC_TYP");
        //账户资金类型
        String capTyp = inpData.getChildValue("CAP_TYP");
        if(StringUtils.isBlank(capTyp))
        {
            // A blank fund type falls back to "1", the same default UpdateMerchBalance uses.
            capTyp = "1";
        }
        
        // This runs before the item lookup, so a missing balance row or a non-positive balance
        // stops the call before ITM_NO and AC_NO are written.
        int retCd = qryValidBal(acNo,capTyp,mercId,ctx);        
        if(1 == retCd)
        {
            return 0;
        }
        
        Map itemInfoMap = getItmNOInfo(acTyp,capTyp,ctx);
        if(null == itemInfoMap)
        {
            return 0;
        }
        String itmNO = (String)itemInfoMap.get("ITM_NO");
        
        // ITM_NO and AC_NO are added next to the VAL_BAL already written by qryValidBal.
        HiETF outData = GetOutputData.execute(ctx);
        outData.setChildValue("ITM_NO", itmNO);
        outData.setChildValue("AC_NO", acNo);
        
        HiATCUtils.addMsg(ctx,"ACM00000",new String[]{"SUCC"});
        return 0;
    }
    
    /**
     * Returns 0 and writes VAL_BAL when the usable balance is above zero. Otherwise it returns 1,
     * with ACM00002 for a missing row or ACM00004 for too little balance.
     */
    public static int qryValidBal(String acNo,String capTyp,String mercId,HiMessageContext ctx) throws HiException
    {
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());

        String qryAcBalInfo = "SELECT CAP_TYP,CUR_AC_BAL,OD_LMT,WAIT_STL_AMT FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP= ? ";
        
        if(log.isInfoEnabled())
        {
            log.info("Execute SQL:[" + qryAcBalInfo + "][" + acNo + "," 
                    + capTyp + "]");
        }
        
        // acNo and capTyp are bound as parameters rather than pasted into the SQL text, and this
        // read takes no row lock.
        List acBalInfoList = dbUtil.execQueryBind(qryAcBalInfo, new String[]{acNo,capTyp});        
        if (acBalInfoList != null
                && acBalInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM00002", new String[]{"MERC INFO NOT EXIST!"});
            return 1;
        }
        
        Map mercInfoMap = (Map) acBalInfoList.get(0);
        
        HiAmt odLmt = new HiAmt((String)mercInfoMap.get("OD_LMT"));
        HiAmt acBal = new HiAmt((String)mercInfoMap.get("CUR_AC_BAL"));
        HiAmt stlAmt = new HiAmt((String)mercInfoMap.get("WAIT_STL_AMT"));
        
        // Usable balance is the book balance minus funds awaiting settlement plus the overdraft
        // limit, so 100.00 - 30.00 + 50.00 gives 120.00.
        HiAmt validBal = acBal.sub(stlAmt).add(odLmt);
        
        // The test is strictly greater than zero, so a usable balance of exactly 0 is rejected as
        // not enough.
        if(validBal.compareTo(zero) > 0)
        {
            HiETF outData = GetOutputData.execute(ctx);
            outData.setChildValue("VAL_BAL", validBal.toString());
            return 0;
        }
        else
        {
            HiATCUtils.addMsg(ctx,"ACM00004", new String[]{"BAL NOT ENOUGH!"});
            return 1;
        }
        
    }
    
    //取商户账户信息
    public static Map getMercAcNoInfo(String mercId,HiMessageContext ctx) throws HiException
    {
        // Only null is rejected here; a blank id still reaches the query and then finds no row.
        if(null == mercId)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return null;
        }
        
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        // Only merchants with MERC_STS '0' match, and if several rows match, the first one
        // returned is used.
        String qryMercInfo = "SELECT AC_NO,AC_TYP FROM URMTMINF WHERE MERC_ID = ? AND MERC_STS = '0'";
        
        if(log.isInfoEnabled())
        {
            log.info("Execute SQL:[" + qryMercInfo + "][" + mercId + "]");
        }
        
        List mercInfoList = dbUtil.execQueryBind(qryMercInfo, new String[]{mercId});
        if(null == mercInfoList || mercInfoList.size() == 0)
        {
            HiATCUtils.addMsg(ctx, "ACM00002", new String[]{"MERC INFO NOT EXIST!"});
            return null;
        }
        
        return (Map)mercInfoList.get(0);
    }
    
    //取科目对照
    public static Map getItmNOInfo(String acTyp,String capTyp,HiMessageContext ctx) throws HiException
    {
        // Both keys are required, and a blank value is rejected before any query runs.
        if(StringUtils.isBlank(acTyp) || StringUtils.isBlank(capTyp))
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return null;
        }
        
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        String qryItmInfo = "SELECT ITM_NO  FROM ACMTITMR WHERE AC_TYP = ? AND CAP_TYP = ? ";
        
        if(log.isInfoEnabled())
        {
            log.info("Execute SQL:[" + qryItmInfo + "][" + acTyp + "," + capTyp 
                    + "]");
        }
        
        List itemInfoList = dbUtil.execQueryBind(qryItmInfo, new String[]{acTyp,capTyp});
        // A missing mapping gives ACM00005 and null, which makes execute stop without writing
        // output.
        if(null == itemInfoList || itemInfoList.size() == 0)
        {
            HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
            
            return null;
        }
        
        // If the mapping has duplicates, the first row returned wins.
        return (Map)itemInfoList.get(0);
    }

}
