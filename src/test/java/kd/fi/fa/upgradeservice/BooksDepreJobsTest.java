/*
 * Tests of the depreciation upgrade services: each test seeds rows after fresh(), runs one
 * service, checks that its UpgradeResult succeeded (with the error info as the failure message)
 * and compares the rows it left.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BooksDepreJobsTest {

    @BeforeEach
    void setUp() {
        fresh();
    }

    @Test
    void depreDatesAreClampedIntoTheirPeriod() {
        exec("insert into t_bd_period (fid, fbegindate, fenddate) values (30, '2023-01-01', '2023-01-31')",
                "insert into t_fa_depre (fid, fperiodid, fbizdate) values (1, 30, '2022-12-15'), (2, 30, '2023-01-15'), (3, 30, '2023-02-10')");
        UpgradeResult r = new FaDepreUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Period 30 covers January 2023, so 2022-12-15 moves up to the begin day, 2023-01-15
        // stays, and 2023-02-10 moves back to the end day.
        assertEquals(asList(Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-15 00:00:00"),
                Timestamp.valueOf("2023-01-31 00:00:00")), column("select fbizdate from t_fa_depre order by fid"));
    }

    @Test
    void sumAssTypeEntriesReplaceOldOnes() {
        // Detail 5 shares org, use and period with depreciation row 1, and its entry 7 has
        // sub-entries A, B and A; Z hangs on entry 8, which no detail holds.
        exec("insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (1, 10, 20, 30)",
                "insert into t_fa_depresplitdetail (fdetailsid, forgid, fdepreuseid, fperiodid) values (5, 10, 20, 30)",
                "insert into t_fa_depredetailentry (fentryid, fdetailsid) values (7, 5)",
                "insert into t_fa_depredetailsubentry (fentryid, fasstype) values (7, 'A'), (7, 'B'), (7, 'A'), (8, 'Z')",
                "insert into t_fa_depresum_assentry (fid, fasstype) values (1, 'OLD')");
        UpgradeResult r = new FaDepreSumAssTypeEntryUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The repeated type is written once, Z is left out, the OLD row is gone, and sequence
        // numbers restart at 1.
        assertEquals(asList("A", "B"), column("select fasstype from t_fa_depresum_assentry where fid = 1 order by fasstype"));
        assertEquals(asList(1, 2), column("select fseq from t_fa_depresum_assentry order by fseq"));
    }

    @Test
    void splitDetailFieldsAreCopiedOntoEntries() {
        // Detail 5 matches the depreciation row on org, use and period; detail 6 differs from it
        // only in org 11.
        exec("insert into t_fa_depre (forgid, fdepreuseid, fperiodid) values (10, 20, 30)",
                "insert into t_fa_depresplitdetail values (5, 10, 20, 30, 40), (6, 11, 20, 30, 41)",
                "insert into t_fa_depredetailentry (fentryid, fdetailsid) values (1, 5), (2, 5), (3, 6)");
        UpgradeResult r = new FaDepreSplitDetailEntryCopyFieldsUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Entries 1 and 2 take detail 5's org, use, period and asset category; entry 3, which is
        // under detail 6, keeps zeros.
        assertEquals(asList("10-20-30-40", "10-20-30-40", "0-0-0-0"), column(
                "select concat_ws('-', forgid, fdepreuseid, fperiodid, fassetcatid) from t_fa_depredetailentry order by fentryid"));
    }

    @Test
    void splitSchemaTextBecomesAssetRows() {
        // Schema 1 holds only text: pairs split by semicolons, where the part before each colon
        // becomes the asset id. Schema 2 already has an asset row.
        exec("insert into t_fa_depresplitschema values (1, '101:a;102:b'), (2, '201:c')",
                "insert into t_fa_depresplitschema_ast (fpkid, fid, fbasedataid) values (9, 2, 200)");
        UpgradeResult r = new FaDepreSplitSchemaUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Schema 1 yields rows 101 and 102, while schema 2 keeps just 200 and gains no 201; the
        // new rows get primary keys of their own.
        assertEquals(asList(101L, 102L, 200L), column("select fbasedataid from t_fa_depresplitschema_ast order by fbasedataid"));
        assertEquals(3L, value("select count(distinct fpkid) from t_fa_depresplitschema_ast"));
    }

    @Test
    void adjustBillsTakeTheirBookCurrency() {
        exec("insert into t_fa_depreadjustbill (forgid, fdepreuseid) values (10, 20), (11, 20)",
                "insert into t_fa_assetbook (forgid, fdepreuse, fbasecurrencyid) values (10, 20, 7)");
        UpgradeResult r = new FaDepreAdjustCurrencyUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The org 10 bill takes currency 7 from the book with the same org and use; the org 11
        // bill has no book and keeps 0.
        assertEquals(asList(7L, 0L), column("select fcurrencyid from t_fa_depreadjustbill order by forgid"));
    }
}
