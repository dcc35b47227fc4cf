/*
 * Switches the code rules for the fa_card_real business object, but only while no real-card record
 * exists. In that case all of its rules are disabled and three fixed rules are enabled, in one new
 * transaction that rolls back on error.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaRealCardCodeRuleUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle h = TX.requiresNew()) {
			try {
				//查询是否生成过卡片实物
				Boolean hasCard = DB.query(DBRoute.of("fa"), "select fid from t_fa_card_real", ResultSet::next);
				// Rules are disabled first and enabled second, so any listed rule that also
				// belongs to fa_card_real still ends up enabled. When cards already exist, no rule
				// is changed and the transaction simply commits.
				if (!hasCard) {
					//关闭卡片实物的编码规则
					DB.execute(DBRoute.base, "update t_cr_coderule set fenable = '0' where fbizobjectid = 'fa_card_real'");
					// 开启指定的编码规则
					DB.execute(DBRoute.base, "update t_cr_coderule set fenable = '1' where fid in ('3Q6TJHFKC6QM', '3Q6SZ=ME63QO', '3Q6TS2SQNTRQ')");
				}
				h.commit();
			} catch (Exception ex) {
				result.setSuccess(false);
				result.setErrorInfo(ex.getMessage());
				result.setLog(ex.getMessage());
				h.markRollback();
			}
		}
		return result;
	}
}
