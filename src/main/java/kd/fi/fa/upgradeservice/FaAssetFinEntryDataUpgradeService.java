/*
 * Wraps the finance-tab data migration done by FaInitAssetFinEntryDataUpService in a transaction
 * of its own and turns the outcome into an UpgradeResult.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.utils.FaInitAssetFinEntryDataUpService;

/**
 * description: 固定资产财务页签数据迁移
 */
public class FaAssetFinEntryDataUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // requiresNew opens a fresh transaction here, rather than joining the named transaction
        // that some other steps use.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                FaInitAssetFinEntryDataUpService faAssetFinEntryDataUpService = new FaInitAssetFinEntryDataUpService();
                faAssetFinEntryDataUpService.executeUpgradeService();
                upgradeResult.setLog("FaAssetFinEntryOriginalDataUpgradeService success");
                // Commit runs before the success flag is set, so a failure while committing lands
                // in the catch and produces a failed result.
                handle.commit();
                upgradeResult.setSuccess(true);
            } catch (Exception e) {
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(e.getMessage());
                upgradeResult.setLog("FaAssetFinEntryOriginalDataUpgradeService failed :" + e.getMessage());
                // Exceptions are absorbed here and never reach the caller, so the result is the
                // only sign of failure.
                handle.markRollback();
            }
        }
        return upgradeResult;
    }

}
