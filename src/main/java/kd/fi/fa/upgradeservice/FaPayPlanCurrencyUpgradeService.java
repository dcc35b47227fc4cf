/*
 * Copies each lease contract's currency onto the payment plan rows whose currency is still 0, as
 * an upgrade step run after the upgrade SQL. A join query collects one (contract id, contract
 * currency) pair per unset plan row. Duplicate contracts are dropped, and one batch update per
 * contract runs inside a new transaction. That transaction commits on success and is marked for
 * rollback, with the exception message recorded, on any error.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 租赁合同付款计划表的币种字段按合同币种赋值
 */
public class FaPayPlanCurrencyUpgradeService implements IUpgradeService {

	private static DBRoute fa = DBRoute.of("fa");

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle h = TX.requiresNew()) {
			try {
				StringBuilder sql = new StringBuilder("select a.fid,a.fcurrencyid from t_fa_lease_contract_new a, t_fa_lease_pay_plan b ");
				sql.append("where a.fid=b.fid ");
				sql.append("and b.fcurrencyid = 0");
				// The join yields one row per matching plan row. A contract with three unset plan
				// rows therefore comes back three times with the same currency.
				List<Object[]> leaseColl = DB.query(fa, sql.toString(), new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet resultSet) throws Exception {
						List<Object[]> rows = new ArrayList<>(16);
						while (resultSet.next()) {
							Object[] param = new Object[2];
							param[0]=resultSet.getLong("fid");
							param[1]=resultSet.getLong("fcurrencyid");
							rows.add(param);
						}
						return rows;
					}
				});
				// With no unset plan rows there is nothing to write, so the result is returned
				// before any update or commit.
				if(leaseColl == null || leaseColl.isEmpty()){
					return result;
				}
				// Only the first pair per fid is kept, because a single "where fid = ?" update
				// already covers every plan row of that contract.
				Set<Long> leaseSet=new HashSet<>();
				List<Object[]> updateParams=new ArrayList<>(leaseColl.size());
				leaseColl.forEach(lease->{
					Long id = (Long)lease[0];
					if(leaseSet.contains(id)){
						return ;
					}
					leaseSet.add(id);
					Object[] param=new Object[2];
					// The parameters are reordered to (currency, fid) to match the placeholder
					// order of the update statement.
					param[0]=lease[1];
					param[1]=lease[0];
					updateParams.add(param);
				});
				DB.executeBatch(fa,"update t_fa_lease_pay_plan set fcurrencyid = ? where fid = ?",updateParams);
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
