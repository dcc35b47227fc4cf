/*
 * Runs the card split data upgrade after the SQL step, but only once deployment records show the
 * asset policy script has run. The check comes first and returns a failed result if the script is
 * missing. After that, an exception from the upgrade service also turns the result into a failure,
 * with the stack trace as its message.
 */
package kd.fi.fa.upgradeservice.card;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.service.FaServiceFactory;
import kd.fi.fa.service.upgrade.DataUpgradeService;

public class FinCardManageSplitUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();

		// 升级前置校验 资产政策已升级完成
		if (!checkAssetPolicyUpgraded()) {
			result.setSuccess(false);
			result.setErrorInfo(ResManager.loadKDString("升级前校验失败：资产政策未升级完成。",
					"FinCardManageSplitUpgrade_1", "fi-fa-upgradeservice"));
			return result;
		}

		try {
			// The service is fetched by name and cast. A failed lookup or cast throws inside the
			// try, so it is reported the same way as an upgrade error.
			DataUpgradeService upService = (DataUpgradeService) FaServiceFactory.getService("FinCardManageSplitUpService");
			upService.upgrade();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorInfo("FA_UPGRADE_FinAssetCate_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}

		return result;
	}

	private boolean checkAssetPolicyUpgraded() {
		// 校验资产政策脚本是否执行完成
        String scriptName ="1.5.340_fa_up_policy.sql";
		String sql = String.format(
				"select ffilename from t_bas_deployinfodetail where ffilename in ('%s')",
				scriptName);
		// Any row naming the script counts as done, because hasNext only asks whether at least one
		// row exists. The try-with-resources closes the data set before the value is returned.
		try (DataSet dataSet = DB.queryDataSet(FinCardManageSplitUpgrade.class.getName(), DBRoute.meta,sql)) {
			return dataSet.hasNext();
		}
	}
}
