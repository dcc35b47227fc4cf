/*
 * Writes occupation records into t_fa_card_biz_ctr for the physical cards of split bills that are
 * not in status C and whose cards carry no source bill. It queries those bills, deletes the
 * control rows marked as placeholders, then batch-inserts one lock per card that names the split
 * bill as its source. All of this runs in one new transaction that rolls back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaAssetSplitBizLockUpgradeService implements IUpgradeService {
    private static final DBRoute FA = DBRoute.of("fa");
    /**
     * This entity name marks a control row as a placeholder rather than a real lock. Such rows are
     * removed before the new lock for that card is written.
     */
    private static final String NO_ENTITY_NAME = "NOENTITYNAME";
    private static final String SPLIT_ENTRY_NAME = "fa_assetsplitbill";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // params holds the insert rows, needDeleteIds holds the cards whose placeholder
                // rows must go, and insertCardIds holds the cards already given a lock in this
                // run.
                List<Object[]> params = new ArrayList<>(16);
                Set<Long> needDeleteIds = new HashSet<>(16);
                Set<Long> insertCardIds = new HashSet<>(16);

                //未审核且未被占用的拆分单，为其实物卡片补写占用记录
                String querySql = "select a.fid, a.frealcardid, a.fcreatetime, b.fsrcbillid, b.fsrcbillentityname from t_fa_assetsplitbill a left join t_fa_card_biz_ctr b on a.frealcardid = b.fid where a.fbillstatus != 'C' and (b.fsrcbillid = 0 or b.fsrcbillid is null)";
                // The left join also returns bills whose card has no control row at all. For
                // those, fsrcbillentityname is null, so only an insert follows.
                DataSet dataSet = DB.queryDataSet(FaAssetSplitBizLockUpgradeService.class.getName(), FA, querySql);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String srcBillEntityName = next.getString("fsrcbillentityname");
                    Long realCardId = next.getLong("frealcardid");
                    if (NO_ENTITY_NAME.equals(srcBillEntityName)) {
                        needDeleteIds.add(realCardId);
                    }
                    // Set.add returns false for a card seen before, so when two split bills share
                    // a card only the first row returned locks it. For example, bills 11 and 12 on
                    // card 5 give one row for card 5 with source 11 if 11 came first.
                    if (insertCardIds.add(realCardId)) {
                        params.add(new Object[]{realCardId, next.getLong("fid"),
                                SPLIT_ENTRY_NAME, next.getDate("fcreatetime")});
                    }
                }
                dataSet.close();
                // Deleting runs before inserting because the insert writes a row with the card id
                // as fid. This way the placeholder is gone before the card's new row is stored.
                if (!needDeleteIds.isEmpty()) {
                    SqlBuilder deleteSql = new SqlBuilder();
                    deleteSql.appendIn("delete from t_fa_card_biz_ctr where fid ", needDeleteIds.toArray());
                    DB.execute(FA, deleteSql);
                }
                if (!params.isEmpty()) {
                    // fmodifytime takes the split bill's creation time, not the current time.
                    String insertSql = "insert into t_fa_card_biz_ctr (fid, fsrcbillid, fsrcbillentityname, fmodifytime) values (?, ?, ?, ?)";
                    DB.executeBatch(FA, insertSql, params);
                }
                handle.commit();
                upgradeResult.setSuccess(true);
            } catch (Exception e) {
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(e.getMessage());
                upgradeResult.setLog("assetSplitBizLockUpdateFailed :" + e.getMessage());
                // Failures are reported only through the result; nothing is rethrown.
                handle.markRollback();
            }
        }
        return upgradeResult;
    }
}
