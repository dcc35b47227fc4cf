/*
 * Runs a permission upgrade in the transaction named accountmappingversion: committed and reported
 * successful when the work returns; on an exception rolled back, logged and reported failed with
 * the stack trace as error info.
 */
package kd.fi.fa.upgradeservice.permitem;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermUpgradeHandler {

    public static UpgradeResult upgrade(Runnable work, Log log) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.required("accountmappingversion")) {
            try {
                work.run();
                h.commit();
                result.setSuccess(true);
                log.info("UPGRADE_PERMISSION_SUCCESS");
            } catch (Exception e) {
                h.markRollback();
                log.error("UPGRADE_PERMISSION_ERROR", e);
                result.setSuccess(false);
                result.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }
}
