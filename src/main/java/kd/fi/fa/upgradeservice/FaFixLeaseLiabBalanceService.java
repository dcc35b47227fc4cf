/*
 * After the upgrade SQL runs, recomputes the original and actual lease liability balances of
 * terminated lease contracts whose termination date is before their end date. It reads those
 * contracts and their termination dates. It then streams their interest-calculation detail lines,
 * ordered by contract and date, folding each contract's lines into two balances and queuing one
 * update per contract. The updates run as one batch in a new transaction, committed only when
 * there is something to write and rolled back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.common.util.DateUtil;

public class FaFixLeaseLiabBalanceService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute faRoute = DBRoute.of("fa");
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 1.查询已终止且提前终止日<到期日的租赁合同
                String queryTerminationContract = "select fid, fleaseterminationdate from t_fa_lease_contract_new where fbizstatus = 'B' and fisbak = '0' and fleaseenddate > fleaseterminationdate and fisexempt = '0';";
                DataSet terminationContract = DB.queryDataSet(getClass().getName(), faRoute, queryTerminationContract);
                List<Object> contractIds = new ArrayList<>(32);
                Map<Long, Date> terminationDateMap = new HashMap<>(32);
                for (Row row : terminationContract) {
                    Long contractId = row.getLong("fid");
                    contractIds.add(contractId);
                    Date terminationDate = row.getDate("fleaseterminationdate");
                    terminationDateMap.put(contractId, terminationDate);
                }
                terminationContract.close();
                // With no contract, the method returns before querying details and without
                // committing, as nothing has been written.
                if (contractIds.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("haven't termination contract, needn't update data.");
                    return result;
                }

                // 2. 查询满足条件的利息计算明细数据
                SqlBuilder queryInterestDetail = new SqlBuilder();
                queryInterestDetail.append("select a.fleasecontractid, b.fdate, b.fendbalance, b.fleaseliabint ");
                queryInterestDetail.append("from t_fa_interest_detail a left join t_fa_interest_detail_e b ");
                queryInterestDetail.append("on a.fid = b.fid ");
                queryInterestDetail.append("where ");
                queryInterestDetail.appendIn("a.fleasecontractid ", contractIds);
                queryInterestDetail.append(" and b.fsourcetype != 'B' ");
                // The sort is required. The loop detects a new contract only when the id changes
                // from the previous row, so unsorted rows would split one contract into several
                // updates. Date order lets later lines build on the termination-day balance.
                queryInterestDetail.append("order by a.fleasecontractid, b.fdate asc;");
                DataSet interestDetail = DB.queryDataSet(getClass().getName(), faRoute, queryInterestDetail);

                // 3. 遍历利息计算明细，同时关注合同id和到期日变化情况，根据变化情况进行合同维度的数据聚合
                List<Object[]> updateParams = new ArrayList<>(contractIds.size());
                // -1 marks that no contract has been seen yet; lastContractId records the contract
                // most recently flushed.
                long lastContractId = -1;
                long curContractId = -1;
                BigDecimal leaseLiabOriBalance = BigDecimal.ZERO;
                BigDecimal leaseLiabBalance = BigDecimal.ZERO;
                for (Row row : interestDetail) {
                    Long contractId = row.getLong("fleasecontractid");
                    if (curContractId == -1) {
                        // 赋值第一个合同id
                        curContractId = contractId;
                    }
                    // A change of id flushes the finished contract's balances, then resets both to
                    // zero for the new one. contractId is a Long compared with a long, so it is
                    // unboxed and compared by value.
                    if (contractId != curContractId) {
                        Object[] param = {leaseLiabOriBalance, leaseLiabBalance, curContractId};
                        updateParams.add(param);
                        lastContractId = curContractId;
                        curContractId = contractId;
                        leaseLiabOriBalance = BigDecimal.ZERO;
                        leaseLiabBalance = BigDecimal.ZERO;
                    }
                    Date terminationDate = terminationDateMap.get(contractId);
                    Date date = row.getDate("fdate");
                    // Lines before the termination date are skipped, so a contract with no line on
                    // or after that date is written with both balances zero.
                    if (DateUtil.compareDate(date, terminationDate) < 0) {
                        // 租赁日期 < 终止日期 不处理
                        continue;
                    } else if (DateUtil.isSameDay(date, terminationDate)) {
                        // On the termination day, both balances restart from that line's end
                        // balance.
                        BigDecimal endBalance = row.getBigDecimal("fendbalance");
                        leaseLiabOriBalance = endBalance;
                        leaseLiabBalance = endBalance;
                    } else {
                        // 租赁日期 > 终止日期
                        // 租赁负债实际余额不变，租赁负债原始余额 = 租赁负债原始余额 + 租赁负债利息
                        BigDecimal leaseLiabInt = row.getBigDecimal("fleaseliabint");
                        // After termination only the original balance grows. An end balance of
                        // 1000 followed by interest of 20 and 15 gives an original balance of 1035
                        // and an actual balance of 1000.
                        leaseLiabOriBalance = leaseLiabOriBalance.add(leaseLiabInt);
                    }
                }
                interestDetail.close();
                // Flushes the last contract, which no change of id ever reaches. With one
                // contract, lastContractId is still -1 and differs from it; with several
                // contracts, it holds the previous one. With no detail lines both are -1, and
                // nothing is added.
                if (lastContractId != curContractId) {
                    /*
                     * 最后一个合同最后循环的时候没有加入需要更新的参数列表里，在此加入。
                     * 意思是假如遍历到最后一条数据了，会跳出循环的第一个if，所以需要在跳出循环后再次判断，看是否需要将该合同对应的信息加入到参数列表里
                     * */
                    Object[] param = {leaseLiabOriBalance, leaseLiabBalance, curContractId};
                    updateParams.add(param);
                }

                if (!updateParams.isEmpty()) {
                    // 4、更新租赁合同上的字段
                    String updateContract = "update t_fa_lease_contract_new set fleaseliaboribalance = ?, fleaseliabbalance = ? where fid = ?;";
                    // Parameter order matches the placeholders: original balance, actual balance,
                    // contract id.
                    int[] successNum = DB.executeBatch(faRoute, updateContract, updateParams);
                    h.commit();
                    result.setLog("contract update success count: " + successNum.length);
                } else {
                    result.setSuccess(true);
                    result.setLog("haven't update params, needn't update data.");
                    return result;
                }
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("contract update failed :" + ex.getMessage());
                h.markRollback();
            }
        }
        return result;
    }

}
