/*
 * Runs the upgrade jobs that edit change types, import templates and change modes. Each test seeds
 * rows, calls the job's after-SQL hook, and checks both the rewritten rows and the rows that must
 * stay the same. One test drops a column so that the job fails midway, then checks that its
 * earlier sequence shift does not survive.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.column;
import static kd.fi.fa.upgradeservice.TestDb.exec;
import static kd.fi.fa.upgradeservice.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class CardTemplateJobsTest {

    @BeforeEach
    void setUp() {
        TestDb.fresh();
    }

    @Test
    void costCenterItemFollowsDepartmentItem() {
        // Item 100 is the headusedept item on fa_card_real. Change type 1 holds it at seq 1 and
        // item 200 at seq 3. Type 2 lacks it. Type 3 already holds both item 100 and item
        // 1576166596370823168.
        exec("insert into t_fa_change_item (fid, fnumber, ftopic) values (100, 'headusedept', 'fa_card_real')",
                "insert into t_fa_changetype_entry (fid, fentryid, fseq, fchangeitemid) values (1, 11, 1, 100), (1, 12, 3, 200), (2, 21, 1, 200),"
                        + " (3, 31, 1, 100), (3, 32, 2, 1576166596370823168)");
        exec("insert into t_fa_changetype (fid) values (1), (2), (3)");
        UpgradeResult r = new FaChangeType4CostCenterUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(Arrays.asList(100L, 200L, 1576166596370823168L),
                column("select fchangeitemid from t_fa_changetype_entry where fid = 1 order by fseq"));
        // The appended item takes the largest seq plus one: 3 + 1 = 4. Types 2 and 3 keep 1 and 2
        // rows, so a type without item 100 is skipped and a type that already has the item gets no
        // duplicate.
        assertEquals(4, value("select fseq from t_fa_changetype_entry where fid = 1 and fchangeitemid = 1576166596370823168"));
        assertEquals(1L, value("select count(*) from t_fa_changetype_entry where fid = 2"));
        assertEquals(2L, value("select count(*) from t_fa_changetype_entry where fid = 3"));
    }

    @Test
    void changeBillTemplateGetsRealEntryBeforeFinEntry() {
        // The template has billhead at seq 1, finentry at seq 5 and finentry.id at seq 6.
        exec("insert into t_bas_importtemplateentry (fid, fentryid, fseq, ffieldkey) values (768587392033833984, 1, 1, 'billhead'),"
                + " (768587392033833984, 50, 5, 'finentry'), (768587392033833984, 60, 6, 'finentry.id')");
        UpgradeResult r = new FaChangeBillImpTemplateUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        Object realEntryId = value("select fentryid from t_bas_importtemplateentry where ffieldkey = 'realentry'");
        String all = "select %s from t_bas_importtemplateentry order by fseq";
        // realentry and realentry.id are inserted at seq 5 and 6, and the finentry rows move up by
        // two to seq 7 and 8.
        assertEquals(Arrays.asList("billhead", "realentry", "realentry.id", "finentry", "finentry.id"), column(String.format(all, "ffieldkey")));
        assertEquals(Arrays.asList(1, 5, 6, 7, 8), column(String.format(all, "fseq")));
        // realentry hangs under the fixed entry id. realentry.id and finentry both point at the
        // new realentry row, and finentry.id keeps a parent of 0.
        assertEquals(Arrays.asList(0L, 770182575669972992L, realEntryId, realEntryId, 0L), column(String.format(all, "fparententryid")));
    }

    @Test
    void failedInsertRollsBackTheSequenceShift() {
        // Dropping ffieldname makes the job's insert fail after the seq shift has been attempted.
        exec("insert into t_bas_importtemplateentry (fid, fentryid, fseq, ffieldkey) values (768587392033833984, 50, 5, 'finentry')",
                "alter table t_bas_importtemplateentry drop column ffieldname");
        UpgradeResult r = new FaChangeBillImpTemplateUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertFalse(r.isSuccess());
        // finentry must still sit at seq 5, so the shift by two is undone together with the failed
        // insert.
        assertEquals(Arrays.asList(5), column("select fseq from t_bas_importtemplateentry"));
    }

    @Test
    void finCardTemplatesGetImportableId() {
        // Template 1 (fa_card_fin) already has an 'id' row. Template 2 (fa_initcard_fin) has only
        // billhead, with entry id 20. Template 3 (fa_card_real) must not be touched.
        exec("insert into t_bas_importtemplate (fid, fbizobject) values (1, 'fa_card_fin'), (2, 'fa_initcard_fin'), (3, 'fa_card_real')",
                "insert into t_bas_importtemplateentry (fid, fentryid, ffieldkey) values (1, 10, 'id'), (2, 20, 'billhead'), (3, 30, 'billhead')");
        UpgradeResult r = new FaFinCardImportTemplateUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals("1", value("select fisimport from t_bas_importtemplateentry where fentryid = 10"));
        // The expected string is fisimport '1', then fisfield '1', then the parent entry 20, which
        // is template 2's billhead row.
        assertEquals("1120", value("select fisimport || fisfield || fparententryid from t_bas_importtemplateentry where fid = 2 and ffieldkey = 'id'"));
        assertEquals(0L, value("select count(*) from t_bas_importtemplateentry where fid = 3 and ffieldkey = 'id'"));
    }

    @Test
    void changeModesBelongToRootOrg() {
        // Org 7 has parent 0 and org 8 sits under it.
        exec("insert into t_org_org (fid, fparentid) values (7, 0), (8, 7)",
                "insert into t_fa_changemode (fid) values (1455098287437775872), (1455100429317956608), (3)");
        UpgradeResult r = new FaChangeModeOrgUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
        assertTrue(r.isSuccess(), r.getErrorInfo());
        // Mode 3 sorts first and keeps 0. The two fixed mode ids both get org 7, for both the
        // create org and the org.
        assertEquals(Arrays.asList(0L, 7L, 7L), column("select fcreateorgid from t_fa_changemode order by fid"));
        assertEquals(Arrays.asList(0L, 7L, 7L), column("select forgid from t_fa_changemode order by fid"));
    }
}
