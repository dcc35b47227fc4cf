/*
 * Queues a voucher-building business task for every lease rent settlement whose contract is a row
 * of t_fa_lease_contract_new with fisbak '0'. It runs after the upgrade SQL, and all of its work
 * happens in one new transaction. First it reads the settlement ids, then it removes the ids that
 * already have a 'fa_lease_rent_settle' row in t_gl_businesstask, and finally it batch-inserts the
 * rest under freshly generated task ids. Running it again inserts nothing for settlements that
 * already have a task. Any exception marks the transaction for rollback and is reported through
 * the returned result.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaUpgradeRentSettleToIepService implements IUpgradeService {
    private static final String DB_ROUT_FI = "fi";
    /**
     * Only settlement ids are selected, and they are read as Long so they compare equal to the
     * fentityid values read later.
     */
    private static final String QUERY_ALL_NEW_RENT_SETTLE = "select fid from t_fa_lease_rent_settle where fleasecontractid in (select fid from t_fa_lease_contract_new where fisbak = '0');";
    /**
     * fbusiness and foper are fixed in the statement, so each row binds only the new task id and
     * the settlement id.
     */
    private static final String INSERT_BIZ_TASK = "insert into t_gl_businesstask(fid, fbusiness, foper, fentityid) values (?, 'fa_lease_rent_settle', 'buildvoucher', ?);";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()){
            try {
                //1、查询所有的新增融租结算单
                DBRoute fi = DBRoute.of(DB_ROUT_FI);
                List<Object> rentSettleIds = DB.query(fi, QUERY_ALL_NEW_RENT_SETTLE, new ResultSetHandler<List<Object>>() {
                    @Override
                    public List<Object> handle(ResultSet rs) throws Exception {
                        List<Object> result = new ArrayList<>(16);
                        while (rs.next()) {
                            // The value is stored as a Long rather than the raw column object, so
                            // that removeAll below matches ids by value.
                            result.add(rs.getLong("fid"));
                        }
                        return result;
                    }
                });
                // With no settlements there is nothing to queue, so the method reports success
                // without touching t_gl_businesstask.
                if (rentSettleIds == null || rentSettleIds.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("haven't rent settle, needn't update data.");
                    return result;
                }
                //2、查询融租结算单是否在iep_businesstask表中
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select fentityid from t_gl_businesstask ");
                sqlBuilder.append(" where fbusiness = 'fa_lease_rent_settle' ");
                // appendIn expands into an IN list over every collected id, so only tasks for
                // these settlements are looked up.
                sqlBuilder.appendIn(" and fentityid ", rentSettleIds);
                List<Object> existEntityId = DB.query(fi, sqlBuilder, new ResultSetHandler<List<Object>>() {
                    @Override
                    public List<Object> handle(ResultSet rs) throws Exception {
                        List<Object> result = new ArrayList<>(16);
                        while (rs.next()) {
                            result.add(rs.getLong("fentityid"));
                        }
                        return result;
                    }
                });
                //3、去掉已经处理的数据
                rentSettleIds.removeAll(existEntityId);
                //4、没有再处理的数据，直接返回
                if (rentSettleIds.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("rent settle all in iep_businesstask, needn't update data.");
                    return result;
                }
                //5、批量插入数据
                long[] ids = DB.genLongIds("t_gl_businesstask", rentSettleIds.size());
                List<Object[]> insertParams = new ArrayList<>(ids.length);
                for (int i = 0; i < ids.length; i++) {
                    Object[] param = new Object[2];
                    param[0] = ids[i];
                    param[1] = rentSettleIds.get(i);
                    insertParams.add(param);
                }
                int[] successNum = DB.executeBatch(fi, INSERT_BIZ_TASK, insertParams);
                handle.commit();
                // The logged count is the length of the batch result array, which has one entry
                // per parameter row sent.
                result.setLog("rent settle upgrade success count: " + successNum.length);
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("rent settle upgrade failed :" + e.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }
}
