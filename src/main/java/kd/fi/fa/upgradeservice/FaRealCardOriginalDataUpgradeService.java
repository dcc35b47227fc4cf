/*
 * Runs the real-card original-currency data upgrade implemented by
 * RealCardOriginalDataUpgradeServiceImpl inside a new transaction and reports the outcome to the
 * upgrade framework. All of the data work happens in that implementation, and this class only
 * wraps it in the transaction and result handling.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.service.RealCardOriginalDataUpgradeServiceImpl;

public class FaRealCardOriginalDataUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 执行卡片实物原币数据升级
                new RealCardOriginalDataUpgradeServiceImpl().executeUpgradeService();
                // 日志记录
                result.setLog("FaRealCardOriginalDataUpgradeService success");
                //提交
                h.commit();
                // Success is set only after commit returns. A failure during commit therefore
                // reaches the catch, and the result reports failure.
                result.setSuccess(true);
            } catch (Exception ex) {
                // Any exception from the upgrade or from the commit marks the transaction for
                // rollback. The message is stored as the error info and, with a prefix, as the
                // log.
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("FaRealCardOriginalDataUpgradeService failed :" + ex.getMessage());
                h.markRollback();
            }
        }
        return result;
    }
}
