/*
 * Marks every clear apply bill with status 'C' as having generated its clear bill, using one
 * update inside a transaction. Success is logged. On failure the transaction is marked for
 * rollback and the full stack trace goes into the result's error info.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class FaClearApplyBillGenClearBillUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FaClearApplyBillGenClearBillUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle txHandle = TX.required("accountmappingversion")) {
            try {
                upgradeClearApplyBill();
                result.setSuccess(true);
                log.info("UPGRADE_CLEARAPPLYBILL_SUCCESS");
                txHandle.commit();
            } catch (Throwable e) {
                // Rollback is marked before rethrowing so the handle closes without committing;
                // the outer catch builds the failed result.
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_CLEARAPPLYBILL_ERROR");
            result.setErrorInfo("UPGRADE_CLEARAPPLYBILL_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));

        }
        return result;
    }

    private void upgradeClearApplyBill() {
        // The update touches all matching rows on every run, so rows already set to '1' are simply
        // set again.
        String sql = "update t_fa_clrapplybill set fisgenclearbill = '1' where fbillstatus = 'C'";
        DB.execute(DBRoute.of("fa"), sql);
    }

}
