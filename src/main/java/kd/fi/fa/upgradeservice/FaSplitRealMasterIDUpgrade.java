/*
 * Runs FaSplitUpgradeUtils.upgradeErrorRealMasterId in a new transaction. When it returns, the
 * transaction is committed and success is reported; when it throws, the transaction is rolled back
 * and the exception's stack trace text is reported under a fixed prefix.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaSplitUpgradeUtils;

/**
 * 更新拆分过的卡片出错的拆分子卡真卡主键。
 * 
 */
public class FaSplitRealMasterIDUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {

		UpgradeResult upgradeResult = new UpgradeResult();
		TXHandle h = TX.requiresNew();
		try {
			FaSplitUpgradeUtils.upgradeErrorRealMasterId();
			h.commit();
			upgradeResult.setSuccess(true);
		} catch (Exception e) {
			upgradeResult.setSuccess(false);
			// The stack trace text is appended directly after the prefix with no separator.
			upgradeResult.setErrorInfo("FaSplitErrorRealMasterIDUpgrade_ERROR" +  ExceptionUtils.getExceptionStackTraceMessage(e));
			h.markRollback();
		} finally {
			if (h != null) {
				h.close();
			}
		}

		return upgradeResult;
	}

}
