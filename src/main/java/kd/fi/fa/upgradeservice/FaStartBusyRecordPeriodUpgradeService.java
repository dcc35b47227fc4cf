/*
 * In beforeExecuteSqlWithResult, runs FaBusyChgRecordUtil.upgradeStartBusyRecordPeriodByDB inside
 * the transaction named accountmappingversion, committing when it returns and rolling back on any
 * throwable.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaBusyChgRecordUtil;

public class FaStartBusyRecordPeriodUpgradeService implements IUpgradeService {

    private final static Log log = LogFactory.getLog("kd.fi.fa.upgradeservice23.FaStartRecordBusyChgPeriodUpgradeService");

    public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            TXHandle h = TX.required("accountmappingversion");
            try {
                FaBusyChgRecordUtil.upgradeStartBusyRecordPeriodByDB();
                // Success is flagged before commit; if commit throws, the outer catch overwrites
                // it with false.
                upgradeResult.setSuccess(true);
                log.info("UPGRADE_StartRecordBusyChgPeriod_SUCCESS");
                h.commit();
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            } finally {
                if (h != null) {
                    h.close();
                }

            }
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            log.info("UPGRADE_StartRecordBusyChgPeriod_ERROR");
            upgradeResult.setErrorInfo("UPGRADE_StartRecordBusyChgPeriod_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return upgradeResult;
    }

}
