/*
 * Fills the storage place of drawback entries from their physical cards with one SQL update. The
 * update runs in a transaction that commits on success and rolls back on any exception. The
 * exception is logged and returned as a failed result with its stack trace.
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

public class FaAssetDrawbackUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaAssetRequsitionAndDrawbackUpgradeService");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.required("accountmappingversion")) {
            try {
                upgradeAssetDrawbackBill();
                result.setSuccess(true);
                log.info("FAUPGRADE_ASSET_REQUISITION_DRAWBACK_SUCCESS");
                h.commit();
            } catch (Throwable t) {
                // Rollback is marked before rethrowing so the handle closes without committing.
                // The outer catch then records the error.
                h.markRollback();
                throw t;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("FAUPGRADE_ASSET_REQUISITION_DRAWBACK_ERROR");
            result.setErrorInfo("FAUPGRADE_ASSET_REQUISITION_DRAWBACK_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    // 未完成审核的退库单明细，存放地点取自实物卡片
    private void upgradeAssetDrawbackBill() {
        // Only entries of bills in status A or B are touched. The correlated subquery sets
        // fstorageplaceid to NULL for an entry whose frealcardid matches no card row.
        String updateDrawbackSql = "update t_fa_assetdrawback_entry a set fstorageplaceid = (select b.fstoreplaceid from t_fa_card_real b where b.fid = a.frealcardid) where exists (select 1 from t_fa_assetdrawback c where a.fid = c.fid and c.fbillstatus in ('A','B')) ";
        DB.execute(DBRoute.of("fa"), updateDrawbackSql);
    }

}
