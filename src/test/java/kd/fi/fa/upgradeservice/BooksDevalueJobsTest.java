/*
 * Tests of the devaluation bill and asset book upgrades: bill numbers with their serial records,
 * bill currency taken from the matching asset book, and a number and name for books that lack
 * them.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BooksDevalueJobsTest {

    @BeforeEach
    void setUp() {
        fresh();
    }

    @Test
    void devalueBillsGetNumbersAndSerialRecords() {
        // Bills 1, 2 and 4 have blank numbers and bill 3 has one. Bill 4 is in period P2, whose
        // serial record already stands at 5.
        exec("insert into t_fa_asset_devalue (fid, forgid, fdepreuseid, fdevalueperiod, fbillno) values "
                        + "(1, 10, 20, 30, ' '), (2, 10, 20, 30, ' '), (3, 10, 20, 30, 'KEEP'), (4, 10, 20, 31, ' ')",
                "insert into t_bd_period (fid, fnumber) values (30, 'P1'), (31, 'P2')",
                "insert into t_signer_record (fkey, fconsumeseq) values ('bas/coderule/2HK046AH1JG=1001_split_01_split_P2', 5)",
                "insert into t_fa_depreuse (fid, fnumber) values (20, '01')",
                "insert into t_org_org (fid, fnumber) values (10, '1001')");
        UpgradeResult r = new FaAssetDevalueBillNoUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // A number joins the org, use and period numbers with a four-digit serial: P1 counts from
        // 0001, and P2 goes on from 5 to 0006. The list is sorted by number.
        assertEquals(asList("1001-01-P1-0001", "1001-01-P1-0002", "1001-01-P2-0006", "KEEP"),
                column("select fbillno from t_fa_asset_devalue order by fbillno"));
        // Each P1 number leaves its own record with version 0 and serials 1 and 2.
        assertEquals(asList("bas/coderule/2HK046AH1JG=1001_split_01_split_P1:0:1", "bas/coderule/2HK046AH1JG=1001_split_01_split_P1:0:2"),
                column("select concat_ws(':', fkey, fversion, fconsumeseq) from t_signer_record where fkey like '%P1' order by fconsumeseq"));
        // Over the records with a non-blank fid, the count of distinct fid plus the count of
        // distinct fentryid must come to 6.
        assertEquals(6L, value("select count(distinct fid) + count(distinct fentryid) from t_signer_record where fid <> ' '"));
    }

    @Test
    void devalueBillsTakeTheirBookCurrency() {
        exec("insert into t_fa_asset_devalue (fid, forgid, fdepreuseid) values (1, 10, 20), (2, 10, 21)",
                "insert into t_fa_assetbook (forgid, fdepreuse, fbasecurrencyid) values (10, 20, 7)");
        UpgradeResult r = new FaAssetDevalueCurrencyUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Bill 2 has use 21, which no book of org 10 holds, so it keeps 0.
        assertEquals(asList(7L, 0L), column("select fcurrencyid from t_fa_asset_devalue order by fid"));
    }

    @Test
    void assetBooksGetJoinedNumberAndName() {
        exec("insert into t_fa_assetbook (fid, forgid, fdepreuse, fnumber, fname) values (1, 10, 20, ' ', ' '), (2, 10, 20, 'K', 'Kept')",
                "insert into t_fa_depreuse (fid, fnumber, fname) values (20, '01', 'Main')",
                "insert into t_org_org (fid, fnumber, fname) values (10, '1001', 'Org A'), (11, '1002', 'Org B')");
        UpgradeResult r = new FaAssetBookNameAndNumberUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Book 1 gets the org number plus the use number, and the org name plus the use name, with
        // no separator; book 2 keeps K and Kept.
        assertEquals(asList("100101/Org AMain", "K/Kept"), column("select fnumber || '/' || fname from t_fa_assetbook order by fid"));
    }
}
