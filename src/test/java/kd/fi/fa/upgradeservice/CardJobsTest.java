/*
 * Seeds fixed-asset card, book and code-rule tables with TestDb.exec, runs one upgrade job's
 * before-SQL or after-SQL hook, then reads the rows back with TestDb.column and TestDb.value. Each
 * test checks both the rows the job changes and the rows it must leave alone. TestDb.fresh runs
 * before every test, and the empty-table counts in these tests rely on it. Most tests require a
 * successful UpgradeResult and show its error info when it fails. The asset-category test also
 * checks the failing run that comes before its deployment row exists.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.column;
import static kd.fi.fa.upgradeservice.TestDb.exec;
import static kd.fi.fa.upgradeservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.card.FinCardManageSplitUpgrade;

class CardJobsTest {

    /**
     * This end-period id marks a fin card's current row in these tests. A fin card whose end
     * period is 0 is expected to be given this value, and the fin-entry and currency tests seed
     * current rows with it.
     */
    private static final long LATEST = 99999999999L;

    /**
     * The zero-row count in the work-load test depends on this reset, so the seed data of one test
     * never reaches another.
     */
    @BeforeEach
    void setUp() {
        TestDb.fresh();
    }

    @Test
    void realCardNamesInBothChineseScripts() {
        // Card 1 has no localized rows, card 2's name is a single blank and card 3 already has a
        // zh_CN row. Only card 1 should gain rows, so the count of localized rows for the other
        // cards must stay at 1.
        exec("insert into t_fa_card_real (fid, fassetname) values (1, '电脑设备'), (2, ' '), (3, '旧卡')",
                "insert into t_fa_card_real_l (fpkid, fid, flocaleid, fassetname) values ('x', 3, 'zh_CN', '旧卡')");
        UpgradeResult r = new FaCardRealLangUpgradeServices().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Ordering by flocaleid puts the zh_CN row first, holding the stored name. The second row
        // holds the same name in traditional script.
        assertEquals(Arrays.asList("电脑设备", "電腦設備"), column("select fassetname from t_fa_card_real_l where fid = 1 order by flocaleid"));
        assertEquals(1L, value("select count(*) from t_fa_card_real_l where fid <> 1"));
    }

    @Test
    void cardsTakeVersion2Layout() {
        // Real card 1 has master 0 and so takes its own id, 1. Card 2 keeps its master, 5. Each
        // fin card then copies the master of its real card, giving 1 and 5. Fin card 10's end
        // period of 0 becomes LATEST, while card 20 keeps period 7.
        exec("insert into t_fa_card_real (fid, fmasterid) values (1, 0), (2, 5)",
                "insert into t_fa_card_fin (fid, frealcardid, frealcardmasterid, fendperiodid) values (10, 1, 0, 0), (20, 2, 0, 7)");
        UpgradeResult r = new FaCardVersion2UpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList(1L, 5L), column("select fmasterid from t_fa_card_real order by fid"));
        assertEquals(Arrays.asList(1L, 5L), column("select frealcardmasterid from t_fa_card_fin order by fid"));
        assertEquals(Arrays.asList(LATEST, 7L), column("select fendperiodid from t_fa_card_fin order by fid"));
    }

    @Test
    void codeRulesSwitchWhileNoCard() {
        // Sorted by fid, the rows are the two fixed rule ids (flags 0 and 0), then 'A' (flag 1),
        // then 'B' (flag 1). With no card present, the two fixed ids are switched on and 'A' is
        // switched off. 'B', which belongs to another object, stays on.
        exec("insert into t_cr_coderule (fid, fbizobjectid, fenable) values ('A', 'fa_card_real', '1'), ('3Q6TJHFKC6QM', 'fa_card_real', '0'),"
                + " ('3Q6SZ=ME63QO', 'x', '0'), ('B', 'x', '1')");
        UpgradeResult r = new FaRealCardCodeRuleUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("1", "1", "0", "1"), column("select fenable from t_cr_coderule order by fid"));
        // Every flag is flipped and one card is inserted. The second run must return the flipped
        // flags unchanged, which shows that the switch happens only while t_fa_card_real is empty.
        exec("update t_cr_coderule set fenable = case fenable when '1' then '0' else '1' end", "insert into t_fa_card_real (fid) values (1)");
        r = new FaRealCardCodeRuleUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("0", "0", "1", "0"), column("select fenable from t_cr_coderule order by fid"));
    }

    @Test
    void realCardsTakeOriginalCurrencyOfMainBook() {
        // Depreciation use 1 is the default. Real card 1 has currency 0 and amount 0. Real card 2
        // already has currency 3. Fin card 11 sits on the non-default use, and fin card 12 belongs
        // to card 2.
        exec("insert into t_fa_depreuse (fid, fdefault) values (1, '1'), (2, '0')",
                "insert into t_fa_card_real (fid, foricurrencyid, foriamount) values (1, 0, 0), (2, 3, 9)",
                "insert into t_fa_card_fin (fid, frealcardid, fdepreuseid, fendperiodid, fcurrencyid, foriginalval) values"
                        + " (10, 1, 1, 99999999999, 6, 100.5), (11, 1, 2, 99999999999, 8, 80), (12, 2, 1, 99999999999, 6, 70)");
        UpgradeResult r = new FaRealCardOriginalDataUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Card 1 takes currency 6 from fin card 10, its card on the default use, not 8 from card
        // 11. Card 2 keeps 3 even though its main-book fin card holds 6.
        assertEquals(Arrays.asList(6L, 3L), column("select foricurrencyid from t_fa_card_real order by fid"));
        // compareTo is used so that the check passes regardless of the scale the column returns
        // for 100.5.
        assertEquals(0, new BigDecimal("100.5").compareTo((BigDecimal) value("select foriamount from t_fa_card_real where fid = 1")));
    }

    @Test
    void splitFinCardsTakeRealMasterId() {
        // Fin card 10 points to real card 1, whose master is 5, so it becomes 5. Fin card 20
        // points to real card 2, which has no row, so it keeps 2.
        exec("insert into t_fa_card_real (fid, fmasterid) values (1, 5)",
                "insert into t_fa_card_fin (fid, frealcardid, frealcardmasterid) values (10, 1, 1), (20, 2, 2)");
        UpgradeResult r = new FaSplitRealMasterIDUpgrade().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList(5L, 2L), column("select frealcardmasterid from t_fa_card_fin order by fid"));
    }

    @Test
    void openSplitBillsLockTheirCards() {
        // Bills 11 and 12 have statuses A and B. Bill 13 has status C and no create time. Card 5
        // already has a lock row with a placeholder source of 0 and 'NOENTITYNAME'.
        exec("insert into t_fa_assetsplitbill (fid, frealcardid, fbillstatus, fcreatetime) values"
                        + " (11, 5, 'A', '2023-01-02 00:00:00'), (12, 6, 'B', '2023-01-03 00:00:00'), (13, 7, 'C', null)",
                "insert into t_fa_card_biz_ctr (fid, fsrcbillid, fsrcbillentityname) values (5, 0, 'NOENTITYNAME')");
        UpgradeResult r = new FaAssetSplitBizLockUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Only cards 5 and 6 end up locked, so the status-C bill is skipped. Card 5's existing row
        // is rewritten in place rather than duplicated.
        assertEquals(Arrays.asList(5L, 6L), column("select fid from t_fa_card_biz_ctr order by fid"));
        assertEquals(Arrays.asList(11L, 12L), column("select fsrcbillid from t_fa_card_biz_ctr where fsrcbillentityname = 'fa_assetsplitbill' order by fid"));
        // The modify time comes from bill 11's create time. The Timestamp string form adds the
        // ".0" fraction.
        assertEquals("2023-01-02 00:00:00.0", value("select fmodifytime from t_fa_card_biz_ctr where fid = 5").toString());
    }

    @Test
    void realCardFinEntriesFromLatestFinCards() {
        // Real card 1 has current fin cards 10 (use 1) and 12 (use 2). Fin card 11 ended at period
        // 7. Real card 2 already has an entry for fin card 20.
        exec("insert into t_fa_card_real (fid) values (1), (2)",
                "insert into t_fa_card_fin (fid, frealcardid, fdepreuseid, fendperiodid) values (10, 1, 1, 99999999999), (11, 1, 1, 7),"
                        + " (12, 1, 2, 99999999999), (20, 2, 1, 99999999999)",
                "insert into t_fa_card_real_finentry (fid, fentryid, fdepreuseid, ffincardid) values (2, 99, 1, 20)");
        UpgradeResult r = new FaAssetFinEntryDataUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The result is entries for cards 10, 12 and 20. Card 11 is left out because it is not
        // current, and card 20 is not inserted a second time.
        assertEquals(Arrays.asList(10L, 12L, 20L), column("select ffincardid from t_fa_card_real_finentry order by ffincardid"));
        assertEquals(Arrays.asList(1L, 1L, 2L), column("select fid from t_fa_card_real_finentry order by ffincardid"));
    }

    @Test
    void finCardsTakeIsneeddepreOfUseStatus() {
        // Use status 1 depreciates. Fin card 10 has a null flag and takes '1' through its real
        // card's use status. Fin card 11 already holds '0' and keeps it.
        exec("insert into t_fa_usestatus (fid, fisdepre) values (1, '1')",
                "insert into t_fa_card_real (fid, fusestatusid) values (1, 1)",
                "insert into t_fa_card_fin (fid, frealcardid, fisneeddepre) values (10, 1, null), (11, 1, '0')");
        UpgradeResult r = new FaHisFinIsneeddepreUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("1", "0"), column("select fisneeddepre from t_fa_card_fin order by fid"));
    }

    @Test
    void isneeddepreSkipsEmptyFinCards() {
        // With t_fa_usestatus dropped and no fin cards, the job still succeeds. So with an empty
        // t_fa_card_fin it returns before it queries the use-status table.
        exec("drop table t_fa_usestatus");
        UpgradeResult r = new FaHisFinIsneeddepreUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
    }

    @Test
    void finCardsTakeAssetCategoryAfterPolicyScript() {
        // The first run fails and changes nothing, because t_bas_deployinfodetail has no row for
        // the policy script. Once that file name is recorded, fin card 10's category of 0 takes
        // real card 1's category, 7, and fin card 11 keeps 8.
        exec("insert into t_fa_card_real (fid, fassetcatid) values (1, 7)",
                "insert into t_fa_card_fin (fid, frealcardid, fassetcatid) values (10, 1, 0), (11, 1, 8)");
        UpgradeResult r = new FinCardManageSplitUpgrade().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertFalse(r.isSuccess());
        assertEquals(Arrays.asList(0L, 8L), column("select fassetcatid from t_fa_card_fin order by fid"));
        exec("insert into t_bas_deployinfodetail (ffilename) values ('1.5.340_fa_up_policy.sql')");
        r = new FinCardManageSplitUpgrade().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList(7L, 8L), column("select fassetcatid from t_fa_card_fin order by fid"));
    }

    @Test
    void workLoadParamOnlyWithFinCards() {
        // The same instance runs twice. With no fin cards it writes no parameter. After one fin
        // card exists, it adds one parameter type and one parameter.
        FaWorkLoadBillParamUpgradeService job = new FaWorkLoadBillParamUpgradeService();
        assertTrue(job.afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql").isSuccess());
        assertEquals(0L, value("select count(*) from t_fa_billparam"));
        exec("insert into t_fa_card_fin (fid) values (10)");
        UpgradeResult r = job.afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Collections.singletonList("workLoadUnitNotMustInput"), column("select fnumber from t_fa_billparam_type"));
        // Concatenating the two columns checks both in a single query: the value "true" followed
        // by the parameter type id.
        assertEquals("true1751596284256782336", value("select fvalue || fparamtypeid from t_fa_billparam where fparam = 'workLoadUnitNotMustInput'"));
    }

    @Test
    void assetBooksStartBusyRecordsAtCurrentPeriod() {
        // Book 1 has a start period of 0 and takes its current period, 7. Book 2 keeps its
        // existing start period, 3.
        exec("insert into t_fa_assetbook (fid, fcurrentperiodid, fstartbusyrecordperiodid) values (1, 7, 0), (2, 8, 3)");
        UpgradeResult r = new FaStartBusyRecordPeriodUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList(7L, 3L), column("select fstartbusyrecordperiodid from t_fa_assetbook order by fid"));
    }
}
