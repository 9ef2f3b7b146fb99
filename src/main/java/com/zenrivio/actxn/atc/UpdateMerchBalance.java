/*
 * Posts a credit or debit to a merchant's balance row for one fund type, and creates the row on a
 * first credit. execute and updMercBal both resolve the merchant to its account number through
 * getMercAcNoInfo and then call updAcBanlance. That method locks the ACMTACBL row and recomputes
 * the book balance, previous-day balance, overdraft total and amount awaiting settlement. It
 * writes them back with the accounting date and journal number taken from the GWA. execute always
 * passes a zero settlement amount, while updMercBal lets the caller move a settlement amount along
 * with the posting.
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

public class UpdateMerchBalance {

    /**
     * Shared zero, used for comparisons and as the settlement amount that execute passes.
     */
    public static final HiAmt zero = new HiAmt(0);
    
    /**
     * Always returns 0; the outcome is carried only by the message code added to ctx.
     */
    public static int execute(HiATLParam argsMap,HiMessageContext ctx) throws HiException{
        
        HiETF inpData = GetInputData.execute(argsMap, ctx);
        if(null == inpData)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return 0;
        }
        String mercId = inpData.getChildValue("MERC_ID");
        Map mercMap = getMercAcNoInfo(mercId,ctx);
        if(null == mercMap || mercMap.size() == 0)
        {
            return 0;
        }
        String acNo = (String)mercMap.get("AC_NO");
        //账户资金类型
        String capTyp = inpData.getChildValue("CAP_TYP");
        if(StringUtils.isBlank(capTyp))
        {
            capTyp = "1";
        }
        //记账方向
        String dcFlg = inpData.getChildValue("DC_FLG");
        //交易金额
        HiAmt amt = new HiAmt(inpData.getChildValue("AMT"));
        // The direction must be present; the amount parsed above is checked next.
        if(StringUtils.isBlank(dcFlg))
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return 0;
        }
        // A zero amount succeeds at once, without reading or writing the balance row.
        if(amt.compareTo(zero) == 0)
        {
            HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC"});
            return 0;
        }
        // execute never moves settlement funds, so it passes zero as the settlement amount.
        int retCd = updAcBanlance(amt,zero,acNo,capTyp,dcFlg,mercId,ctx);
        
        if(1 == retCd)
        {
            return 0;
        }
         
        HiATCUtils.addMsg(ctx,"ACM00000",new String[]{"SUCC"});
        
        return 0;
    }
    
    /**
     * Unlike execute, this returns 1 on every failure and 0 on success, so callers can branch on
     * the result. The amount must be non-null and non-zero, and capTyp, dcFlg and mercId must not
     * be blank.
     */
    public static int updMercBal(String mercId,String dcFlg,HiAmt amt,
            HiAmt stlAmt,String capTyp,HiMessageContext ctx) throws HiException
    {
        if(null == amt)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return 1;
        }
        if(StringUtils.isBlank(capTyp) || StringUtils.isBlank(dcFlg) 
                || StringUtils.isBlank(mercId) || amt.compareTo(zero) == 0)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return 1;
        }
        //取商户对应账户信息
        Map acMap = getMercAcNoInfo(mercId,ctx);
        if(null == acMap)
        {
            return 1;
        }
        String acNo = (String)acMap.get("AC_NO");
        
        // A null settlement amount counts as zero; otherwise a new HiAmt is built from its text.
        HiAmt stlAmtObj = new HiAmt(0);
        if(stlAmt !=  null)
        {
            stlAmtObj = new HiAmt(stlAmt.toString());
        }
        
        int retCd = updAcBanlance(amt,stlAmtObj,acNo,capTyp,dcFlg,mercId,ctx);
        
        if(1 == retCd)
        {
            return 1;
        }
        return 0;
    }


    //取商户账户信息
    public static Map getMercAcNoInfo(String mercId,HiMessageContext ctx) throws HiException
    {
        if(null == mercId)
        {
            HiATCUtils.addMsg(ctx, "ACM00001", new String[]{"PARM INPUT ERROR!"});
            return null;
        }
        
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        // Only merchants with MERC_STS '0' match, and the first matching row is used.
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
    
    /**
     * Returns 0 after writing BAL, TOT_OD_AMT, AC_NO, CAP_TYP and STL_AMT to the output, or 1
     * after adding an error message.
     */
    public static int updAcBanlance(HiAmt amt,HiAmt watStlAmt,String acNo,String capTyp,String dcFlg,String mercId,HiMessageContext ctx) throws HiException
    {
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        // The accounting date and journal number come from the GWA and are stamped on the row as
        // UPD_DT and UPD_JRN.
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");
        String jrnNo = GWA.getChildValue("JRN_NO");
        
        // FOR UPDATE locks the row until the transaction ends. Two postings to the same account
        // and fund type therefore cannot both read the old balance before either one writes.
        String qryAcBalInfo = "SELECT AC_NO,CAP_TYP,LAST_AC_BAL,CUR_AC_BAL,TOT_OD_AMT,OD_LMT,WAIT_STL_AMT,UPD_DT FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP= ? FOR UPDATE";
        
        if(log.isInfoEnabled())
        {
            log.info("Execute SQL:[" + qryAcBalInfo + "][" + acNo + "," 
                    + capTyp + "]");
        }
        
        List acBalInfoList = dbUtil.execQueryBind(qryAcBalInfo, new String[]{acNo,capTyp});
        if(null != acBalInfoList && acBalInfoList.size() != 0)
        {
            //更新条目
            Map mercInfoMap = (Map) acBalInfoList.get(0);
            
            String lastAcDt = (String)mercInfoMap.get("UPD_DT");
            //上日余额
            HiAmt lastBal = new HiAmt((String)mercInfoMap.get("LAST_AC_BAL"));
            //累计透支金额
            HiAmt totOdAmt = new HiAmt((String)mercInfoMap.get("TOT_OD_AMT"));
            //透支额度
            HiAmt odLmt = new HiAmt((String)mercInfoMap.get("OD_LMT"));
            //原账面余额
            HiAmt acBal = new HiAmt((String)mercInfoMap.get("CUR_AC_BAL"));
            //原待结算金额
            HiAmt stlAmt = new HiAmt((String)mercInfoMap.get("WAIT_STL_AMT"));
            
            // When a row exists, only "C" (in any case) is a credit, and every other flag takes
            // the debit branch.
            if(StringUtils.equals("C", dcFlg.toUpperCase()))
            {//入账
                // Dates are compared as strings. If the posting falls on a later day than UPD_DT,
                // the balance before posting becomes the previous-day balance and UPD_DT moves
                // forward. A backdated posting adjusts the previous-day balance by the amount
                // instead, and a same-day posting leaves it unchanged.
                if(acDt.compareTo(lastAcDt) > 0){
                    lastBal = new HiAmt((String)mercInfoMap.get("CUR_AC_BAL"));
                    lastAcDt = acDt;
                } else if(acDt.compareTo(lastAcDt) < 0){
                    lastBal = lastBal.add(amt);
                }
                if(totOdAmt.compareTo(zero) > 0)
                {
                    // A credit pays down the overdraft total, which never goes below zero. With
                    // 50.00 owed, a 30.00 credit leaves 20.00 and an 80.00 credit leaves 0.
                    totOdAmt = totOdAmt.sub(amt).compareTo(zero) > 0? totOdAmt.sub(amt) : new HiAmt(0);
                }
                // A credit raises the book balance by the amount and adds the given settlement
                // amount to WAIT_STL_AMT.
                acBal = acBal.add(amt);
                stlAmt = stlAmt.add(watStlAmt);
            }
            else
            {//出账
                // A debit is allowed only while balance minus amount minus pending settlement plus
                // overdraft limit stays at or above zero. For example, 100.00 - 150.00 - 0 + 50.00
                // = 0 passes.
                if(acBal.sub(amt).sub(stlAmt).add(odLmt).compareTo(zero) < 0)
                {
                    HiATCUtils.addMsg(ctx,"ACM00004", new String[]{"BAL NOT ENOUGH!"});
                    return 1;
                }
                
                // If the debit takes the book balance below zero, the overdraft total becomes the
                // overdraft after the debit; in the example, 150.00 - 100.00 gives 50.00. Otherwise
                // the total resets to 0.
                totOdAmt = acBal.sub(amt).compareTo(zero) < 0 ? amt.sub(acBal): new HiAmt(0);
                if(acDt.compareTo(lastAcDt) > 0){
                    lastBal = new HiAmt((String)mercInfoMap.get("CUR_AC_BAL"));
                    lastAcDt = acDt;
                } else if(acDt.compareTo(lastAcDt) < 0){
                    lastBal = lastBal.sub(amt);
                }
                acBal = acBal.sub(amt);
                // A debit takes away the settlement amount that a credit adds, so a matching pair
                // nets to zero.
                stlAmt = stlAmt.sub(watStlAmt);
            }
            
            String updAcBal = "UPDATE ACMTACBL SET LAST_AC_BAL = ?," +
                    "CUR_AC_BAL = ?,WAIT_STL_AMT = ?,UPD_DT = ?,UPD_JRN = ?," +
                    "TOT_OD_AMT = ?,TM_SMP =? WHERE AC_NO = ? AND CAP_TYP = ?";
            
            if(log.isInfoEnabled())
            {
                log.info("Execute SQL:[" + updAcBal + "][" + lastBal + "|" + acBal + "|" + stlAmt 
                		+ "|" + lastAcDt + "|" + jrnNo + "|" + totOdAmt + "|" + GetDateTime.getTimeStamp() + "|" + acNo + "|" + capTyp + "]");
            }
            
            // TM_SMP gets a fresh timestamp. UPD_DT takes lastAcDt, which only moves forward in
            // the branches above.
            int retCd = dbUtil.execUpdateBind(updAcBal, new String[]{lastBal.toString(),
                    acBal.toString(),stlAmt.toString(),lastAcDt,jrnNo,totOdAmt.toString(),GetDateTime.getTimeStamp(),acNo,capTyp});
            // If no row was updated, the call fails with ACM00003.
            if(retCd <= 0)
            {
                HiATCUtils.addMsg(ctx, "ACM00003", new String[]{"UPDATE ERROR!"});
                return 1;
            }
            HiETF outData = GetOutputData.execute(ctx);
            outData.setChildValue("BAL", acBal.toString());
            outData.setChildValue("TOT_OD_AMT", totOdAmt.toString());
            outData.setChildValue("AC_NO", acNo);
            outData.setChildValue("CAP_TYP", capTyp);
            outData.setChildValue("STL_AMT", stlAmt.toString());
            return 0;
        }
        else
        {
            // When no balance row exists, a "D" flag (in any case) fails and any other flag opens
            // the row.
            if(StringUtils.equals("D", dcFlg.toUpperCase()))
            {
                HiATCUtils.addMsg(ctx,"ACM00003", new String[]{"AC BAL INFO NOT EXIST!"});
                return 1;
            }
            //资金账户不存在,则需要开户
            Map mercInfoMap = getMercAcNoInfo(mercId,ctx);
            
            String istAcBalInfo = "INSERT INTO ACMTACBL(AC_NO,AC_TYP,CAP_TYP,MERC_ID," +
            "CCY,USR_NO,CAP_TYP_STS,CRE_DT,LAST_AC_BAL,CUR_AC_BAL,OD_LMT,WAIT_STL_AMT," +
            "TOT_OD_AMT,MAX_BAL_AMT,MIN_BAL_AMT,MIN_TRG_VAL,UPD_DT,UPD_JRN,TM_SMP) VALUES" +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            
            if(log.isInfoEnabled())
            {
                log.info("Execute SQL:[" + istAcBalInfo + "][" + mercInfoMap.get("AC_NO") + "|" + mercInfoMap.get("AC_TYP") 
                		+ "|" + capTyp + "|" + mercId + "|" + "CNY" + "|" + " " + "|" + "0" + "|" + acDt 
                		+ "|" + "0" + "|" + amt.toString() + "|" + "0" + "|" + watStlAmt + "|" + "0" + "|" + "0" 
                		+ "|" + "0" + "|" + "0" + "|" +  acDt  +"|" + jrnNo + "|" + GetDateTime.getTimeStamp()        		                		
                		+ "]");
            }
            
            // The new row starts with the posted amount as its current balance and 0 for the
            // previous balance, overdraft limit, overdraft total and balance thresholds. Its
            // currency is CNY and acDt is both its creation and update date. WAIT_STL_AMT starts
            // at the settlement amount passed in.
            int retCd = dbUtil.execUpdateBind(istAcBalInfo, new String[]{(String)
                    mercInfoMap.get("AC_NO"),(String)mercInfoMap.get("AC_TYP"),
                    capTyp,mercId,"CNY"," ","0",acDt,"0",amt.toString(),"0",watStlAmt.toString(),
                    "0","0","0","0",  acDt ,jrnNo,GetDateTime.getTimeStamp()});
            if(retCd < 1)
            {
                HiATCUtils.addMsg(ctx, "ACM00009", new String[]{"INSERT ERROR!"});
                return 1;
            }
            // The output matches the insert: the balance equals the posted amount, settlement is
            // the amount passed in and overdraft is 0.
            HiETF outData = GetOutputData.execute(ctx);
            outData.setChildValue("BAL", amt.toString());
            outData.setChildValue("TOT_OD_AMT", "0");
            outData.setChildValue("AC_NO", acNo);
            outData.setChildValue("CAP_TYP", capTyp);
            outData.setChildValue("STL_AMT", watStlAmt.toString());
            return 0;
        }
        
    }

}
