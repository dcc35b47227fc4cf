/*
 * Runs FaChangeTypeAndBillUpgradeService twice over one seeded set of change items, change types,
 * books, fin cards and audited change bills. The first run's results are checked table by table:
 * change-type entries, fin-level field entries, main and other entries, change-item links, and
 * report mediate rows. The second run follows further edits, and the test checks that it leaves
 * every row count the same. The item-id constants come from the service through a static import.
 */
package kd.fi.fa.upgradeservice;

import static java.util.Arrays.asList;
import static kd.fi.fa.upgradeservice.FaChangeTypeAndBillUpgradeService.*;
import static kd.fi.fa.upgradeservice.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.service.upgrade.UpgradeResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChangeBillUpgradeTest {

    /**
     * Kept as a string so it can be concatenated into the insert statements.
     */
    private static final String LATEST = "99999999999";
    /**
     * Row counts of the five output tables, joined into one string so that one comparison covers
     * every table before and after the rerun.
     */
    private static final String COUNTS = "SELECT (SELECT COUNT(*) FROM t_fa_changetype_entry)||','||"
            + "(SELECT COUNT(*) FROM t_fa_changefieldentry)||','||(SELECT COUNT(*) FROM t_fa_changebillotherentry)||','||"
            + "(SELECT COUNT(*) FROM t_fa_changebill_chgitem)||','||(SELECT COUNT(*) FROM t_fa_rpt_mediate)";

    @BeforeEach
    void setUp() {
        fresh();
    }

    private static UpgradeResult run() {
        return new FaChangeTypeAndBillUpgradeService().afterExecuteSqlWithResult("1.0", "1", "fa", "x.sql");
    }

    @Test
    void upgradesChangeTypesAndSingleAndMultiBookBills() {
        // Type 1 holds the assetcat and usestatus items. Depreciation use 11 is the default, 12 is
        // not, and 13 is a tax use. Org 1 has only a main book on use 11, while org 2 also has a
        // book on use 12. Bills 501 and 502 both use type 1. Fin card 704 is on tax use 13 and
        // card 705 has ended.
        exec("INSERT INTO t_fa_change_item (fid, fnumber, ftopic) VALUES (101, 'assetcat', 'fa_card_real'),"
                        + " (102, 'usestatus', 'fa_card_real'), (103, 'realaccountdate', 'fa_card_real'), (105, 'name', 'fa_card_real')",
                "INSERT INTO t_fa_changetype (fid, fcreatetime) VALUES (1, '2020-01-01'), (2, '2020-01-01'), (3, '2020-01-01')",
                "INSERT INTO t_fa_changetype_entry (fid, fentryid, fseq, fchangeitemid) VALUES (1, 11, 1, 101), (1, 12, 2, 102),"
                        + " (2, 21, 1, 105), (3, 31, 1, 103), (3, 32, 2, " + CAPIT_DATE_ITEM_ID + ")",
                "INSERT INTO t_fa_depreuse (fid, fdefault, ftaxdepre) VALUES (11, '1', '0'), (12, '0', '0'), (13, '0', '1')",
                "INSERT INTO t_fa_assetbook (forgid, fdepreuse, fismainbook, fstatus, facctperiodtypeid) VALUES"
                        + " (1, 11, '1', 'C', 7), (2, 11, '1', 'C', 7), (2, 12, '0', 'C', 7)",
                "INSERT INTO t_bd_period (fid, ftypeid, fbegindate, fenddate) VALUES (71, 7, '2024-03-01', '2024-03-31')",
                "INSERT INTO t_fa_usestatus (fid, fisdepre) VALUES (51, '1'), (52, '0')",
                "INSERT INTO t_fa_changebill (fid, fbillno, fbillstatus, forgid, fnewchangetype, fcreatetime, fauditdate, fchangedate)"
                        + " VALUES (501, 'B1', 'C', 1, 1, '2020-01-01', '2024-03-15', '2024-03-15'),"
                        + " (502, 'B2', 'C', 2, 1, '2020-01-01', '2024-03-15', '2024-03-15')",
                "INSERT INTO t_fa_card_real (fid, fmasterid, fsourceflag) VALUES (601, 601, '1'), (602, 602, '1')",
                "INSERT INTO t_fa_card_fin (fid, frealcardmasterid, fdepreuseid, fendperiodid, fcurrencyid) VALUES"
                        + " (701, 601, 11, " + LATEST + ", 1), (702, 602, 11, " + LATEST + ", 1), (703, 602, 12, " + LATEST + ", 2),"
                        + " (704, 602, 13, " + LATEST + ", 3), (705, 602, 12, 5, 2)",
                "INSERT INTO t_fa_changefieldentry (fid, fentryid, ffield, fbeforevalue, faftervalue, frealcardid,"
                        + " frealcardmasterid, fdepreuseid, ffincardid, fdeletemode, faddmode) VALUES"
                        + " (501, 1, 'fa_card_real.assetcat', '31', '32', 601, 601, 11, 701, 41, 42),"
                        + " (501, 2, 'fa_card_real.usestatus', '51', '52', 601, 601, 11, 701, 0, 0),"
                        + " (502, 3, 'fa_card_real.assetcat', '31', '32', 602, 602, 11, 702, 41, 42),"
                        + " (502, 4, 'fa_card_real.usestatus', '51', '52', 602, 602, 11, 702, 0, 0)",
                "INSERT INTO t_fa_changebillmainentry (fid, fentryid, frealcardid, fbefassetcatid, faftassetcatid,"
                        + " fdeletemodeid, faddmodeid) VALUES (501, 1, 601, 31, 32, 41, 42), (502, 2, 602, 31, 32, 41, 42)",
                "INSERT INTO t_fa_changebill_chgitem (fpkid, fid, fbasedataid) VALUES (1, 501, 101)",
                "INSERT INTO t_fa_changebillrealentry (fid, fentryid, frealcardid, faftrealcardid) VALUES"
                        + " (501, 801, 601, 601), (502, 802, 602, 602)",
                "INSERT INTO t_fa_changebillfinentry (fentryid, ffincardid, fbeforefininfo) VALUES (801, 701, 901), (802, 703, 903)",
                "INSERT INTO t_fa_changebak_fin (fid, fbizperiodid, foriginalval, faccumdepre, fmonthdepre, fdecval) VALUES"
                        + " (901, 71, 1000, 300, 10, 5), (903, 70, 800, 200, 20, 0)");

        UpgradeResult r = run();
        assertTrue(r.isSuccess(), r.getErrorInfo());

        // Type 1 gains IS_DEPRE_ITEM_ID and FIN_ASSETCAT_ITEM_ID. The seq sum of 1 + 2 + 3 + 4 =
        // 10 puts them at seq 3 and 4. Types 2 and 3 keep their 3 rows between them.
        assertEquals(asList(101L, 102L, IS_DEPRE_ITEM_ID, FIN_ASSETCAT_ITEM_ID),
                column("SELECT fchangeitemid FROM t_fa_changetype_entry WHERE fid = 1 ORDER BY 1"));
        assertEquals(10L, value("SELECT SUM(fseq) FROM t_fa_changetype_entry WHERE fid = 1"));
        assertEquals(3L, value("SELECT COUNT(*) FROM t_fa_changetype_entry WHERE fid > 1"));
        // Each real-card assetcat or usestatus change is copied at fin level for every booked use
        // of the bill's org. Bill 501 gets use 11 only, and bill 502 gets uses 11 and 12 on
        // current cards 702 and 703. Use status 51 to 52 becomes isdepre "1" to "0" through
        // fisdepre.
        assertEquals(asList("501:fa_card_fin.assetcat:11:701:3132", "501:fa_card_fin.isdepre:11:701:10",
                        "502:fa_card_fin.assetcat:11:702:3132", "502:fa_card_fin.assetcat:12:703:3132",
                        "502:fa_card_fin.isdepre:11:702:10", "502:fa_card_fin.isdepre:12:703:10"),
                column("SELECT fid||':'||ffield||':'||fdepreuseid||':'||ffincardid||':'||fbeforevalue||faftervalue"
                        + " FROM t_fa_changefieldentry WHERE ffield LIKE 'fa_card_fin.%' ORDER BY 1"));
        assertEquals(asList("31,32,10", "31,32,10"), column("SELECT fbeffinassetcatid||','||faftfinassetcatid||','||"
                + "fbefisdepre||faftisdepre FROM t_fa_changebillmainentry ORDER BY fid"));
        String other = "SELECT fid||','||fdepreuseid||','||ffincardid||','||fcurrencyid||fbasecurrencyid||','||fseq||','||"
                + "fbeffinassetcatid||','||faftfinassetcatid||','||fbefisdepre||faftisdepre||','||fdeletemodeid||faddmodeid"
                + " FROM t_fa_changebillotherentry";
        // Only the non-default book gets an other entry: bill 502, use 12, card 703. The row
        // carries currency 2 as both currencies, seq 1, categories 31 and 32, isdepre 1 and 0, and
        // the delete and add modes 41 and 42.
        assertEquals(asList("502,12,703,22,1,31,32,10,4142"), column(other));
        // Bill 501 keeps item 101 and gains the two new items. Bill 502, which had no chgitem
        // rows, still has none.
        assertEquals(asList(101L, IS_DEPRE_ITEM_ID, FIN_ASSETCAT_ITEM_ID),
                column("SELECT fbasedataid FROM t_fa_changebill_chgitem WHERE fid = 501 ORDER BY 1"));
        assertEquals(0L, value("SELECT COUNT(*) FROM t_fa_changebill_chgitem WHERE fid = 502"));
        // Each fin card gets a pair of rows: type 0 with the old category and delete mode,
        // carrying negated values, and type 2 with the new category and add mode. For backup 901,
        // whose period is 71 like the bill's, accumulated depreciation is 300 − 10 = 290. Backup
        // 903 is at period 70 and keeps 200.
        assertEquals(asList("501:701:0:31:41:-1000:-290:-5:71", "501:701:2:32:42:1000:290:5:71",
                        "502:703:0:31:41:-800:-200:0:71", "502:703:2:32:42:800:200:0:71"),
                column("SELECT fsourceid||':'||ffincardid||':'||fchangetype||':'||fassetcatid||':'||fchangemodeid||':'||"
                        + "CAST(foriginalvalchg AS INT)||':'||CAST(faddupdeprechg AS INT)||':'||CAST(fdecvalchg AS INT)||':'||"
                        + "fperiodid FROM t_fa_rpt_mediate WHERE fsourcetype = 'fa_change_finassetcat' ORDER BY 1"));

        // Type 4 is created after the others, and the other entry's category is cleared. The rerun
        // must add no rows, and it writes the other entry's before category back to 31.
        exec("INSERT INTO t_fa_changetype (fid, fcreatetime) VALUES (4, '2999-01-01')",
                "INSERT INTO t_fa_changetype_entry (fid, fentryid, fseq, fchangeitemid) VALUES (4, 41, 1, 101)",
                "UPDATE t_fa_changebillotherentry SET fbeffinassetcatid = 0");
        Object counts = value(COUNTS);
        r = run();
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(counts, value(COUNTS));
        assertEquals(asList("502,12,703,22,1,31,32,10,4142"), column(other));
    }
}
