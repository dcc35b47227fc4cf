/*
 * Tests of the purchase bill upgrades against a shared seed: org 10 has the main book, with
 * currency 7 and exchange table 5, and org 11 has only a book that is not main.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BooksPurchaseJobsTest {

    @BeforeEach
    void setUp() {
        fresh();
        exec("insert into t_fa_assetbook (forgid, fismainbook, fbasecurrencyid, fexchangetableid) values (10, '1', 7, 5), (11, '0', 8, 6)",
                "insert into t_bd_currency values (7, 2)",
                "insert into t_fa_purchasebill (fid, forgid, fpurchasecurrencyid) values (1, 10, 0), (2, 10, 9), (3, 11, 0)",
                "insert into t_fa_purchasebillentry (fid, fentryid, fname, ftotalamount, fassetqty) values "
                        + "(1, 11, 'Desk', 1000, 3), (1, 12, 'Chair', 5, 0), (2, 21, 'Lamp', 10, 4)");
    }

    @Test
    void entriesGetLanguageNames() {
        // Entry 11 has no language row, entry 12 has a blank name, and entry 21 has a name of its
        // own.
        exec("insert into t_fa_purchasebillentry_l (fpkid, fentryid, flocaleid, fname) values ('a', 12, 'zh_CN', ' '), ('b', 21, 'zh_CN', 'Lampe')");
        UpgradeResult r = new FaPurchaseAssetNameUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Entry 11 gains a zh_CN row with its name, entry 12's blank name is filled, and Lampe is
        // kept.
        assertEquals(asList("11:zh_CN:Desk", "12:zh_CN:Chair", "21:zh_CN:Lampe"),
                column("select concat_ws(':', fentryid, flocaleid, fname) from t_fa_purchasebillentry_l order by fentryid"));
    }

    @Test
    void billsGetBookCurrencyAndEntriesUnitPrice() {
        UpgradeResult r = new FaPurchaseBillUpgradeFinInfoService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Only bill 1, of org 10 and with no purchase currency, takes currency 7 for both fields
        // and rate 1; bill 2 already has currency 9, and bill 3 has no main book.
        assertEquals(asList("7:7:1", "0:9:0", "0:0:0"), column("select concat_ws(':', fbasecurrencyid, fpurchasecurrencyid, "
                + "cast(fexchangerate as int)) from t_fa_purchasebill order by fid"));
        // Prices are scaled by 1000: 1000 over 3 assets gives 333.33, the Chair with 0 assets gets
        // 0, and 10 over 4 gives 2.5.
        assertEquals(asList(333330L, 0L, 2500L), column("select cast(fnewunitprice * 1000 as bigint) from t_fa_purchasebillentry order by fentryid"));
    }

    @Test
    void failedEntryUpdateRollsBackBillCurrency() {
        // Renaming the price column makes the entry update fail; bill 1's base currency staying 0
        // shows the bill update is rolled back with it.
        exec("alter table t_fa_purchasebillentry alter column fnewunitprice rename to fprice");
        UpgradeResult r = new FaPurchaseBillUpgradeFinInfoService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorInfo().contains("FNEWUNITPRICE"), r.getErrorInfo());
        assertEquals(0L, value("select fbasecurrencyid from t_fa_purchasebill where fid = 1"));
    }

    @Test
    void billsGetMainBookExchangeTable() {
        UpgradeResult r = new FaPurchaseUpgradeExchangeTableService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Bills 1 and 2 of org 10 take exchange table 5 whatever their currency; bill 3 keeps 0.
        assertEquals(asList(5L, 5L, 0L), column("select fexchangetableid from t_fa_purchasebill order by fid"));
    }
}
