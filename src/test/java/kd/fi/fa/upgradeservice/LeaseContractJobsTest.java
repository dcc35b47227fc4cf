/*
 * Checks the lease-contract upgrade jobs, each through its after-SQL hook: liability balances,
 * transition plan, termination records, rent-settle status, lease init per org, change-bill push
 * status, pay-plan currency and pay-rule tax. Each test seeds contracts and their related rows,
 * runs one job, and reads the results back, often joined with concat_ws into one string per row.
 * One test drops a table to check that a failing job reports the table and leaves no half-written
 * lease init.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeaseContractJobsTest {

    /**
     * Contract 1 in org 100 has a switch date, and contract 2 in org 200 has none. Org 200 already
     * has a lease init. Org 100 has a main book on period type 7 and a non-main book on type 8.
     * Periods 301 and 303 are of type 7.
     */
    private static final String[] INIT_ROWS = {
            "insert into t_fa_lease_contract_new (fid, forgid, fsysswitchdate) values (1, 100, '2024-03-15'), (2, 200, null)",
            "insert into t_fa_lease_init (fid, forgid) values (1, 200)",
            "insert into t_org_org (fid, fnumber, fname) values (100, 'O1', 'Org1')",
            "insert into t_org_org_l values ('p1', 100, 'zh_CN', 'Org1')",
            "insert into t_fa_assetbook (forgid, fismainbook, facctperiodtypeid, fenableperiodid, fcurrentperiodid) values "
                    + "(100, '1', 7, 301, 301), (100, '0', 8, 401, 401), (200, '1', 7, 301, 301)",
            "insert into t_bd_period (fid, ftypeid, fbegindate, fenddate) values (301, 7, '2024-01-01', '2024-01-31'), "
                    + "(303, 7, '2024-03-01', '2024-03-31')"};

    @BeforeEach
    void setUp() {
        fresh();
    }

    @Test
    void terminatedContractsGetLiabilityBalancesFromTerminationDay() {
        // Contracts 1 and 2 are terminated (B) and contract 3 is not (A). Detail 10 has rows
        // before, on and after contract 1's termination day, including a row with source type 'B'.
        exec("insert into t_fa_lease_contract_new (fid, fbizstatus, fleaseenddate, fleaseterminationdate, fleaseliaboribalance, "
                        + "fleaseliabbalance) values (1, 'B', '2025-12-31', '2024-06-30', 0, 0), (2, 'B', '2025-12-31', '2024-03-31', 0, 0), "
                        + "(3, 'A', '2025-12-31', '2024-03-31', 7, 7)",
                "insert into t_fa_interest_detail (fid, fleasecontractid) values (10, 1), (20, 2), (30, 3)",
                "insert into t_fa_interest_detail_e (fid, fdate, fendbalance, fleaseliabint, fsourcetype) values "
                        + "(10, '2024-05-31', 1100, 30, ' '), (10, '2024-06-30', 1000, 0, ' '), (10, '2024-07-31', 980, 20, ' '), "
                        + "(10, '2024-07-31', 0, 999, 'B'), (10, '2024-08-31', 965, 15, ' '), (20, '2024-03-31', 500, 0, ' '), "
                        + "(20, '2024-04-30', 495, 5, ' '), (30, '2024-04-30', 1, 1, ' ')");
        UpgradeResult r = new FaFixLeaseLiabBalanceService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 1 gets balance 1000, its end balance on the termination day. Its original
        // balance adds the interest of later rows not of source 'B': 1000 + 20 + 15 = 1035.
        // Contract 2 gets 500 and 500 + 5 = 505. Contract 3 keeps 7/7.
        assertEquals(asList("1035/1000", "505/500", "7/7"), column("select cast(fleaseliaboribalance as int) || '/' || "
                + "cast(fleaseliabbalance as int) from t_fa_lease_contract_new order by fid"));
    }

    @Test
    void transitionPlanIsBOnlyForNonExemptContractsStartingBefore2021() {
        exec("insert into t_fa_lease_contract_new (fid, fleasestartdate, ffreeleasestartdate, fisexempt) values "
                + "(1, '2020-06-01', null, '0'), (2, '2020-12-20', '2021-01-01', '0'), (3, '2019-01-01', null, '1'), (4, null, '2019-01-01', '0')");
        UpgradeResult r = new FaLeaseTransitionPlanUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 1 is not exempt and starts before 2021, so it gets plan B and its lease start
        // as term start. Contract 2's term start is its free-lease start, with no plan. Exempt
        // contract 3 gets a term start but no plan. Contract 4 has no lease start and is left
        // untouched.
        assertEquals(asList("B/2020-06-01", "/2021-01-01", "/2019-01-01", " "), column("select concat_ws('/', ftransitionplan, "
                + "cast(fleasetermstartdate as date)) from t_fa_lease_contract_new order by fid"));
    }

    @Test
    void terminatedContractsGetRecordsFromClearBillOrTerminationDate() {
        // All contracts are in org 100. Contract 1 has clear bill 50 and renewal contract 3.
        // Contract 2 has no clear bill. Contract 3 is active. Contract 4 already has a record.
        exec("insert into t_fa_lease_contract_new (fid, forgid, fbizstatus, fleaseterminationdate, fleaseenddate, frenewalcontractid, "
                        + "fclearbillid, fmodifierid) values (1, 100, 'B', '2024-06-15', null, 3, 50, 77), "
                        + "(2, 100, 'B', '2024-05-20', null, 0, 0, 78), (3, 100, 'A', null, '2027-12-31', 0, 0, 0), (4, 100, 'B', '2024-01-10', null, 0, 0, 0)",
                "insert into t_fa_clrbill values (50, '2024-06-30', 306, 9)",
                "insert into t_fa_lease_init (forgid, fperiodtypeid) values (100, 7)",
                "insert into t_bd_period (fid, ftypeid, fbegindate, fenddate) values (305, 7, '2024-05-01', '2024-05-31'), "
                        + "(306, 7, '2024-06-01', '2024-06-30'), (405, 8, '2024-05-01', '2024-05-31')",
                "insert into t_fa_lease_term_records (fid, fleasecontractid) values (1, 4)");
        UpgradeResult r = new FaLeaseTermRecordsUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 1 takes its amortization date, period 306 and change mode 9 from the clear
        // bill, its renewal end from contract 3, and user 77. Contract 2 falls back to its
        // termination date, period 305 of the org's type 7 (not 405) and mode 0.
        assertEquals(asList("1/2024-06-15/2024-06-30/306/9/2027-12-31/77", "2/2024-05-20/2024-05-20/305/0/78"),
                column("select concat_ws('/', fleasecontractid, cast(fleaseterminationdate as date), cast(famortizationdate as date), "
                        + "famortizationperiodid, fchangemodeid, cast(frenewalenddate as date), ftermoperuserid) "
                        + "from t_fa_lease_term_records where fleasecontractid < 4 order by fleasecontractid"));
        // Three records in total: one each for contracts 1 and 2, and contract 4's existing row,
        // which is not duplicated.
        assertEquals(3L, value("select count(*) from t_fa_lease_term_records"));
    }

    @Test
    void contractsGetRentSettleStatusByMaster() {
        // Contracts 1 and 5 share master 1, and contract 1 has rent-settle row 10. Contract 2 has
        // a pay plan but no settle. Contract 3 is exempt, with source A and a confirm date.
        exec("insert into t_fa_lease_contract_new (fid, fmasterid, fisexempt, fleaseliab, fsourcetype, finitconfirmdate) values "
                        + "(1, 1, '0', 100, ' ', null), (5, 1, '0', 100, ' ', null), (2, 2, '0', 0, ' ', null), (3, 3, '1', 0, 'A', '2024-01-01')",
                "insert into t_fa_lease_pay_plan (fid, fpayitemid, fplanpaydate) values (1, 9, '2024-02-01'), (2, 9, '2024-02-01'), "
                        + "(3, 9, '2024-02-01')",
                "insert into t_fa_payment_item values (9, 'A')",
                "insert into t_fa_lease_rent_settle (fid, fleasecontractid) values (10, 1)");
        UpgradeResult r = new LeaseRentSettleStatusUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Ordered by fid (1, 2, 3, 5): contract 1 is C and contract 5 copies C through the shared
        // master. Contract 2 is B and contract 3 is A.
        assertEquals(asList("C", "B", "A", "C"), column("select frentsettlestatus from t_fa_lease_contract_new order by fid"));
    }

    @Test
    void orgsWithContractsGetLeaseInitInTheirSwitchPeriod() {
        exec(INIT_ROWS);
        UpgradeResult r = new FaLeaseInit4AssetBookUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Org 100's init takes its number and name from t_org_org, status C, enable 1, period type
        // 7 from the main book rather than 8, and period 303, which contains the switch date, as
        // both enable and current period.
        assertEquals(asList("O1/Org1/C/1/7/303/303/2024-03-15"), column("select concat_ws('/', fnumber, fname, fstatus, fenable, "
                + "fperiodtypeid, fenableperiodid, fcurrentperiodid, cast(fsystemswitchday as date)) from t_fa_lease_init where forgid = 100"));
        // Org 200 already had an init, so only org 100's is added, giving 2 rows.
        assertEquals(2L, value("select count(*) from t_fa_lease_init"));
        // The localized row is copied from t_org_org_l with the same pkid, locale and name.
        assertEquals(asList("p1/zh_CN/Org1"), column("select concat_ws('/', l.fpkid, l.flocaleid, l.fname) "
                + "from t_fa_lease_init_l l join t_fa_lease_init i on l.fid = i.fid and i.forgid = 100"));
    }

    @Test
    void failedJobReportsFailureAndKeepsNoPartialWrite() {
        exec(INIT_ROWS);
        // The missing localized table makes the job fail after the header insert has been
        // attempted.
        exec("drop table t_fa_lease_init_l");
        UpgradeResult r = new FaLeaseInit4AssetBookUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorInfo().contains("T_FA_LEASE_INIT_L"), r.getErrorInfo());
        // The error names the table, and no init remains for org 100, so the header insert does
        // not survive the failure.
        assertEquals(0L, value("select count(*) from t_fa_lease_init where forgid = 100"));
    }

    @Test
    void auditedChangeBillsGetPushStatus() {
        // Bills 1 to 3 are audited and bill 4 is not. Changebill 90 comes from bill 1. Bill 2's
        // only item, 501, is not in t_fa_change_mapping, while bill 3 also has mapped item 502.
        exec("insert into t_fa_lease_change_bill (fid, fbillstatus, fpushstatus) values (1, 'C', 'A'), (2, 'C', 'A'), (3, 'C', 'A'), (4, 'A', 'A')",
                "insert into t_fa_changebill (fid, fsourceid) values (90, 1), (91, 4)",
                "insert into t_fa_lease_chg_items values (2, 501), (3, 501), (3, 502), (4, 501)",
                "insert into t_fa_change_mapping values (502)");
        UpgradeResult r = new FaLeaseChangePushStatusUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Bill 1, which has a downstream changebill, becomes C. Bill 2 becomes B. Bill 3, with a
        // mapped item, stays A. Unaudited bill 4 stays A despite changebill 91.
        assertEquals(asList("C", "B", "A", "A"), column("select fpushstatus from t_fa_lease_change_bill order by fid"));
    }

    @Test
    void unsetPayPlansTakeContractCurrency() {
        exec("insert into t_fa_lease_contract_new (fid, fcurrencyid) values (1, 7), (2, 8)",
                "insert into t_fa_lease_pay_plan (fid, fcurrencyid) values (1, 0), (1, 0), (2, 5)");
        UpgradeResult r = new FaPayPlanCurrencyUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Both plan rows of contract 1 with currency 0 take 7. The row with 5 keeps it rather than
        // taking contract 2's 8.
        assertEquals(asList(7L, 7L, 5L), column("select fcurrencyid from t_fa_lease_pay_plan order by fid, fcurrencyid"));
    }

    @Test
    void payRulesWithoutTaxTakePlanTax() {
        exec("insert into t_fa_lease_pay_rule values (1, 11, 5, '2024-01-01', null), (1, 12, 5, '2024-02-01', 3), (1, 13, 5, '2024-03-01', 0)",
                "insert into t_fa_lease_pay_plan (fid, fpayitemid, fstartdate, ftax) values (1, 5, '2024-01-01', 60), (1, 5, '2024-02-01', 70)");
        UpgradeResult r = new FaLeasePayRuleTaxUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Entries are matched to plans by pay item and start date. Entry 11 has a null tax and
        // takes its plan's 60. Entry 12 keeps 3. Entry 13, with tax 0 and no plan on its start
        // date, stays 0.
        assertEquals(asList(60, 3, 0), column("select cast(ftax as int) from t_fa_lease_pay_rule order by fentryid"));
    }
}
