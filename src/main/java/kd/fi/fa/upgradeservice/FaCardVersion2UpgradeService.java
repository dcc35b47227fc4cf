/*
 * Runs the version 2.0 card upgrade held in FaCardVersion2Utils inside a new transaction,
 * committing on success and rolling back on any exception.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;

/**
 * 2.0版本卡片升级
 */
public class FaCardVersion2UpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Exceptions are caught here, marked for rollback and returned with their stack
                // trace. None is rethrown, so callers see failure only through the result.
                FaCardVersion2Utils.upgradeFaCardVersion2();
                handle.commit();
                upgradeResult.setSuccess(true);
            } catch (Exception e) {
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo("FaCardVersion2UpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
                handle.markRollback();
            }
        }
        return upgradeResult;
    }
}
