/*
 * Before the upgrade SQL runs, moves each depreciation summary's business date into the start and
 * end dates of its accounting period. It loads every period's date range from t_bd_period into a
 * map keyed by id. It then scans t_fa_depre and batches an update for each row whose date is not
 * strictly between the bounds. All of this runs in one new transaction that is rolled back on any
 * exception.
 */
package kd.fi.fa.upgradeservice;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaDepreUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.requiresNew()) {
            try {
                DBRoute fa = DBRoute.of("fa");
                //查询所有期间信息
                String periodSQL = "select t.fid , t.fbegindate , t.fenddate from t_bd_period t";
                // The period map is filled completely before the second query, because that
                // query's handler looks up each summary's period in it.
                Map<String, Date[]> periodResult = DB.query(fa, periodSQL, new ResultSetHandler<Map<String, Date[]>>() {
                    @Override
                    public Map<String, Date[]> handle(ResultSet rs) throws Exception {
                        Map<String, Date[]> resultMap = new HashMap<>(8);
                        while (rs.next()) {
                            resultMap.put(rs.getString("fid"), new Date[]{rs.getDate("fbegindate"), rs.getDate("fenddate")});
                        }
                        return resultMap;
                    }
                });
                //所有本步骤之前创建的折旧汇总
                String depreSQL = "select t.fid, t.fperiodid, t.fbizdate from t_fa_depre t";
                List<Object[]> paramList = DB.query(fa, depreSQL, new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> paramList = new ArrayList<Object[]>(30);
                        while (rs.next()) {
                            Date bizDate = rs.getDate("fbizdate");
                            String periodId = rs.getString("fperiodid");
                            Date[] range = periodResult.get(periodId);
                            // Dates strictly inside the range need no change and are skipped.
                            if (range[0].before(bizDate) && range[1].after(bizDate)) {
                                continue;
                            }
                            // Out-of-range dates are clamped to the nearer bound: for a period
                            // running from day 1 to day 31, a date in the following month becomes
                            // day 31. A date equal to either bound passes both clamps and is
                            // written back unchanged.
                            if (bizDate.before(range[0])) {
                                bizDate = range[0];
                            } else if (bizDate.after(range[1])) {
                                bizDate = range[1];
                            }
                            // Parameter order matches the update's placeholders: the new date
                            // first, then the fid.
                            paramList.add(new Object[]{bizDate, rs.getLong("fid")});
                        }
                        return paramList;
                    }
                });
                // The batch runs only when at least one row needs changing; the commit still runs
                // either way.
                if (paramList.size() > 0) {
                    String sql = "update t_fa_depre set fbizdate = ? where fid = ? ";
                    DB.executeBatch(fa, sql, paramList);
                }
                //提交事务
                h.commit();
            } catch (Exception ex) {
                // On failure all updates are rolled back and the message goes into both the error
                // info and the log.
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("fa update t_fa_depre faild :" + ex.getMessage());
                h.markRollback();
            }
        }
        return result;
    }
}
