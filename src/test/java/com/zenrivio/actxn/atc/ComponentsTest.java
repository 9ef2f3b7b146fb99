/*
 * Runs each component's execute, or one of its static helpers, against a fresh H2 in-memory
 * database that Runner.open fills from schema.sql and example.sql loads with rows. Every call
 * builds its own context through ctx(), which also keeps it in the ctx field, so lastCode() and
 * out() always read the latest call. Each test then checks the last message code, the values under
 * OUT_DAT, and the table rows that value() reads back on the same uncommitted connection.
 */
package com.zenrivio.actxn.atc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import runner.Runner;

/** Each job through its execute, on an in-memory database holding the README's example rows. */
class ComponentsTest {
	/**
	 * Opened anew for each test. Auto-commit is off, so changes stay visible to value() without a
	 * commit.
	 */
	private Connection con;
	/**
	 * The context of the latest ctx(...) call, read by the lastCode() checks and by out().
	 */
	private HiMessageContext ctx;

	@BeforeEach
	void open() throws Exception {
		// An unnamed H2 memory database is private to this connection, so no test sees rows left
		// by another.
		con = Runner.open("jdbc:h2:mem:");
		// H2's RUNSCRIPT runs example.sql on top of the tables that open created.
		sql("RUNSCRIPT FROM 'example.sql'");
	}

	@AfterEach
	void close() throws Exception {
		// Closing the only connection drops the memory database, so the rows are gone.
		con.close();
	}

	// J1 constant lookup

	@Test
	void constantInEffectOnTheAccountingDate() throws Exception {
		// AC_DT defaults to today, so the constant must be in effect on the current date.
		GetConstParm.execute(new HiATLParam(), ctx("CNS_NM=MAX_TX_AMT"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("50000.00", out().getChildValue("CNS_VAL"));
		// getValue takes the date from the context's GWA, and 20000101 still falls in effect.
		assertEquals("50000.00", GetConstParm.getValue("MAX_TX_AMT", ctx("GWA.AC_DT=20000101")));
	}

	@Test
	void constantMissingOrOutOfEffectOrBlank() throws Exception {
		// A date past the effect range gives null, and getValue records ACM00015 on that context.
		assertNull(GetConstParm.getValue("MAX_TX_AMT", ctx("GWA.AC_DT=99991231")));
		assertEquals("ACM00015", ctx.lastCode());
		GetConstParm.execute(new HiATLParam(), ctx("CNS_NM=NONE"));
		assertEquals("ACM00015", ctx.lastCode());
		// On failure no OUT_DAT node is added at all.
		assertNull(out());
		GetConstParm.execute(new HiATLParam(), ctx("CNS_NM= "));
		assertEquals("ACM00001", ctx.lastCode());
	}

	// J2 item balance

	@Test
	void itemBalanceFromLedgerByBalanceSide() throws Exception {
		// Item 1001 has a debit balance side with TD_DR_BAL 500 and TD_CR_BAL 200. The expected
		// 500.00 is the debit figure, not the net 300.
		sql("INSERT INTO ACMTGLBL (ITM_NO, BAL_DRT, BAL_OD_FLG, TD_DR_BAL, TD_CR_BAL) VALUES ('1001', 'D', 'N', 500, 200)");
		QueryItemBal.execute(new HiATLParam(), ctx("ITM_NO=1001"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("500.00", out().getChildValue("BAL"));
		assertEquals("N", out().getChildValue("BAL_OD_FLG"));
	}

	@Test
	void itemBalanceFallsBackToItemThenUnknown() throws Exception {
		// 2001 has no ledger row, yet the item is known, so the balance comes back as "0". 9999 is
		// unknown, so execute returns 1 with ACM00005.
		QueryItemBal.execute(new HiATLParam(), ctx("ITM_NO=2001"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("0", out().getChildValue("BAL"));
		assertEquals(1, QueryItemBal.execute(new HiATLParam(), ctx("ITM_NO=9999")));
		assertEquals("ACM00005", ctx.lastCode());
		QueryItemBal.execute(new HiATLParam(), ctx("ITM_NO="));
		assertEquals("ACM00001", ctx.lastCode());
	}

	// J3 merchant usable balance

	private void account(String bal, String odLmt, String stlAmt) throws Exception {
		// Opens account 6001 for merchant M001 with capital type 1, joining the given literals
		// into the SQL.
		sql("INSERT INTO ACMTACBL (AC_NO, AC_TYP, CAP_TYP, MERC_ID, LAST_AC_BAL, CUR_AC_BAL, OD_LMT, WAIT_STL_AMT, TOT_OD_AMT, UPD_DT)"
				+ " VALUES ('6001', 'M1', '1', 'M001', 0, " + bal + ", " + odLmt + ", " + stlAmt + ", 0, '20261201')");
	}

	@Test
	void usableBalanceIsBalanceLessSettlementPlusOverdraftLimit() throws Exception {
		account("100.00", "50.00", "30.00");
		QueryMercValidBal.execute(new HiATLParam(), ctx("MERC_ID=M001"));
		assertEquals("ACM00000", ctx.lastCode());
		// 100.00 balance less 30.00 waiting settlement plus 50.00 overdraft limit gives 120.00.
		assertEquals("120.00", out().getChildValue("VAL_BAL"));
		assertEquals("2001", out().getChildValue("ITM_NO"));
		assertEquals("6001", out().getChildValue("AC_NO"));
	}

	@Test
	void usableBalanceRefusals() throws Exception {
		// M999 has no account, and M001 has none until account() runs, so both give ACM00002.
		QueryMercValidBal.execute(new HiATLParam(), ctx("MERC_ID=M999"));
		assertEquals("ACM00002", ctx.lastCode());
		QueryMercValidBal.execute(new HiATLParam(), ctx("MERC_ID=M001"));
		assertEquals("ACM00002", ctx.lastCode());
		// 30.00 − 30.00 + 0 leaves nothing usable, which gives ACM00004.
		account("30.00", "0", "30.00");
		QueryMercValidBal.execute(new HiATLParam(), ctx("MERC_ID=M001"));
		assertEquals("ACM00004", ctx.lastCode());
		// Moves every row to capital type 2. The call then gives ACM00005, and OUT_DAT carries no
		// ITM_NO.
		sql("UPDATE ACMTACBL SET CUR_AC_BAL = 100, CAP_TYP = '2'");
		QueryMercValidBal.execute(new HiATLParam(), ctx("MERC_ID=M001", "CAP_TYP=2"));
		assertEquals("ACM00005", ctx.lastCode());
		assertNull(out().getChildValue("ITM_NO"));
	}

	// J4 merchant balance posting

	@Test
	void firstCreditOpensTheAccountAndDebitsPostToIt() throws Exception {
		// M001 has no account yet, so this credit opens 6001 with 100.00. The later debit of 40
		// leaves 60.00, keeps 100.00 as LAST_AC_BAL and stamps UPD_DT with the new accounting
		// date.
		UpdateMerchBalance.execute(new HiATLParam(), ctx("GWA.AC_DT=20261201", "MERC_ID=M001", "DC_FLG=C", "AMT=100.00"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("100.00", out().getChildValue("BAL"));
		assertEquals("6001", out().getChildValue("AC_NO"));
		UpdateMerchBalance.execute(new HiATLParam(), ctx("GWA.AC_DT=20261202", "MERC_ID=M001", "DC_FLG=D", "AMT=40"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("60.00", value("SELECT CUR_AC_BAL FROM ACMTACBL WHERE AC_NO = '6001' AND CAP_TYP = '1'"));
		assertEquals("100.00", value("SELECT LAST_AC_BAL FROM ACMTACBL"));
		assertEquals("20261202", value("SELECT UPD_DT FROM ACMTACBL"));
	}

	@Test
	void postingRefusals() throws Exception {
		// A debit with no account gives ACM00003, and an empty DC_FLG gives ACM00001.
		UpdateMerchBalance.execute(new HiATLParam(), ctx("MERC_ID=M001", "DC_FLG=D", "AMT=10"));
		assertEquals("ACM00003", ctx.lastCode());
		UpdateMerchBalance.execute(new HiATLParam(), ctx("MERC_ID=M001", "DC_FLG=", "AMT=10"));
		assertEquals("ACM00001", ctx.lastCode());
		account("100.00", "0", "0");
		// 150 exceeds the 100.00 balance plus a zero limit, so it is refused and the balance stays
		// 100.00.
		UpdateMerchBalance.execute(new HiATLParam(), ctx("MERC_ID=M001", "DC_FLG=D", "AMT=150"));
		assertEquals("ACM00004", ctx.lastCode());
		assertEquals("100.00", value("SELECT CUR_AC_BAL FROM ACMTACBL"));
	}

	@Test
	void overdraftTotalIsTheOverdraftAfterTheDebit() throws Exception {
		// With a 100.00 limit, debiting 150 leaves −50.00 and an overdraft total of 50.00. Another
		// 30 leaves −80.00 and 80.00.
		account("100.00", "100.00", "0");
		UpdateMerchBalance.execute(new HiATLParam(), ctx("MERC_ID=M001", "DC_FLG=D", "AMT=150.00"));
		assertEquals("-50.00 50.00", out().getChildValue("BAL") + " " + out().getChildValue("TOT_OD_AMT"));
		UpdateMerchBalance.execute(new HiATLParam(), ctx("MERC_ID=M001", "DC_FLG=D", "AMT=30.00"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("-80.00 80.00", out().getChildValue("BAL") + " " + out().getChildValue("TOT_OD_AMT"));
		assertEquals("80.00", value("SELECT TOT_OD_AMT FROM ACMTACBL"));
	}

	@Test
	void openingCreditKeepsTheSettlementAmount() throws Exception {
		// Called directly with a 20.00 settlement amount and an empty context. It returns 0 and
		// stores 20.00 as WAIT_STL_AMT on the new account.
		assertEquals(0, UpdateMerchBalance.updMercBal("M001", "C", new HiAmt("100.00"), new HiAmt("20.00"), "1", ctx()));
		assertEquals("20.00", out().getChildValue("STL_AMT"));
		assertEquals("20.00", value("SELECT WAIT_STL_AMT FROM ACMTACBL WHERE AC_NO = '6001'"));
	}

	// J5 accounting entry detail

	@Test
	void entryLinesAreWrittenNumberedAndPosted() throws Exception {
		// Lines are numbered from JRN_SEQ 5, so they take 5 and 6 and GWA's JRN_SEQ moves on to 7.
		// Each line's amount also reaches the ledger.
		CreateTxnDetail.execute(new HiATLParam(), ctx("GWA.JRN_NO=J1", "GWA.JRN_SEQ=5", "TX_CD=T001", "UPD_BAL_FLG=0",
				"ITM_NO_1=1001", "DC_FLG_1=D", "AMT_1=100", "ITM_NO_2=2001", "DC_FLG_2=C", "AMT_2=100"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("7", HiATCUtils.getGWA(ctx).getChildValue("JRN_SEQ"));
		assertEquals("2", value("SELECT COUNT(*) FROM ACMTCDDT WHERE JRN_NO = 'J1'"));
		assertEquals("100.00", value("SELECT DR_AMT FROM ACMTCDDT WHERE JRN_SEQ = 5 AND ITM_NO = '1001'"));
		assertEquals("100.00", value("SELECT CR_AMT FROM ACMTCDDT WHERE JRN_SEQ = 6 AND ITM_NO = '2001'"));
		assertEquals("100.00", value("SELECT TD_DR_BAL FROM ACMTGLBL WHERE ITM_NO = '1001'"));
		assertEquals("100.00", value("SELECT TD_CR_BAL FROM ACMTGLBL WHERE ITM_NO = '2001'"));
	}

	@Test
	void entryRefusedWhenUnbalancedOrIncomplete() throws Exception {
		// A 100 debit against a 90 credit gives ACM00011. The second call lacks TX_CD and gives
		// ACM00001, and neither call writes a detail row.
		CreateTxnDetail.execute(new HiATLParam(), ctx("TX_CD=T001",
				"ITM_NO_1=1001", "DC_FLG_1=D", "AMT_1=100", "ITM_NO_2=2001", "DC_FLG_2=C", "AMT_2=90"));
		assertEquals("ACM00011", ctx.lastCode());
		CreateTxnDetail.execute(new HiATLParam(), ctx(
				"ITM_NO_1=1001", "DC_FLG_1=D", "AMT_1=100", "ITM_NO_2=2001", "DC_FLG_2=C", "AMT_2=100"));
		assertEquals("ACM00001", ctx.lastCode());
		assertEquals("0", value("SELECT COUNT(*) FROM ACMTCDDT"));
	}

	// J6 general-ledger voucher

	private void voucher(String acDt, String dcFlg1, String amt) throws Exception {
		DrCrItem.execute(new HiATLParam(), ctx("GWA.AC_DT=" + acDt, "ITM_NO_1=1001", "DC_FLG_1=" + dcFlg1, "AMT_1=" + amt,
				"ITM_NO_2=2001", "DC_FLG_2=" + (dcFlg1.equals("D") ? "C" : "D"), "AMT_2=" + amt));
	}

	@Test
	void voucherPostsEachLine() throws Exception {
		voucher("20261201", "D", "100");
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("100.00", value("SELECT TD_DR_BAL FROM ACMTGLBL WHERE ITM_NO = '1001'"));
		assertEquals("100.00", value("SELECT TD_CR_BAL FROM ACMTGLBL WHERE ITM_NO = '2001'"));
		// TD_CR_NUM counts postings, so one voucher gives 1.
		assertEquals("1", value("SELECT TD_CR_NUM FROM ACMTGLBL WHERE ITM_NO = '2001'"));
	}

	@Test
	void voucherPostsEntriesAfterAZeroEntry() throws Exception {
		DrCrItem.execute(new HiATLParam(), ctx("ITM_NO_1=1001", "DC_FLG_1=D", "AMT_1=30", "ITM_NO_2=2001", "DC_FLG_2=C", "AMT_2=0",
				"ITM_NO_3=2001", "DC_FLG_3=C", "AMT_3=30"));
		assertEquals("ACM00000", ctx.lastCode());
		assertEquals("30.00", value("SELECT TD_CR_BAL FROM ACMTGLBL WHERE ITM_NO = '2001'"));
	}

	@Test
	void voucherRollsFiguresForwardOnALaterDate() throws Exception {
		voucher("20261201", "D", "100");
		voucher("20261201", "D", "20");
		voucher("20261202", "D", "50");
		assertEquals("ACM00000", ctx.lastCode());
		// On 20261201, 100 + 20 make 120.00 over 2 postings. On 20261202 these roll into LAST_*,
		// and today's figures restart at 50.00 over 1 posting, for a balance of 120 + 50 = 170.00.
		assertEquals("120.00 2 120.00 50.00 1 170.00 20261202", value("SELECT LAST_DR_AMT || ' ' || LAST_DR_NUM || ' ' || LAST_DR_BAL"
				+ " || ' ' || TD_DR_AMT || ' ' || TD_DR_NUM || ' ' || TD_DR_BAL || ' ' || UPD_DD FROM ACMTGLBL WHERE ITM_NO = '1001'"));
	}

	@Test
	void voucherPostsParentsFromTheFirstPosting() throws Exception {
		// Parents 10 and 20 reach 150.00, the same as the items, so the first posting already
		// reached them.
		voucher("20261201", "D", "100");
		voucher("20261201", "D", "50");
		assertEquals("150.00", value("SELECT TD_DR_BAL FROM ACMTGLBL WHERE ITM_NO = '1001'"));
		assertEquals("150.00", value("SELECT TD_DR_BAL FROM ACMTGLBL WHERE ITM_NO = '10'"));
		assertEquals("150.00", value("SELECT TD_CR_BAL FROM ACMTGLBL WHERE ITM_NO = '20'"));
	}

	@Test
	void voucherOverdraftRefusedWithACM00008() throws Exception {
		voucher("20261201", "D", "100");
		// A 150 credit against item 1001's 100.00 debit balance gives ACM00008, and 1001 stays at
		// 100.00.
		voucher("20261202", "C", "150");
		assertEquals("ACM00008", ctx.lastCode());
		assertEquals("100.00", value("SELECT TD_DR_BAL FROM ACMTGLBL WHERE ITM_NO = '1001'"));
	}

	@Test
	void voucherRefusedWhenUnbalanced() throws Exception {
		DrCrItem.execute(new HiATLParam(), ctx("ITM_NO_1=1001", "DC_FLG_1=D", "AMT_1=100", "ITM_NO_2=2001", "DC_FLG_2=C", "AMT_2=60"));
		assertEquals("ACM00011", ctx.lastCode());
		// A count of 0 shows that the example rows hold no ledger rows and that nothing was
		// posted.
		assertEquals("0", value("SELECT COUNT(*) FROM ACMTGLBL"));
	}

	/** The context as the runner builds it from these arguments. */
	private HiMessageContext ctx(String... args) throws Exception {
		// Assigning the field makes this the context that later checks read.
		return ctx = Runner.context(con, args);
	}

	private HiETF out() {
		// Null when the component added no OUT_DAT under the body root.
		return ctx.getCurrentMsg().getETFBody().getChildNode("OUT_DAT");
	}

	private void sql(String sql) throws Exception {
		try (Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	private String value(String sql) throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// The first column of the first row as a String, or null when there are no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
