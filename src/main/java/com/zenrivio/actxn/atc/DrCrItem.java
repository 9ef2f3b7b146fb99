/*
 * Posts a voucher of debit and credit entries to the general-ledger balance rows in ACMTGLBL.
 * execute reads the numbered request fields ITM_NO_n, DC_FLG_n and AMT_n, uses chkBalance to check
 * that credits equal debits, and then doDrCr walks the same entries and sends each one to doCrItem
 * or doDrItem. Those two load the item from ACMTITEM and lock its ACMTGLBL row. They then either
 * insert a first row through writeGlBal or roll the stored figures forward by the accounting date
 * AC_DT and update the row, before repeating the posting for the parent item in UP_ITM_NO. The
 * posting methods return 1 on failure, once a message code is in the context, and 0 on success;
 * execute itself always returns 0.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Has only static methods and no fields, so all state passes through the message context and the
 * database rows.
 */
public class DrCrItem {
	
	//接受的参数如下上送
	//ITM_NO_1  ITM_NO_2  ITM_NO_3 ....依次类推
	//DC_FLG_1  DC_FLG_2  DC_FLG_3 ....依次类推
	//AMT_1  AMT_2  AMT_3 ....依次类推
	//如上参数从1开始取，如取不到赋空，便终止取值
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
    throws HiException
  {		
		//获取入参数据
		HiETF inpData= GetInputData.execute(argsMap,ctx);
		
		//检查buf.以检查借贷平衡.
		boolean isBalance=chkBalance(inpData,ctx);
		// An unbalanced voucher is rejected before any row is touched, so nothing is posted when
		// the debit and credit totals differ.
		if(!isBalance){
			 HiATCUtils.addMsg(ctx, "ACM00011", new String[]{"DR CR BALANCE CHECK ERROR!"});
			 // The return value is 0 on every path, so callers learn the outcome only from the
			 // message code added to the context, which is ACM00011 here.
			 return 0;
		}
		
		int retCd=doDrCr(inpData,ctx);
		// A failed posting returns without the success message. Entries posted before the failing
		// one have already been written, and nothing here undoes them.
		if(retCd==1){
			return 0;
		}
		
		// Reached only when doDrCr posted every entry; doDrCr has added the success message.
		return 0;
  }
	
	/**
	 * Posts entries held in three parallel maps instead of the numbered request fields. Keys are
	 * looked up as Integer 0 to size()-1, so every map needs those keys, and the size of itmList
	 * decides how many entries are posted. A flag of "C" credits and any other flag debits. The
	 * first failing entry stops the loop with 1, and no balance check is made here.
	 */
	public static int drCrItem(HashMap itmList,HashMap dcFlgList,HashMap amtList,HiMessageContext ctx)
																	throws HiException{
		
		for(int i=0;i<itmList.size();i++){
			String itmNo=(String)itmList.get(i);
			String dcFlg=(String)dcFlgList.get(i);
			HiAmt amt=new HiAmt((String)amtList.get(i));
			
			if(StringUtils.equals(dcFlg, "C")){
				//贷
				int retCd=doCrItem(itmNo,dcFlg,amt,ctx);
				if(retCd==1){
					return 1;
				}
			}
			else{
				//借
				int retCd=doDrItem(itmNo,dcFlg,amt,ctx);	
				if(retCd==1){
					return 1;
				}
			}
		}	
		return 0;
	}
	
	//检查入参的借贷匹配及借贷相加平衡
	//如果不匹配.直接退出
	public static boolean chkBalance(HiETF inpData,HiMessageContext ctx)throws HiException{
		
		// Both totals start at zero, so a request with no ITM_NO_1 passes the check as balanced.
		HiAmt crAmt=new HiAmt(0);
		HiAmt drAmt=new HiAmt(0);
		
		//对入参进行科目匹配和计算出借贷总额
		for(int i=1;;i++){
			// Entries are numbered from 1 and read until the first index where the item, flag or
			// amount is blank. Entries after that gap are ignored even if they are present.
			String itmNo=inpData.getChildValue("ITM_NO_"+i);
			String dcFlg=inpData.getChildValue("DC_FLG_"+i);
			String amt=inpData.getChildValue("AMT_"+i);
			
			if(StringUtils.isBlank(itmNo) || StringUtils.isBlank(dcFlg) || StringUtils.isBlank(amt)){
				break;
			}
			
			// Only "C" counts as a credit, and every other flag, not just "D", adds to the debit
			// total. Example: D 100, C 60 and C 40 give credit 100 and debit 100, which balances.
			if(StringUtils.equals(dcFlg, "C")){
				crAmt=crAmt.add(new HiAmt(inpData.getChildValue("AMT_"+i)));
			}
			else{

				drAmt=drAmt.add(new HiAmt(inpData.getChildValue("AMT_"+i)));
			}
		}
		
		// Any difference fails the check. ctx is not used by this method.
		if(crAmt.compareTo(drAmt)!=0){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Walks ITM_NO_n, DC_FLG_n and AMT_n from 1 and posts each entry in order. It stops at the
	 * first entry whose item, flag or amount is blank, as chkBalance does, and skips an entry whose
	 * amount is zero, so entries after it are still posted. It returns 1 as soon
	 * as one posting fails, with earlier postings left written, and otherwise returns 0 after
	 * adding the success message.
	 */
	public static int doDrCr(HiETF inpData,HiMessageContext ctx)throws HiException{
		
		for(int i=1;;i++){
			String itmNo=inpData.getChildValue("ITM_NO_"+i);
			String dcFlg=inpData.getChildValue("DC_FLG_"+i);
			// A blank amount stays zero and is never parsed; the blank test below ends the loop.
			HiAmt amt=new HiAmt(0);
			if(!StringUtils.isBlank(inpData.getChildValue("AMT_"+i))){
				amt=new HiAmt(inpData.getChildValue("AMT_"+i));
			}
			
			
			if(StringUtils.isBlank(itmNo) || StringUtils.isBlank(dcFlg) || 
							  StringUtils.isBlank(inpData.getChildValue("AMT_"+i))){
				break;
			}
			if(amt.compareTo(new HiAmt(0)) == 0){
				continue;
			}
			
			// As in chkBalance, only "C" is a credit, and every other flag goes to doDrItem.
			if(StringUtils.equals(dcFlg, "C")){
				//贷
				int retCd=doCrItem(itmNo,dcFlg,amt,ctx);
				if(retCd==1){
					return 1;
				}
			}
			else{
				//借
				int retCd=doDrItem(itmNo,dcFlg,amt,ctx);	
				if(retCd==1){
					return 1;
				}
			}
		}
		
		HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC!"});
		return 0;
	}
	
	//借
	public static int doDrItem(String itmNo,String dcFlg,HiAmt amt,HiMessageContext ctx)throws HiException{
		// Debits one item and then, through UP_ITM_NO, each parent in turn. The item must exist in
		// ACMTITEM with status "A". If it has no ACMTGLBL row, one is inserted; otherwise the
		// twelve balance, amount and count figures are recomputed and updated.
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		
		HiETF GWA=HiATCUtils.getGWA(ctx);
		// AC_DT is the accounting date of this posting. It is compared as a string with the stored
		// UPD_DD, so both must use the same fixed-width form for the date ordering to hold.
		String acDt=GWA.getChildValue("AC_DT");
		
		Map itmMap=getItemInfo(itmNo, ctx);
		
		// getItemInfo has already added ACM00005 whenever it returns null, so no message is added
		// here.
		if(null == itmMap){
			return 1;
		}
		
		String itmSts=(String)itmMap.get("ITM_STS");//科目状态
		String balDrt=(String)itmMap.get("BAL_DRT");//借贷标志
		String upItmNo=(String)itmMap.get("UP_ITM_NO");//上级科目号
		String balOdFlg=(String)itmMap.get("BAL_OD_FLG");//允许透支标志
		
		//检查科目状态.
		if(!StringUtils.equals(itmSts, "A")){
			HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
			return 1;
		}
		
		
		// The row is read FOR UPDATE, so that the read, the figures computed below and the UPDATE
		// run under one row lock inside the same transaction.
		Map glBalMap=getGlBal(itmNo,ctx);
		
		/****************如果无账务，插入新纪录***************/
		if(null == glBalMap || glBalMap.size() == 0){
			
			//如果不存在,插入一条,初始化他.并且更新他
			int retCd=writeGlBal(itmMap,dcFlg,amt,ctx);
			// The first posting for an item is written wholly by writeGlBal; the parent item is
			// posted below, after either branch.
			if(retCd!=0){
				return 1;
			}			
		}
		else{
			//进行账务轧差
			/**************正常并对上级科目进行记账***********************/
			
			HiAmt lastDrBal=new HiAmt(0);
			// Every figure defaults to zero and is replaced only by a non-blank stored value. The
			// counts are kept as HiAmt too.
			HiAmt lastCrBal=new HiAmt(0);
			HiAmt lastDrAmt=new HiAmt(0);
			HiAmt lastCrAmt=new HiAmt(0);
			HiAmt lastDrNum=new HiAmt(0);
			HiAmt lastCrNum=new HiAmt(0);
			
			HiAmt tdDrBal=new HiAmt(0);
			HiAmt tdCrBal=new HiAmt(0);
			HiAmt tdDrAmt=new HiAmt(0);
			HiAmt tdCrAmt=new HiAmt(0);
			HiAmt tdDrNum=new HiAmt(0);
			HiAmt tdCrNum=new HiAmt(0);
			
			// UPD_DD must not be null, because String.compareTo throws NullPointerException on a
			// null argument.
			String updDD=(String)glBalMap.get("UPD_DD");
			
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_BAL"))){lastDrBal=new HiAmt((String)glBalMap.get("LAST_DR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_BAL"))){lastCrBal=new HiAmt((String)glBalMap.get("LAST_CR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_AMT"))){lastDrAmt=new HiAmt((String)glBalMap.get("LAST_DR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_AMT"))){lastCrAmt=new HiAmt((String)glBalMap.get("LAST_CR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_NUM"))){lastDrNum=new HiAmt((String)glBalMap.get("LAST_DR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_NUM"))){lastCrNum=new HiAmt((String)glBalMap.get("LAST_CR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_BAL"))){   tdDrBal=new HiAmt((String)glBalMap.get("TD_DR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_BAL"))){   tdCrBal=new HiAmt((String)glBalMap.get("TD_CR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_AMT"))){   tdDrAmt=new HiAmt((String)glBalMap.get("TD_DR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_AMT"))){   tdCrAmt=new HiAmt((String)glBalMap.get("TD_CR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_NUM"))){   tdDrNum=new HiAmt((String)glBalMap.get("TD_DR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_NUM"))){   tdCrNum=new HiAmt((String)glBalMap.get("TD_CR_NUM"));}
			/************************************************/
	
			/**********************判断账务日期****************************/
			
			/**********************当前账务日期大于数据库中账务日期****************************/
			if(acDt.compareTo(updDD)>0)
			{
				// A later accounting date starts a new period: today's figures become last-period
				// figures, and today's debit amount and count restart from this posting alone.
				// Example: with TD_DR_AMT 500 and TD_DR_BAL 1000, a debit of 200 on a "D" item
				// gives LAST_DR_AMT 500, LAST_DR_BAL 1000, TD_DR_AMT 200, TD_DR_NUM 1 and
				// TD_DR_BAL 1200.
				lastCrAmt=new HiAmt(tdCrAmt.toString());
				lastDrAmt=new HiAmt(tdDrAmt.toString());
				lastCrNum=new HiAmt(tdCrNum.toString());
				lastDrNum=new HiAmt(tdDrNum.toString());
				lastCrBal=new HiAmt(tdCrBal.toString());
				lastDrBal=new HiAmt(tdDrBal.toString());
				
			    tdDrAmt=new HiAmt(amt.toString());
			    tdCrAmt=new HiAmt(0);
			    tdDrNum=new HiAmt(1);
			    tdCrNum=new HiAmt(0);
			       
			    // Balances carry over into the new period. A "D" item keeps its balance on the
			    // debit side, so a debit raises it. Any other BAL_DRT keeps the balance on the
			    // credit side, so a debit lowers TD_CR_BAL.
			    if(StringUtils.equals(balDrt, "D")){
			    	tdDrBal=tdDrBal.add(amt);
			    }
			    else{
			    	//判断是否有透支
			         if(StringUtils.equals(balOdFlg, "N")){
			    	   // With BAL_OD_FLG "N" a credit-side balance may not drop below zero. For
			    	   // example, TD_CR_BAL 100 and a debit of 150 would give -50, so the posting
			    	   // is refused before the row is changed.
			    	   if((tdCrBal.sub(amt)).compareTo(new HiAmt(0))<0){
			    		   HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
			    		   return 1;
			    	   }
			         }
			    	tdCrBal=tdCrBal.sub(amt);
			    }
			    
			    // The stored date moves forward, so the next posting on the same date takes the
			    // equal-date branch.
			    updDD=acDt;
			       
			}/*************小于*****************/
			else if(acDt.compareTo(updDD)<0)
			{
				
				// An earlier accounting date means a back-dated posting. The balance change goes
				// into both the last-period and today's balances, while the amount and count are
				// added to the last period only. The overdraft test looks only at today's balance.
				if(StringUtils.equals(balDrt, "D")){
			    	lastDrBal=lastDrBal.add(amt);
			    	tdDrBal=tdDrBal.add(amt);
			    }
			    else{
			    	//判断是否有透支
			    	if(StringUtils.equals(balOdFlg, "N")){
			    	 if((tdCrBal.sub(amt)).compareTo(new HiAmt(0))<0){
			    		 HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
			    		 return 1;
			    	 }
			    	}
			    	lastCrBal=lastCrBal.sub(amt);
			    	tdCrBal=tdCrBal.sub(amt);
			    }
				
				lastDrAmt=lastDrAmt.add(amt);
				lastDrNum=lastDrNum.add(new HiAmt(1));
				
				
			}/*************等于*******************/
			else
			{
				// Same accounting date: the posting adds to today's debit amount, count and
				// balance.
				tdDrAmt=tdDrAmt.add(amt);
				tdDrNum=tdDrNum.add(new HiAmt(1));
			    
				if(StringUtils.equals(balDrt, "D")){
			    	tdDrBal=tdDrBal.add(amt);
			    }
			    else{
			    	//判断是否有透支
			    	if(StringUtils.equals(balOdFlg, "N")){
			    		if((tdCrBal.sub(amt)).compareTo(new HiAmt(0))<0){
			    			HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
			    			return 1;
			    		}
			    	}
			    	tdCrBal=tdCrBal.sub(amt);
			    }
				
			}
			
			 // The placeholder order must match the bind array below: the twelve figures, then
			 // UPD_DD, TM_SMP and ITM_NO.
			 String updGlbal="UPDATE ACMTGLBL SET LAST_DR_BAL = ?,"+//上期借方余额
              					  "LAST_CR_BAL = ?,"+//上期贷方余额
			                      "LAST_DR_AMT = ?,"+//上期借方金额
			                      "LAST_CR_AMT = ?,"+//上期贷方金额
			                      "LAST_DR_NUM = ?,"+//上期借方笔数
			                      "LAST_CR_NUM = ?,"+//上期贷方笔数
			                      "TD_DR_BAL = ?,"+//当期借方余额
			                      "TD_CR_BAL = ?,"+//当期贷方余额
			                      "TD_DR_AMT = ?,"+//当期借方发生额
			                      "TD_CR_AMT = ?,"+//当期贷方发生额
			                      "TD_DR_NUM = ?,"+//当期借方笔数
			                      "TD_CR_NUM = ?,"+//当期贷方笔数
			                      "UPD_DD = ?,"+   //更新日期
			                      "TM_SMP = ? "+   //时间戳
							"WHERE ITM_NO = ?";
			 
			 // The logged text shows the values inline for reading, but the statement actually run
			 // is the bound one below.
			 if(log.isInfoEnabled())
				   log.info("Execute SQL:[UPDATE ACMTGLBL SET "+
						   "LAST_DR_BAL ="+lastDrBal+","+//上期借方余额
			               "LAST_CR_BAL = "+lastCrBal+","+//上期贷方余额
			               "LAST_DR_AMT = "+lastDrAmt+","+//上期借方金额
			               "LAST_CR_AMT = "+lastCrAmt+","+//上期贷方金额
			               "LAST_DR_NUM = "+lastDrNum+","+//上期借方笔数
			               "LAST_CR_NUM = "+lastCrNum+","+//上期贷方笔数
			               "TD_DR_BAL = "+tdDrBal+","+//当期借方余额
			               "TD_CR_BAL = "+tdCrBal+","+//当期贷方余额
			               "TD_DR_AMT = "+tdDrAmt+","+//当期借方发生额
			               "TD_CR_AMT = "+tdCrAmt+","+//当期贷方发生额
			               "TD_DR_NUM = "+tdDrNum+","+//当期借方笔数
			               "TD_CR_NUM = "+tdCrNum+","+//当期贷方笔数
			               "UPD_DD = "+updDD+","+      //更新日期
			                "TM_SMP =  "+GetDateTime.getTimeStamp()+","+ //时间戳
			                "WHERE ITM_NO = "+itmNo+"]");
			 
			 // The key comes from the ACMTITEM row, which getItemInfo looked up by this same item
			 // number.
			 int retCd = dbUtil.execUpdateBind(updGlbal,
					new String[] { lastDrBal.toString(),lastCrBal.toString(),lastDrAmt.toString(),lastCrAmt.toString(),
			                 		lastDrNum.toString(),lastCrNum.toString(),tdDrBal.toString(),tdCrBal.toString(),
			                 		tdDrAmt.toString(),tdCrAmt.toString(),tdDrNum.toString(),tdCrNum.toString(),updDD,
			                 		GetDateTime.getTimeStamp(),(String)itmMap.get("ITM_NO") });
			 
			 
			 // Fewer than one updated row means the UPDATE changed nothing, and the posting stops
			 // with ACM00003.
			 if (retCd < 1) {
					HiATCUtils.addMsg(ctx, "ACM00003", new String[] { "UPD GL BAL ERROR!" });
					return 1;
				}
			 
		}
		 // The parent gets the same flag and amount, and the recursion climbs the UP_ITM_NO
		 // chain until an item with a blank parent. A failure higher up returns 1 through
		 // every level after the lower rows have already been updated.
		 if(!StringUtils.isBlank(upItmNo)){				 
			 	//如果上级科目号不为空，递归调用上级.		
			 	//递归给上级科目记帐
			 	int retCd=doDrItem(upItmNo,dcFlg,amt,ctx);		
			 	if(retCd==1){
			 		return 1;
			 	}
		 }		
		return 0;
	}
	
	//贷
	public static int doCrItem(String itmNo,String dcFlg,HiAmt amt,HiMessageContext ctx)
																	throws HiException{
		
		// Credits one item and then its parents, following doDrItem with the sides swapped. A
		// credit raises a credit-side balance and lowers a "D" item's debit-side balance. Unlike
		// doDrItem, it adds ACM00005 itself when the item is missing, and ACM00008 when writeGlBal
		// fails, on top of the message the callee already added.
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		HiETF GWA=HiATCUtils.getGWA(ctx);
		String acDt=GWA.getChildValue("AC_DT");
		
		Map itmMap=getItemInfo(itmNo, ctx);
		
		if(null == itmMap){
			HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
			return 1;
		}
		
		String itmSts=(String)itmMap.get("ITM_STS");//科目状态
		String balDrt=(String)itmMap.get("BAL_DRT");//借贷标志
		String upItmNo=(String)itmMap.get("UP_ITM_NO");//上级科目号
		String balOdFlg=(String)itmMap.get("BAL_OD_FLG");//允许透支标志
		
		//检查科目状态.
		if(!StringUtils.equals(itmSts, "A")){
			HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
			return 1;
		}
		
		Map glBalMap=getGlBal(itmNo,ctx);
		
		/****************如果无账务，插入新纪录***************/
		if(null == glBalMap || glBalMap.size() == 0){
			
			int retCd=writeGlBal(itmMap,dcFlg,amt,ctx);
			
			if(retCd!=0){
				HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"UPD GLBL ERROR!"});
				return 1;
			}
		}
		else{
			//进行账务轧差
			/**************正常并对上级科目进行记账***********************/
			
			HiAmt lastDrBal=new HiAmt(0);
			HiAmt lastCrBal=new HiAmt(0);
			HiAmt lastDrAmt=new HiAmt(0);
			HiAmt lastCrAmt=new HiAmt(0);
			HiAmt lastDrNum=new HiAmt(0);
			HiAmt lastCrNum=new HiAmt(0);
			
			HiAmt tdDrBal=new HiAmt(0);
			HiAmt tdCrBal=new HiAmt(0);
			HiAmt tdDrAmt=new HiAmt(0);
			HiAmt tdCrAmt=new HiAmt(0);
			HiAmt tdDrNum=new HiAmt(0);
			HiAmt tdCrNum=new HiAmt(0);
			
			// As in doDrItem, UPD_DD must be non-null for the compareTo calls below.
			String updDD=(String)glBalMap.get("UPD_DD");
			/************从MAP中取出余额变量******************/
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_BAL"))){lastDrBal=new HiAmt((String)glBalMap.get("LAST_DR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_BAL"))){lastCrBal=new HiAmt((String)glBalMap.get("LAST_CR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_AMT"))){lastDrAmt=new HiAmt((String)glBalMap.get("LAST_DR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_AMT"))){lastCrAmt=new HiAmt((String)glBalMap.get("LAST_CR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_DR_NUM"))){lastDrNum=new HiAmt((String)glBalMap.get("LAST_DR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("LAST_CR_NUM"))){lastCrNum=new HiAmt((String)glBalMap.get("LAST_CR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_BAL"))){   tdDrBal=new HiAmt((String)glBalMap.get("TD_DR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_BAL"))){   tdCrBal=new HiAmt((String)glBalMap.get("TD_CR_BAL"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_AMT"))){   tdDrAmt=new HiAmt((String)glBalMap.get("TD_DR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_AMT"))){   tdCrAmt=new HiAmt((String)glBalMap.get("TD_CR_AMT"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_DR_NUM"))){   tdDrNum=new HiAmt((String)glBalMap.get("TD_DR_NUM"));}
			if(!StringUtils.isBlank((String)glBalMap.get("TD_CR_NUM"))){   tdCrNum=new HiAmt((String)glBalMap.get("TD_CR_NUM"));}
			/*************************大于或等于或小于*****************************/
			if(acDt.compareTo(updDD)>0)
			{
				  // New period: today's figures move to the last period, and today's credit amount
				  // and count restart at this posting. Example: with TD_CR_AMT 300 and TD_CR_BAL
				  // 800, a credit of 100 on a credit-side item gives LAST_CR_AMT 300, LAST_CR_BAL
				  // 800, TD_CR_AMT 100, TD_CR_NUM 1 and TD_CR_BAL 900.
				  lastDrBal=new HiAmt(tdDrBal.toString());
				  lastCrBal=new HiAmt(tdCrBal.toString());
					
				  lastDrAmt=new HiAmt(tdDrAmt.toString());
				  lastCrAmt=new HiAmt(tdCrAmt.toString());
					
				  lastDrNum=new HiAmt(tdDrNum.toString());
				  lastCrNum=new HiAmt(tdCrNum.toString());
					
				  tdCrAmt=new HiAmt(amt.toString());
				  tdDrAmt=new HiAmt(0);
					
				  tdCrNum=new HiAmt(1);
				  tdDrNum=new HiAmt(0);
					
					
				  // On a "D" item a credit reduces the debit-side balance, so BAL_OD_FLG "N"
				  // refuses it when TD_DR_BAL would fall below zero. Any other BAL_DRT simply adds
				  // the amount to TD_CR_BAL.
				  if(StringUtils.equals(balDrt, "D")){
						//判断是否有透支
						if(StringUtils.equals(balOdFlg, "N")){
						  if((tdDrBal.sub(amt)).compareTo(new HiAmt(0))<0){
							  HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
							  return 1;
						  }
						}
						tdDrBal=tdDrBal.sub(amt);
				  }
				  else{
						tdCrBal=tdCrBal.add(amt);
					}
					
				  updDD=acDt;
			}
			else if(acDt.compareTo(updDD)<0)
			{
					
				  // Back-dated credit: both balances change, and the amount and count go to the
				  // last period only. The overdraft test again checks today's balance, not the
				  // last-period one.
				  if(StringUtils.equals(balDrt, "D")){
					  //判断是否有透支
					  if(StringUtils.equals(balOdFlg, "N"))
					  {
						  if((tdDrBal.sub(amt)).compareTo(new HiAmt(0))<0)
						  {
							  HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
							  return 1;
						  }
					  }
					  lastDrBal=lastDrBal.sub(amt);
					  tdDrBal=tdDrBal.sub(amt);
					    
				  }
				  else{
					     lastCrBal=lastCrBal.add(amt);
						 tdCrBal=tdCrBal.add(amt);
				  }
					    
				  lastCrAmt=lastCrAmt.add(amt);
				  lastCrNum=lastCrNum.add(new HiAmt(1));
					
			}
			else
			{
					    
				  // Same accounting date: the posting adds to today's credit amount, count and
				  // balance.
				  tdCrAmt=tdCrAmt.add(amt);
				  tdCrNum=tdCrNum.add(new HiAmt(1));
					    
				  if(StringUtils.equals(balDrt, "D")){
						//判断是否有透支
						if(StringUtils.equals(balOdFlg, "N")){
							if((tdDrBal.sub(amt)).compareTo(new HiAmt(0))<0){
								HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"GL BAL NOT ENOUGH!"});
								return 1;
							}						    
						}
						tdDrBal=tdDrBal.sub(amt);
						    
				  }
				  else{
						tdCrBal=tdCrBal.add(amt);
					 }
			}
				
				  //更新账务.
				  String updGlbal="UPDATE ACMTGLBL SET "+
				                  "LAST_DR_BAL = ?,"+//上期借方余额
								  "LAST_CR_BAL = ?,"+//上期贷方余额
								  "LAST_DR_AMT = ?,"+//上期借方金额
								  "LAST_CR_AMT = ?,"+//上期贷方金额
								  "LAST_DR_NUM = ?,"+//上期借方笔数
								  "LAST_CR_NUM = ?,"+//上期贷方笔数
								  "TD_DR_BAL = ?,"+//当期借方余额
								  "TD_CR_BAL = ?,"+//当期贷方余额
								  "TD_DR_AMT = ?,"+//当期借方发生额
								  "TD_CR_AMT = ?,"+//当期贷方发生额
								  "TD_DR_NUM = ?,"+//当期借方笔数
								  "TD_CR_NUM = ?,"+//当期贷方笔数
								  "UPD_DD = ?,"+   //更新日期
								  "TM_SMP = ? "+   //时间戳
								 "WHERE ITM_NO = ?";
								
					// Unlike the log in doDrItem, this one prints the SQL text followed by the
					// bound values separated by "|".
					if(log.isInfoEnabled())
						   log.info("Execute SQL:["+updGlbal+
								   "]["+lastDrBal+"|"+//上期借方余额
									   lastCrBal+"|"+//上期贷方余额
									   lastDrAmt+"|"+//上期借方金额
									   lastCrAmt+"|"+//上期贷方金额
									   lastDrNum+"|"+//上期借方笔数
									   lastCrNum+"|"+//上期贷方笔数
									   tdDrBal+"|"+//当期借方余额
									   tdCrBal+"|"+//当期贷方余额
									   tdDrAmt+"|"+//当期借方发生额
									   tdCrAmt+"|"+//当期贷方发生额
									   tdDrNum+"|"+//当期借方笔数
									   tdCrNum+"|"+//当期贷方笔数
									   updDD+"|"+      //更新日期
									   GetDateTime.getTimeStamp()+"|"+ //时间戳
									   itmNo+"]");
					
					//更新科目余额表.
					int retCd = dbUtil.execUpdateBind(updGlbal,
							new String[] { lastDrBal.toString(),lastCrBal.toString(),lastDrAmt.toString(),lastCrAmt.toString(),
							                 		lastDrNum.toString(),lastCrNum.toString(),tdDrBal.toString(),tdCrBal.toString(),
							                 		tdDrAmt.toString(),tdCrAmt.toString(),tdDrNum.toString(),tdCrNum.toString(),updDD,
							                 		GetDateTime.getTimeStamp(),(String)itmMap.get("ITM_NO") });
					
					
					if (retCd < 1) {
							HiATCUtils.addMsg(ctx, "ACM00003", new String[] { "UPD GL BAL ERROR!" });
							return 1;
						}
					
		}
		// Parents are credited with the same amount after either branch, as in doDrItem.
		if(!StringUtils.isBlank(upItmNo)){				 
					//如果上级科目号不为空，递归调用上级.		
					//递归给上级科目记帐
				int retCd=doCrItem(upItmNo,dcFlg,amt,ctx);	
					
					if(retCd==1){
						return 1;
					}
		}		
		
		return 0;
	}
	
	
	//获取科目信息
	public static Map getItemInfo(String itmNo,HiMessageContext ctx)throws HiException{
		
		// A blank item number is reported as a missing item without running the query. doDrItem
		// relies on the message being added here, since it returns without adding one.
		if(StringUtils.isBlank(itmNo)){
			HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
			return null;
		}
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		//获取科目信息.
		String qryItm="SELECT * FROM ACMTITEM WHERE ITM_NO=?";
		
		if(log.isInfoEnabled())
		    log.info("Execute SQL:["+qryItm+"]["+itmNo+"]");
		
		// Only the first returned row is used. Callers read it by column keys such as ITM_NO,
		// ITM_STS, BAL_DRT, UP_ITM_NO and BAL_OD_FLG.
		List itmInfoList=dbUtil.execQueryBind(qryItm,new String[]{itmNo});
		
		if(null == itmInfoList || itmInfoList.size() == 0){
			HiATCUtils.addMsg(ctx, "ACM00005", new String[]{"ITEM INFO NOT EXIST!"});
			return null;
		}
		
		return (Map)itmInfoList.get(0);
	}
	
	
	/**
	 * Returns the ACMTGLBL row for the item, or null when there is none. No message is added,
	 * because a missing row is the normal signal for writeGlBal to create one. FOR UPDATE locks
	 * the row for the rest of the enclosing transaction.
	 */
	public static Map getGlBal(String itmNo,HiMessageContext ctx)
														throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		/**************根据入参获取账务***********************/
		String qryGlbl="SELECT * FROM ACMTGLBL WHERE ITM_NO=? FOR UPDATE";
		
		if(log.isInfoEnabled())
			   log.info("Execute SQL:["+qryGlbl+"]["+itmNo+"]");
		
		List  glbalList=dbUtil.execQueryBind(qryGlbl,new String[]{itmNo});
		
		if(null == glbalList || glbalList.size() == 0){
			return null;
		}
		
		return (Map)glbalList.get(0);
	}
	
	/**
	 * Inserts the first ACMTGLBL row for an item, copying its descriptive fields from the ACMTITEM
	 * row and setting UPD_DD to AC_DT, so a later posting on the same date takes the equal-date
	 * branch. All last-period figures start at zero, and only the side of this posting is filled
	 * in. Returns 1 with a message when an overdraft is refused or the insert changes no row.
	 */
	public static int writeGlBal(Map itmMap,String dcFlg,HiAmt amt,HiMessageContext ctx)
															throws HiException{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		
		HiETF GWA=HiATCUtils.getGWA(ctx);
		String acDt=GWA.getChildValue("AC_DT");
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		/**********************如果无账务，并插入新纪录************************/
		String itmNo =(String)itmMap.get("ITM_NO");/** 科目 */
        String itmNm =(String)itmMap.get("ITM_CNM");/** 科目名称 */
        // The currency is always stored as CNY; it is not taken from the item or the request.
        String ccy ="CNY";/** 币种 */
        String itmTyp =(String)itmMap.get("ITM_TYP");/** 科目类型 */       
        String itmCls =(String)itmMap.get("ITM_CLS");/** 科目层次 */    
        String itmZbalFlg =(String)itmMap.get("ITM_ZBAL_FLG");
        String lpBfFlg =(String)itmMap.get("LP_BF_FLG");
        String balDrt =(String)itmMap.get("BAL_DRT");//借贷标志
        String balOdFlg =(String)itmMap.get("BAL_OD_FLG");/** 是否允许透支 */
        String upItmNo =(String)itmMap.get("UP_ITM_NO");/** 上级科目 */
        
        if(StringUtils.isBlank(upItmNo)){
        	upItmNo=" ";//set空格，防止限制为not null的时候插入出错.
        }
        
        String itmSts =(String)itmMap.get("ITM_STS");/** 科目状态 */
       
        /** 上期借方余额 */
         HiAmt lastDrBal=new HiAmt(0);
        /** 上期贷方余额 */
         HiAmt lastCrBal=new HiAmt(0);
        /** 上期借方金额 */
         HiAmt lastDrAmt=new HiAmt(0);
        /** 上期贷方金额 */
         HiAmt lastCrAmt=new HiAmt(0);
        /** 上期借方笔数 */
         HiAmt lastDrNum=new HiAmt(0);
        /** 上期贷方笔数 */
         HiAmt lastCrNum=new HiAmt(0);      
        
        /** 当期借方余额 */
         HiAmt tdDrBal=new HiAmt(0);
        /** 当期贷方余额 */
         HiAmt tdCrBal=new HiAmt(0);
        /** 当期借方发生额 */
         HiAmt tdDrAmt=new HiAmt(0);                  
        /** 当期贷方发生额 */
         HiAmt tdCrAmt=new HiAmt(0);
        /** 当期借方笔数 */
         HiAmt tdDrNum=new HiAmt(0);
        /** 当期贷方笔数 */
         HiAmt tdCrNum=new HiAmt(0);
               
         //初始赋值.
         if(StringUtils.equals(dcFlg, "D")){
        	 
        	 //如果不允许透支.直接退出.
        	 if(StringUtils.equals(balDrt, "C")){
        		 // Here only "D" means a debit, while the callers send every flag other than "C"
        		 // down the debit path, so a flag other than D or C is written as a credit. A
        		 // debit on a credit-side item with BAL_OD_FLG "N" is refused outright, because
        		 // starting from zero any debit would make the balance negative.
        		 if(StringUtils.equals(balOdFlg, "N")){
        			 HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"ITEM BAL NOT ENOUGH!"});
					 return 1; 
        		 }
        		 
        		 //允许透支
        		 tdCrBal=new HiAmt(0).sub(amt);
        	 }
        	 else{
        		 tdDrBal=new HiAmt(amt.toString());
        	 }
        	 
        	 // Example: a first debit of 300 gives TD_DR_BAL 300 on a "D" item, or TD_CR_BAL -300
        	 // on a credit-side item that allows overdraft. In both cases TD_DR_AMT is 300 and
        	 // TD_DR_NUM is 1.
        	 tdDrNum=new HiAmt(1);
        	 tdDrAmt=new HiAmt(amt.toString());
         }
         else{
        	 
           // A credit on a "D" item mirrors the debit case: it is refused under BAL_OD_FLG "N" and
           // otherwise stored as a negative TD_DR_BAL. Any other BAL_DRT takes the amount as
           // TD_CR_BAL.
           if(StringUtils.equals(balDrt, "D")){
        	
        	 //如果不允许透支.直接退出.
        	 if(StringUtils.equals(balOdFlg, "N")){
        		 HiATCUtils.addMsg(ctx, "ACM00008", new String[]{"ITEM BAL NOT ENOUGH!"});
				 return 1; 
        	 }
        	 
        		 //允许透支
        		 tdDrBal=new HiAmt(0).sub(amt);
        	 
        	 }
        	 else{
        		 tdCrBal=new HiAmt(amt.toString());
        	 }
        	 
        	 tdCrNum=new HiAmt(1);
        	 tdCrAmt=new HiAmt(amt.toString());
         }
         
         // There are twenty-five columns and twenty-five placeholders. The bind array must follow
         // this column order, in which the TD amounts and counts come before the TD balances.
         String insGlbal="INSERT INTO ACMTGLBL("+
                                    "ITM_NO,"+ /** 科目 */
                                    "CCY,"+/** 币种 */
                                    "ITM_CNM,"+/** 科目名称 */
                                    "ITM_TYP,"+/** 科目类型 */ 
                                    "ITM_CLS,"+/** 科目层次 */                                    
                                    "ITM_ZBAL_FLG,"+              
                                    "LP_BF_FLG,"+
                                    "BAL_DRT,"+/** 余额方向 */
                                    "BAL_OD_FLG,"+/** 是否允许透支 */ 
                                    "UP_ITM_NO,"+/** 上级科目 */ 
                                    "UPD_DD,"+/** 更新日期 */
                                    
                                    "LAST_DR_BAL,"+/** 上期借方余额 */
                                    "LAST_CR_BAL,"+/** 上期贷方余额 */ 
                                    "LAST_DR_AMT,"+/** 上期借方金额 */
                                    "LAST_CR_AMT,"+/** 上期贷方金额 */
                                    "LAST_DR_NUM,"+/** 上期借方笔数 */
                                    "LAST_CR_NUM,"+/** 上期贷方笔数 */
                                    "TD_DR_AMT,"+/** 当期借方发生额 */
                                    "TD_CR_AMT,"+/** 当期贷方发生额 */
                                    "TD_DR_NUM,"+/** 当期借方笔数 */
                                    "TD_CR_NUM,"+/** 当期贷方笔数 */
                                    "TD_DR_BAL,"+/** 当期借方余额 */             
                                    "TD_CR_BAL,"+/** 当期贷方余额 */  
                                    "GL_STS,"+/** 状态(取自科目状态)  */
                                    "TM_SMP"+  /**  时间戳           **/
                                    ")"+
                                    " VALUES("+
                                    "?,?,?,?,?,?,?,?,?,?,"+
                                    "?,?,?,?,?,?,?,?,?,?,"+
                                    "?,?,?,?,?"+
                                    ")";
         
         // The logged time stamp comes from a separate call to getTimeStamp, so it can differ from
         // the stored one.
         if(log.isInfoEnabled())
			   log.info("Execute SQL:["+insGlbal+
                        "]["+  itmNo+"|"+/** 科目 */
                               ccy+ "|"+/** 币种 */
                               itmNm+"|"+/** 科目名称 */
                               itmTyp+"|"+/** 科目类型 */
                               itmCls+"|"+/** 科目层次 */
                               itmZbalFlg+"|"+
                               lpBfFlg+"|"+
                               balDrt+"|"+/**借贷标志*/
                               balOdFlg+"|"+/** 是否允许透支 */                    
                               upItmNo+"|"+/** 上级科目 */   
                               acDt+"|"+/** 更新日期 */
                               lastDrBal+"|"+/** 上期借方余额 */
                               lastCrBal+"|"+/** 上期贷方余额 */ 
                               lastDrAmt+"|"+/** 上期借方金额 */
                               lastCrAmt+"|"+/** 上期贷方金额 */
                               lastDrNum+"|"+/** 上期借方笔数 */
                               lastCrNum+"|"+/** 上期贷方笔数 */
                               tdDrAmt+"|"+/** 当期借方发生额 */
                               tdCrAmt+"|"+/** 当期贷方发生额 */
                               tdDrNum+"|"+/** 当期借方笔数 */
                               tdCrNum+"|"+/** 当期贷方笔数 */
                               tdDrBal+"|"+/** 当期借方余额 */             
                               tdCrBal+"|"+/** 当期贷方余额 */  
                               itmSts+"|"+/** 状态(取自科目状态)  */ 
                               GetDateTime.getTimeStamp() +"]");
                               
         /** 科目余额登记(插入新纪录) */                     
		int retCd=dbUtil.execUpdateBind(insGlbal,new String[] {  itmNo,/** 科目 */
							        																																ccy,/** 币种 */
							        																																itmNm,/** 科目名称 */
							        																																itmTyp,/** 科目类型 */
							        																																itmCls,/** 科目层次 */
							        																																itmZbalFlg,
							        																																lpBfFlg,
							        																																balDrt,/**借贷标志*/
							        																																balOdFlg,/** 是否允许透支 */                    
							        																																upItmNo,/** 上级科目 */   
							        																																acDt,/** 更新日期 */
							        																																lastDrBal.toString(),/** 上期借方余额 */
							        																																lastCrBal.toString(),/** 上期贷方余额 */ 
							        																																lastDrAmt.toString(),/** 上期借方金额 */
							        																																lastCrAmt.toString(),/** 上期贷方金额 */
							        																																lastDrNum.toString(),/** 上期借方笔数 */
							        																																lastCrNum.toString(),/** 上期贷方笔数 */
							        																																tdDrAmt.toString(),/** 当期借方发生额 */
							        																																tdCrAmt.toString(),/** 当期贷方发生额 */
							        																																tdDrNum.toString(),/** 当期借方笔数 */
							        																																tdCrNum.toString(),/** 当期贷方笔数 */
							        																																tdDrBal.toString(),/** 当期借方余额 */             
							        																																tdCrBal.toString(),/** 当期贷方余额 */  
							                                                                                                                                        itmSts,/** 状态(取自科目状态)  */ 
							                                                                                                                                        GetDateTime.getTimeStamp()} 
		);
                
		
		// An insert that adds no row is reported as ACM00009.
		if(retCd<1){
			HiATCUtils.addMsg(ctx, "ACM00009", new String[]{"INST GL BAL ERROR!"});
			return 1;
		}
		
		return 0;
	}
	
}
