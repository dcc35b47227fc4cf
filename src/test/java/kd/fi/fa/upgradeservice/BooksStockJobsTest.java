/*
 * Tests of the inventory, difference, drawback and clear apply upgrades: each test seeds a few
 * rows, runs one service and reads back the field it sets.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BooksStockJobsTest {

    @BeforeEach
    void setUp() {
        fresh();
    }

    @Test
    void inventoryRecordsGetTheirEntrust() {
        // Entrust 100 points at record 7, and entrust 101 points at record 9, which does not
        // exist.
        exec("insert into t_fa_inventory_record (fid) values (7), (8)",
                "insert into t_fa_inventory_entrust values (100, 7), (101, 9)");
        UpgradeResult r = new FaInventoryRecordUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(asList(100L, 0L), column("select finventoryentrustid from t_fa_inventory_record order by fid"));
    }

    @Test
    void differenceEntriesOfStatusDAreHandled() {
        // Difference bill 1 has status D and bill 2 has status C; each has one entry.
        exec("insert into t_fa_invdiffer values (1, 'D'), (2, 'C')",
                "insert into t_fa_invdiffererentry (fid, fentryid) values (1, 11), (2, 21)");
        UpgradeResult r = new FaInvidiffererentryUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Only the entry of the D bill gets handle status C; the other stays blank.
        assertEquals(asList("C", " "), column("select fhandlestatus from t_fa_invdiffererentry order by fentryid"));
    }

    @Test
    void openDrawbackEntriesTakeCardStorePlace() {
        // Drawback 1 is in status A with no storage place; drawback 2 is in status C and already
        // has place 3.
        exec("insert into t_fa_assetdrawback (fid, fbillstatus) values (1, 'A'), (2, 'C')",
                "insert into t_fa_assetdrawback_entry (fid, frealcardid, fstorageplaceid) values (1, 50, 0), (2, 50, 3)",
                "insert into t_fa_card_real (fid, fstoreplaceid) values (50, 9)");
        UpgradeResult r = new FaAssetDrawbackUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The entry of drawback 1 takes place 9 from real card 50, and the entry of drawback 2
        // keeps 3.
        assertEquals(asList(9L, 3L), column("select fstorageplaceid from t_fa_assetdrawback_entry order by fid"));
    }

    @Test
    void unsignedDrawbackEntriesTakeSignerAsStorekeeper() {
        exec("insert into t_fa_assetdrawback (fid, fsignerid, fbizstatus) values (1, 77, 'A'), (2, 88, 'C')",
                "insert into t_fa_assetdrawback_entry (fid) values (1), (1), (2)");
        UpgradeResult r = new FaAssetDrawbackEntryUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Both entries of bill 1, which has business status A, get its signer 77; the entry of
        // bill 2, which has status C, stays 0.
        assertEquals(asList(77L, 77L, 0L), column("select fstorekeeperid from t_fa_assetdrawback_entry order by fid"));
    }

    @Test
    void auditedClearApplyBillsAreMarked() {
        exec("insert into t_fa_clrapplybill (fbillstatus) values ('C'), ('A')");
        UpgradeResult r = new FaClearApplyBillGenClearBillUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // The audited bill (status C) is marked 1 and the A bill 0; sorting by status puts A0
        // first.
        assertEquals(asList("A0", "C1"), column("select fbillstatus || fisgenclearbill from t_fa_clrapplybill order by fbillstatus"));
    }
}
