/*
 * Runs the fixed-asset permission upgrade jobs against a fresh H2 database and checks which
 * permission rows they add. Each test seeds t_perm_roleperm rows for roles r1 and r2, calls one
 * job through its before- or after-SQL hook, and asserts that the job reports success. It then
 * reads back only the rows the job added. The jobs reach the database through the stub DB class,
 * which reads the system property that TestDb.fresh sets. So setUp must run before any job is
 * built or called.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.column;
import static kd.fi.fa.upgradeservice.TestDb.exec;
import static kd.fi.fa.upgradeservice.TestDb.fresh;
import static kd.fi.fa.upgradeservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.permitem.leaserentsettle.LeaseRentSettlePermItemUpgradeService;

class PermJobsTest {
    private static final String INSERT_ROLEPERM = "insert into t_perm_roleperm values ";
    private static final String FA = "'83bfebc800001aac'";
    /**
     * Lists what the job added for r1 in the app as "form item" strings: the two seeded item ids
     * are filtered out, so only new rows remain. The list is sorted by that text, so for example
     * "fa_asset_requisition ..." comes before "fa_card_real ...", and the expected lists below are
     * in the same alphabetical order.
     */
    private static final String GAINED = "select fentitytypeid || ' ' || fpermitemid from t_perm_roleperm where froleid = 'r1'"
            + " and fbizappid = " + FA + " and fpermitemid not in ('47150e89000000ac', '4715a0df000000ac') order by 1";
    /**
     * Each test seeds r2 with exactly one row, so a count of 1 after the job means the job added
     * nothing for r2.
     */
    private static final String R2_COUNT = "select count(*) from t_perm_roleperm where froleid = 'r2'";

    @BeforeEach
    void setUp() {
        // Each call points db.url at a new numbered in-memory database and loads the schema, so
        // rows and the check constraint added by one test never reach another.
        fresh();
    }

    @Test
    void buttonPermissionsGoToRolesThatViewTheForm() {
        // r1 holds 47150e89000000ac on two forms, and r2 holds only 4715a0df000000ac on one form.
        // The expected result is two new items on the requisition form and one on the card form
        // for r1, with nothing new for r2.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_card_real','47150e89000000ac'), ('r1'," + FA + ",'fa_asset_requisition','47150e89000000ac'),"
                + " ('r2'," + FA + ",'fa_card_real','4715a0df000000ac')");
        UpgradeResult r = new FaButtonPermissionUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("fa_asset_requisition 0K6+MBJ9Z+KL", "fa_asset_requisition 804f6478000000ac",
                "fa_card_real 0K6+MBJ9Z/Y2"), column(GAINED));
        assertEquals(1L, value(R2_COUNT));
    }

    @Test
    void failingGrantRollsBackEarlierForms() {
        // The check constraint makes any insert of item /KT4ZAX6VRY0 fail, so the job hits an
        // error partway through its grants.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_card_real','47150e89000000ac'), ('r1'," + FA + ",'fa_dispatch_in','47150e89000000ac')",
                "alter table t_perm_roleperm add check (fpermitemid <> '/KT4ZAX6VRY0')");
        UpgradeResult r = new FaButtonPermissionUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertFalse(r.isSuccess());
        // Only the two seeded rows remain: grants written for a form before the failing insert
        // were undone as well, not left half applied.
        assertEquals(2L, value("select count(*) from t_perm_roleperm"));
    }

    @Test
    void leasePayPlanGetsPushAndTrackDown() {
        // The lease pay plan job adds two items to r1's form and, as with the other jobs, nothing
        // to r2.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_lease_pay_plan','47150e89000000ac'), ('r2'," + FA + ",'fa_lease_pay_plan','4715a0df000000ac')");
        UpgradeResult r = new FaLeasePayPlanPermissionUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("fa_lease_pay_plan 0K6+MBJ9Z/Y2", "fa_lease_pay_plan 4730fc9f000002ae"), column(GAINED));
        assertEquals(1L, value(R2_COUNT));
    }

    @Test
    void updateItemKeysEachGrantOnItsOwnExistingItem() {
        // Here the item a role already holds on a form decides its grant, not the form alone. r1
        // with 47150e89000000ac on fa_change_dept gains 0K6+MBJ9Z/Y3, and r1 with 4715a0df000000ac
        // on fa_initcard_fin gains 2T+HKDQ5PE08. r2 with 47150e89000000ac on fa_initcard_fin gains
        // 0K6+MBJ9Z/Y3, the same grant that item earns on another form.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_initcard_fin','4715a0df000000ac'), ('r1'," + FA + ",'fa_change_dept','47150e89000000ac'),"
                + " ('r2'," + FA + ",'fa_initcard_fin','47150e89000000ac')");
        UpgradeResult r = new FaUpdatePermissionItemUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("fa_change_dept 0K6+MBJ9Z/Y3", "fa_initcard_fin 2T+HKDQ5PE08"), column(GAINED));
        // GAINED only covers r1, so r2's new row is read separately. Only 47150e89000000ac is
        // filtered out, because r2 seeded no other item.
        assertEquals(Arrays.asList("0K6+MBJ9Z/Y3"), column("select fpermitemid from t_perm_roleperm where froleid = 'r2'"
                + " and fpermitemid <> '47150e89000000ac'"));
    }

    @Test
    void inventoryTaskGetsFiveItems() {
        // A single view row on the inventory task form earns five separate items, listed sorted by
        // their ids.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_inventory_task','47150e89000000ac'), ('r2'," + FA + ",'fa_inventory_task','4715a0df000000ac')");
        UpgradeResult r = new FaInventTaskPermUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("fa_inventory_task 0K6+MBJ9Z+KL", "fa_inventory_task 47162f66000000ac",
                "fa_inventory_task 47165e8e000000ac", "fa_inventory_task 804f6478000000ac",
                "fa_inventory_task 80513207000000ac"), column(GAINED));
        assertEquals(1L, value(R2_COUNT));
    }

    @Test
    void rentSettleGetsTraceVoucher() {
        // This job is called through the before-SQL hook and adds one item to r1's rent settle
        // form.
        exec(INSERT_ROLEPERM + "('r1'," + FA + ",'fa_lease_rent_settle','47150e89000000ac'), ('r2'," + FA + ",'fa_lease_rent_settle','4715a0df000000ac')");
        UpgradeResult r = new LeaseRentSettlePermItemUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList("fa_lease_rent_settle 0F5H0E/N0+8K"), column(GAINED));
        assertEquals(1L, value(R2_COUNT));
    }
}
