/*
 * Runs the fixed-asset upgrade jobs that change platform data outside permissions against a fresh
 * H2 database: API service names, preset schemas and schedules, home page layouts, and bill
 * parameters. Each test seeds rows, calls one job's before- or after-SQL hook, and checks the
 * columns that job should have changed. Several tests then change the seed data and run the job
 * again, to show which condition decides the job's effect.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.column;
import static kd.fi.fa.upgradeservice.TestDb.exec;
import static kd.fi.fa.upgradeservice.TestDb.fresh;
import static kd.fi.fa.upgradeservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.util.FaMigrateConnectionParamUpgradeService;

class PermPlatformDataJobsTest {
    /**
     * Each of these queries reads one column ordered by fid, so a list position matches a seeded
     * id in sort order.
     */
    private static final String SCHEMAS = "select fenable from t_gl_intellaccountschema order by fid";
    private static final String SCHEDULES = "select fstatus from t_sch_schedule order by fid";
    private static final String LAYOUTS = "select fenable from t_bas_mainpagelayout order by fid";
    private static final String PARAM = "select fvalue from t_fa_billparam";

    @BeforeEach
    void setUp() {
        // A new in-memory database with the loaded schema for each test, so a row inserted by one
        // test is never seen by another.
        fresh();
    }

    @Test
    void apiNamesAddedForServicesWithoutRows() {
        // One service already has an en_US name row before the job runs.
        exec("insert into t_open_apiservice_l values ('p0', 1503511820290683904, 'en_US', 'Cancel')");
        UpgradeResult r = new FaApiMulLanguageUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The job fills zh_CN names for 18 distinct services, and this row carries the expected
        // Chinese name for one of them.
        assertEquals(18L, value("select count(distinct fpkid) from t_open_apiservice_l where flocaleid = 'zh_CN'"));
        assertEquals(Arrays.asList("资产变更单提交"), column("select fname from t_open_apiservice_l where fid = 1503512235073546240"));
        // The pre-seeded service still has its single row, so the job skipped it rather than
        // adding zh_CN next to en_US.
        assertEquals(1L, value("select count(*) from t_open_apiservice_l where fid = 1503511820290683904"));
    }

    @Test
    void presetsDisabledOnlyWhileNoBookExists() {
        // Two schemas and two schedules have ids the job targets, and each table also gets one row
        // it should never touch (fid 1 and 'A'). One asset book row is present for the first run.
        exec("insert into t_gl_intellaccountschema values (429544824249540608, '1'), (429552517970420736, '1'), (1, '1')",
                "insert into t_sch_schedule values ('/AQWMI5Z=VZW', '1'), ('/AQY15LV9I+H', '1'), ('A', '1')",
                "insert into t_fa_assetbook (fid) values (5)");
        UpgradeResult r = new FaIntellPresetUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // While a book exists, every schema and schedule stays enabled.
        assertEquals(Arrays.asList("1", "1", "1"), column(SCHEMAS));
        assertEquals(Arrays.asList("1", "1", "1"), column(SCHEDULES));

        // With the asset book table empty, the second run disables the presets.
        exec("delete from t_fa_assetbook");
        r = new FaIntellPresetUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Sorted numerically, fid 1 comes first and stays "1", and the two targeted schemas follow
        // as "0".
        assertEquals(Arrays.asList("1", "0", "0"), column(SCHEMAS));
        // Sorted as text, '/' comes before 'A', so the two targeted schedules come first as "0",
        // and 'A' stays "1" last.
        assertEquals(Arrays.asList("0", "0", "1"), column(SCHEDULES));
    }

    @Test
    void homeDisablesOldLayoutWithOneFormRowAndNewOnesWithTwo() {
        // Three layouts are all enabled, the bill parameter starts as 'true', and there is a
        // single form design row for /OSOW35D29M7.
        exec("insert into t_bas_mainpagelayout values (610769112838233088, '1'), (1799383800971855872, '1'), (1800081678069449728, '1')",
                "insert into t_fa_billparam (fid, fvalue) values (1799919830623862784, 'true')",
                "insert into t_meta_formdesign values ('/OSOW35D29M7', ' ')");
        UpgradeResult r = new FapHomeUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // With one form row, only the lowest-id layout is disabled, the other two stay enabled,
        // and the parameter is left at 'true'.
        assertEquals(Arrays.asList("0", "1", "1"), column(LAYOUTS));
        assertEquals("true", value(PARAM));

        // Every layout is re-enabled and a second form design row refers to /OSOW35D29M7, so the
        // job now sees two rows.
        exec("update t_bas_mainpagelayout set fenable = '1'", "insert into t_meta_formdesign values ('X1', '/OSOW35D29M7')");
        r = new FapHomeUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // With two rows the outcome flips: the two newer layouts are disabled, the old one stays
        // on, and the parameter becomes 'false'.
        assertEquals(Arrays.asList("1", "0", "0"), column(LAYOUTS));
        assertEquals("false", value(PARAM));
    }

    @Test
    void migrateParamInsertedOnceEnabledByFaMigration() {
        // A migration control row for 'fa' is the condition under which the job inserts its
        // parameter.
        exec("insert into t_dmw_migration_control values (1, 'fa')");
        FaMigrateConnectionParamUpgradeService job = new FaMigrateConnectionParamUpgradeService();
        UpgradeResult r = job.afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // A second run on the same database must also succeed.
        assertTrue(job.afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql").isSuccess());
        // One row only, with value true and enabled 1, so running the job again does not duplicate
        // the parameter.
        assertEquals(Arrays.asList("true 1"), column("select fvalue || ' ' || fenable from t_fa_billparam"
                + " where fparam = 'enableHeterogeneousSysDataMigrateConnectionImplServiceCloud' and fbizappid = '83bfebc800001aac'"));
    }
}
