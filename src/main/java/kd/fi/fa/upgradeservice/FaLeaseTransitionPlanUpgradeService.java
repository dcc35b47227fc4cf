/*
 * Recomputes the lease term start date and the transition plan for every lease contract in one
 * pass. Each row's term start date is its free-lease start date when present, otherwise its lease
 * start date. LeaseUtil.isStockContract then decides from that date and the exempt flag whether
 * the plan is TransitionPlan.B or an empty string. The rows are written back in a single batch
 * inside a new transaction.
 */
package kd.fi.fa.upgradeservice;

import java.sql.Date;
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
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * <h3>租赁合同过渡方案升级服务</h3>
 */
public class FaLeaseTransitionPlanUpgradeService implements IUpgradeService {

    /**
     * fa业务库路由
     */
    private static final String DB_ROUT_FA = "fa";

    /**
     * 查询所有的租赁合同
     */
    private static final String QUERY_ALL_LEASE_CONTRACT = "SELECT FID, FLEASESTARTDATE, FFREELEASESTARTDATE, FISEXEMPT FROM T_FA_LEASE_CONTRACT_NEW;";

    /**
     * 修复租赁合同中的租赁期开始日、过渡方案
     */
    private static final String UPDATE_LEASE_CONTRACT = "UPDATE T_FA_LEASE_CONTRACT_NEW SET FLEASETERMSTARTDATE = ?, FTRANSITIONPLAN = ? WHERE FID = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle handle = TX.requiresNew()){
            try {
                // The route is built here from the fa key and shared by the query and the batch
                // update.
                DBRoute fa = DBRoute.of(DB_ROUT_FA);
                // 查询所有租赁合同，计算租赁期开始日和过渡方案
                List<Object[]> updateDatas = DB.query(fa, QUERY_ALL_LEASE_CONTRACT, new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> result = new ArrayList<>(16);
                        while(rs.next()){
                            Date leaseStartDate = rs.getDate("FLEASESTARTDATE");
                            Date freeLeaseStartDate = rs.getDate("FFREELEASESTARTDATE");
                            Date leaseTermStartDate;
                            // Example: a contract with a free-lease start date takes that date as
                            // its term start date even when its lease start date also exists.
                            if(freeLeaseStartDate != null){
                                leaseTermStartDate = freeLeaseStartDate;
                            } else {
                                leaseTermStartDate = leaseStartDate;
                            }
                            // Contracts with no lease start date are skipped even when they carry
                            // a free-lease start date, so their columns stay as they are.
                            if(leaseStartDate == null){
                                continue;
                            }
                            boolean isExempt = rs.getBoolean("FISEXEMPT");
                            boolean isStock = LeaseUtil.isStockContract(leaseTermStartDate, isExempt);
                            Object[] param = new Object[3];
                            param[0] = leaseTermStartDate;
                            // A non-stock contract gets an empty string, not null, as its
                            // transition plan.
                            param[1] = isStock ? TransitionPlan.B.name() : "";
                            param[2] = rs.getLong("FID");
                            result.add(param);
                        }
                        return result;
                    }
                });
                // An empty list means the table is empty or every row lacked a lease start date;
                // nothing is committed then.
                if(updateDatas == null || updateDatas.isEmpty()){
                    result.setSuccess(true);
                    result.setLog("haven't lease contract need update.");
                } else {
                    int[] successNum = DB.executeBatch(fa, UPDATE_LEASE_CONTRACT, updateDatas);
                    handle.commit();
                    // The count is the length of the batch result array, one element per contract
                    // sent.
                    result.setLog("lease contract update success count: " + successNum.length);
                    result.setSuccess(true);
                }
            } catch (Exception ex){
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("lease contract update failed :" + ex.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }

}
