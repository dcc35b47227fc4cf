/*
 * Checks the lease rent-settle and interest-detail upgrade jobs: bill numbers, periods found from
 * dates, voucher tasks, the DAP blacklist row, daily rates and contract versions. Each test seeds
 * rows, runs one job's after-SQL hook and reads the results back. The period tests share one
 * contract whose lease init sets period type 7, and the blacklist test runs its job twice to check
 * that the insert happens once.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeaseSettleJobsTest {

    /**
     * Periods 305 and 405 cover the same month under types 7 and 8. Lookups must take 305 through
     * the org's lease-init period type.
     */
    private static final String[] PERIOD_ROWS = {
            "insert into t_fa_lease_contract_new (fid, forgid) values (1, 100)",
            "insert into t_fa_lease_init (forgid, fperiodtypeid) values (100, 7)",
            "insert into t_bd_period (fid, ftypeid, fbegindate, fenddate) values (304, 7, '2024-04-01', '2024-04-30'), "
                    + "(305, 7, '2024-05-01', '2024-05-31'), (405, 8, '2024-05-01', '2024-05-31')"};

    @BeforeEach
    void setUp() {
        fresh();
    }

    @Test
    void rentSettleBillNumbersGetThreeDigitSequence() {
        exec("insert into t_fa_lease_contract_new (fid, fnumber) values (1, 'HT-01')",
                "insert into t_fa_lease_rent_settle (fid, fleasecontractid, fbillno) values (10, 1, 'HT-01-1'), (11, 1, 'HT-01_12'), (12, 2, 'X-1')");
        UpgradeResult r = new FaRentSettleBillNoUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // 'HT-01-1' is padded to three digits. 'HT-01_12' also gets the '-' separator. 'X-1'
        // belongs to contract 2, which has no row, and stays as it is.
        assertEquals(asList("HT-01-001", "HT-01-012", "X-1"), column("select fbillno from t_fa_lease_rent_settle order by fid"));
    }

    @Test
    void rentSettlesWithoutPeriodGetTheirBizDatePeriod() {
        exec(PERIOD_ROWS);
        exec("insert into t_fa_lease_rent_settle (fid, fleasecontractid, fbizdate, fperiodid) values (10, 1, '2024-05-31 18:00:00', 0), "
                + "(11, 1, '2024-05-10', 999)");
        UpgradeResult r = new FaUpdateLeaseRentSettlePeriodServiceImpl().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Settle 10 has period 0 and a biz date late on the month's last day, and it still lands
        // in 305. Settle 11 keeps its set period, 999.
        assertEquals(asList(305L, 999L), column("select fperiodid from t_fa_lease_rent_settle order by fid"));
    }

    @Test
    void interestEntriesWithoutPeriodGetTheirDatePeriod() {
        exec(PERIOD_ROWS);
        exec("insert into t_fa_interest_detail (fid, fleasecontractid) values (1, 1)",
                "insert into t_fa_interest_detail_e (fid, fentryid, fdate, fperiodid) values (1, 11, '2024-04-01', 0), (1, 12, '2024-05-10', 999)");
        UpgradeResult r = new FaUpdateLeaseInterestDetailServiceImpl().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Entry 11, dated the first day of April, gets 304. Entry 12 keeps 999.
        assertEquals(asList(304L, 999L), column("select fperiodid from t_fa_interest_detail_e order by fentryid"));
    }

    @Test
    void rentSettlesOfCurrentContractsGetOneVoucherTask() {
        exec("insert into t_fa_lease_contract_new (fid, fisbak) values (1, '0'), (2, '1')",
                "insert into t_fa_lease_rent_settle (fid, fleasecontractid) values (10, 1), (11, 1), (12, 2)",
                "insert into t_gl_businesstask (fid, fbusiness, foper, fentityid) values (1, 'fa_lease_rent_settle', 'buildvoucher', 11)");
        UpgradeResult r = new FaUpgradeRentSettleToIepService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Only settles of current contract 1 (fisbak '0') get a task. Settle 10 gains one, settle
        // 11 keeps its single existing task, and settle 12, which belongs to backup contract 2,
        // gets none.
        assertEquals(asList("10/fa_lease_rent_settle/buildvoucher", "11/fa_lease_rent_settle/buildvoucher"),
                column("select concat_ws('/', fentityid, fbusiness, foper) from t_gl_businesstask order by fentityid"));
    }

    @Test
    void rentSettleGoesOnDapBlacklistOnce() {
        // Each pass uses a new instance. Both passes must succeed with null error info, and the
        // single row checked afterwards shows that the second pass adds nothing.
        for (int i = 0; i < 2; i++) {
            UpgradeResult r = new FaLeaseRentSettleDapBlacklistUpgSvc().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
            assertTrue(r.isSuccess(), r.getErrorInfo());
            assertNull(r.getErrorInfo());
        }
        assertEquals(asList("fa_lease_rent_settle"), column("select fentitynumber from t_dap_blacklist"));
    }

    @Test
    void interestEntriesWithoutRealRateTakeHeaderDailyRate() {
        exec("insert into t_fa_interest_detail values (1, 1, 0.0003)",
                "insert into t_fa_interest_detail_e (fid, fentryid, frealdailyrate) values (1, 11, 0), (1, 12, 0.0005), (1, 13, -0.0001)");
        UpgradeResult r = new FaInterestDetailEntryDailyRateUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Entries with a rate of 0 or a negative rate take the header's 0.0003. Entry 12 keeps
        // 0.0005. Values read back at scale 10.
        assertEquals(asList(new BigDecimal("0.0003000000"), new BigDecimal("0.0005000000"), new BigDecimal("0.0003000000")),
                column("select frealdailyrate from t_fa_interest_detail_e order by fentryid"));
    }

    @Test
    void interestEntriesGetVersionOfLatestEffectiveChange() {
        // Item 61 is payruleentryentity on fa_lease_contract. Bill 1 changes contract 1 into
        // contract 2 with item 61. Bill 2 changes contract 3 into contract 2 with item 62 only.
        exec("insert into t_fa_change_item values (61, 'payruleentryentity', 'fa_lease_contract'), (62, 'other', 'fa_lease_contract')",
                "insert into t_fa_lease_change_bill (fid, fbillstatus, fleasecontractid, faftcontractid, feffectivedate, fcreatetime) values "
                        + "(1, 'C', 1, 2, '2024-03-01', '2024-03-01'), (2, 'C', 3, 2, '2024-03-01', '2024-03-01')",
                "insert into t_fa_lease_chg_items values (1, 61), (2, 62)",
                "insert into t_fa_lease_contract_new (fid, fversion) values (1, '20240301'), (2, '20240301'), (3, '20240301')",
                "insert into t_fa_interest_detail (fid, fleasecontractid) values (10, 1), (20, 2), (30, 3)",
                "insert into t_fa_interest_detail_e (fid, fentryid, fdate) values (10, 11, '2024-02-15'), (10, 12, '2024-03-01'), "
                        + "(10, 13, '2024-04-01'), (20, 21, '2024-04-01'), (30, 31, '2024-04-01')");
        UpgradeResult r = new FaUpdateLeaseInterestVersionServiceImpl().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Contract 1's entry dated before the effective date gets "0", and its entries on or after
        // it get the version. Contract 2's entry gets the version. Contract 3, whose bill lacks
        // item 61, stays blank.
        assertEquals(asList("0", "20240301", "20240301", "20240301", " "),
                column("select fcontractversion from t_fa_interest_detail_e order by fentryid"));
    }
}
