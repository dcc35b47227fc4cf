/*
 * Runs one upgrade step inside a transaction. afterExecuteSqlWithResult calls upgradeStorekeeper
 * and then commits. Any exception rolls the work back and is reported as a failed UpgradeResult
 * that carries the message, instead of being thrown.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaAssetDrawbackEntryUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle handle = TX.required("accountmappingversion")) {
            try {
                upgradeStorekeeper();
                upgradeResult.setLog("FaAssetDrawbackEntryUpgradeService success");
                upgradeResult.setSuccess(true);
                handle.commit();
            } catch (Throwable t) {
                // Marking rollback before rethrowing stops a partial batch from being committed
                // when the handle closes. The outer catch then builds the failure result. An Error
                // is not an Exception, so it leaves the method uncaught.
                handle.markRollback();
                throw t;
            }
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog("FaAssetDrawbackEntryUpgradeService failed :" + e.getMessage());
        }
        return upgradeResult;
    }

    /**
     * 将状态不为 C 的退库单的签收人写入其明细的保管员字段
     */
    public void upgradeStorekeeper() {
        // Under SQL comparison rules, a bill whose fbizstatus is NULL fails the != test and is not
        // selected.
        String selectSql = "select fid,fsignerid,fbizstatus from t_fa_assetdrawback where fbizstatus != 'C'";
        DataSet unSignedData = DB.queryDataSet(FaAssetDrawbackEntryUpgradeService.class.getName(), DBRoute.of("fa"), selectSql);
        int count = 1000;
        List<Object[]> params = new ArrayList<>(count);
        while (unSignedData.hasNext()) {
            Row next = unSignedData.next();
            // Each pair binds the signer to the first placeholder and the header fid to the
            // second. Every entry row whose fid equals that header id gets the same storekeeper.
            // All headers are gathered in memory before a single batch runs.
            params.add(new Object[]{next.getLong("fsignerid"), next.getLong("fid")});
        }
        unSignedData.close();
        // When no bill matches, the batch is skipped and the step still reports success.
        if (!params.isEmpty()) {
            String updateSql = "update t_fa_assetdrawback_entry set fstorekeeperid = ? where fid = ?";
            DB.executeBatch(DBRoute.of("fa"), updateSql, params);
        }
    }
}
