/*
 * Copies the exchange rate table of each org's main asset book onto that org's purchase bills. It
 * first gathers the distinct orgs that own purchase bills and uses them to build an IN list for
 * the main-book query. It then runs one batch update per (exchange table, org) pair. Everything
 * runs in one new transaction: an empty result from either query ends successfully with no
 * updates, and an exception rolls back and logs the message.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaPurchaseUpgradeExchangeTableService implements IUpgradeService {

	private static final String DB_ROUT_FA = "fa";

	// 查询所有采购单组织
	private static final String QUERY_PURCHASE_ORG = "select distinct  forgid from t_fa_purchasebill;";

	// 查询所有主账簿组织和汇率表
	private static final String QUERY_ASSETBOOK_EXCHANGETABLE = "select forgid,fexchangetableid  from t_fa_assetbook  where fismainbook = '1' and forgid in ";

	// 更新所有采购单的汇率表
	private static final String UPDATE_EXCHANGETABLE = "update t_fa_purchasebill set fexchangetableid = ? where forgid = ? ;";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle h = TX.requiresNew()) {
			try {
				DBRoute fa = DBRoute.of(DB_ROUT_FA);

				// 查询采购单组织
				List<Long> orgList = DB.query(fa, QUERY_PURCHASE_ORG, new ResultSetHandler<List<Long>>() {
					@Override
					public List<Long> handle(ResultSet rs) throws Exception {
						List<Long> rows = new ArrayList<>(16);
						while (rs.next()) {
							rows.add(rs.getLong("forgid"));
						}
						return rows;
					}
				});
				// Without any purchase bills there is nothing to update. Returning here also keeps
				// the IN list below from being built empty.
				if (orgList == null || orgList.isEmpty()) {
					result.setSuccess(true);
					result.setLog("haven't org, needn't update data.");
					return result;
				}
				// 查询主账簿组织和汇率表
				StringBuilder queryExchangetableSql = new StringBuilder(QUERY_ASSETBOOK_EXCHANGETABLE);
				queryExchangetableSql.append("(");
				for (int i = 0; i < orgList.size(); i++) {
					queryExchangetableSql.append(orgList.get(i)).append(",");
				}
				queryExchangetableSql.setLength(queryExchangetableSql.length() - 1);
				queryExchangetableSql.append(")");

				List<Object[]> orgAndExchangetable = DB.query(fa, queryExchangetableSql.toString(),
						new ResultSetHandler<List<Object[]>>() {
							@Override
							public List<Object[]> handle(ResultSet rs) throws Exception {
								List<Object[]> rows = new ArrayList<>(16);
								while (rs.next()) {
									Object[] param = new Object[2];
									// 组织
									param[1] = rs.getLong("forgid");
									// 汇率表
									param[0] = rs.getLong("fexchangetableid");
									rows.add(param);
								}
								return rows;
							}
						});
				// When none of the bill-owning orgs has a main book, no rows come back and the
				// bills are left unchanged.
				if (orgAndExchangetable == null || orgAndExchangetable.isEmpty()) {
					result.setSuccess(true);
					result.setLog("haven't assetbook, needn't update data.");
					return result;
				}
				// 更新采购单
				int[] successNum = DB.executeBatch(fa, UPDATE_EXCHANGETABLE, orgAndExchangetable);
				h.commit();
				result.setLog("purchase update exchangtableid success count :" + successNum.length);
				result.setSuccess(true);
			} catch (Exception ex) {
				result.setSuccess(false);
				result.setErrorInfo(ex.getMessage());
				result.setLog("purchase exchangetable update failed :" + ex.getMessage());
				h.markRollback();
			}
		}
		return result;
	}
}
