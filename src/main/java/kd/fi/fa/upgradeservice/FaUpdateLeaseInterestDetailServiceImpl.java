/*
 * Delegates to LeaseUtil.upgradeLeaseInterestDetailPeriod inside a new transaction and commits
 * when the call returns. On an exception it records the message in both error info and log, and
 * marks the transaction for rollback before the finally block closes it.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * 租赁利息明细期间数据更新
 *
 */
public class FaUpdateLeaseInterestDetailServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
		UpgradeResult upgradeResult = new UpgradeResult();

		TXHandle ts = TX.requiresNew();

		try {
			LeaseUtil.upgradeLeaseInterestDetailPeriod();

			ts.commit();
		} catch (Exception e) {
			upgradeResult.setSuccess(false);
			upgradeResult.setErrorInfo(e.getMessage());
			upgradeResult.setLog("interestDetail update failed :" + e.getMessage());

			ts.markRollback();
		} finally {
			ts.close();
		}

		return upgradeResult;
	}

}
