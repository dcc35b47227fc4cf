/*
 * Runs LeaseUtil.upgradeRentSettlePeriod inside a new transaction and commits when it returns. On
 * an exception, the message goes to the error info and log and the transaction is marked for
 * rollback; the finally block always closes it.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * 
 * 租金测算表数据更新
 */
public class FaUpdateLeaseRentSettlePeriodServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
		UpgradeResult upgradeResult = new UpgradeResult();

		TXHandle ts = TX.requiresNew();

		try {
			LeaseUtil.upgradeRentSettlePeriod();

			ts.commit();
		} catch (Exception e) {
			upgradeResult.setSuccess(false);
			upgradeResult.setErrorInfo(e.getMessage());
			upgradeResult.setLog("rent_settle update failed :" + e.getMessage());

			ts.markRollback();
		} finally {
			ts.close();
		}

		return upgradeResult;
	}

}
