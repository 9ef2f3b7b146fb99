-- Example reference rows for the README: two parent items (10, 20), a child of each (1001, 2001),
-- one merchant with its item mapping, and one constant.
RUNSCRIPT FROM 'src/main/resources/schema.sql';
MERGE INTO ACMTITEM (ITM_NO, ITM_CNM, ITM_TYP, ITM_CLS, ITM_ZBAL_FLG, LP_BF_FLG, BAL_DRT, BAL_OD_FLG, UP_ITM_NO, ITM_STS) VALUES
	('10', 'Assets', '1', '1', 'N', 'N', 'D', 'N', '', 'A'),
	('1001', 'Settlement funds', '1', '2', 'N', 'N', 'D', 'N', '10', 'A'),
	('20', 'Liabilities', '2', '1', 'N', 'N', 'C', 'N', '', 'A'),
	('2001', 'Merchant deposits', '2', '2', 'N', 'N', 'C', 'N', '20', 'A');
MERGE INTO URMTMINF (MERC_ID, AC_NO, AC_TYP, MERC_STS) VALUES ('M001', '6001', 'M1', '0');
MERGE INTO ACMTITMR (AC_TYP, CAP_TYP, ITM_NO) VALUES ('M1', '1', '2001');
MERGE INTO CMMTCONS (CST_NM, CST_VAL, EFF_DT, EXP_DT) VALUES ('MAX_TX_AMT', '50000.00', '20000101', '99991231');
