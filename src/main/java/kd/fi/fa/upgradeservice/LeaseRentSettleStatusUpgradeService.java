/*
 * Fills frentsettlestatus for every lease contract in t_fa_lease_contract_new. upgrade reads the
 * master rows and checks, in batches, which contracts have rent settlements and which have pay
 * plan rows. It then decides per contract whether a rent settlement is needed and writes one
 * status per master id to every row sharing that fmasterid. The whole run is one new transaction,
 * committed only if upgrade returns normally. An exception rolls back and stores the stack trace
 * in the result's error info.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;

public class LeaseRentSettleStatusUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog("kd.fi.fa.upgradeservice.LeaseRentSettleStatusUpgradeService");
    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.requiresNew()) {
            try {
                upgrade();
                h.commit();
                result.setSuccess(true);
            } catch (Exception e) {
                h.markRollback();
                result.setSuccess(false);
                LOG.info("FAUPGRADE_RENTSETTLESTATUS_ERROR");
                result.setErrorInfo("FAUPGRADE_RENTSETTLESTATUS_ERROR " + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }

    /**
     * 初始化融租合同的“租金结算单状态”字段
     */
    private void upgrade() {
        String leaseContractSql = "select fid, fisexempt, fleaseliab, fsourcetype, finitconfirmdate, fsysswitchdate " +
                "from t_fa_lease_contract_new where fid = fmasterid";
        List<LeaseContractTemp> tempList = DB.query(FA, leaseContractSql, resultSet -> {
            List<LeaseContractTemp> list = new ArrayList<>(256);
            while (resultSet.next()) {
                Long id = resultSet.getLong("fid");
                String isExempt = resultSet.getString("fisexempt");
                BigDecimal leaseLiab = resultSet.getBigDecimal("fleaseliab");
                String sourceType = resultSet.getString("fsourcetype");
                Date intDetailBeginDate;
                // Source type A takes finitconfirmdate as the start date and every other type
                // takes fsysswitchdate; the date is only used for exempt contracts.
                if (LeaseContractSourceType.A.name().equals(sourceType)) {
                    intDetailBeginDate = resultSet.getDate("finitconfirmdate");
                } else {
                    intDetailBeginDate = resultSet.getDate("fsysswitchdate");
                }
                list.add(new LeaseContractTemp(id, isExempt, leaseLiab, intDetailBeginDate));
            }
            return list;
        });
        Object[] ids = tempList.stream().map(LeaseContractTemp::getId).distinct().toArray();
        List<Object> tempIds = new ArrayList<>(1000);
        Set<Long> leaseContractIds4RentSettle = new HashSet<>(ids.length);
        Set<Long> leaseContractIds4PayPlan = new HashSet<>(ids.length);
        int i = 0;
        for (Object id : ids) {
            tempIds.add(id);
            i++;
            // Ids go to the IN queries 1000 at a time; for example, 2500 ids give two calls inside
            // the loop and a final call with 500 after it.
            if (i == 1000) {
                getLeaseContract4RentSettle(tempIds, leaseContractIds4RentSettle);
                getLeaseContract4PayPlan(tempIds, leaseContractIds4PayPlan);
                tempIds.clear();
                i = 0;
            }
        }
        // This sends the partial last batch, and is skipped when the id count is zero or an exact
        // multiple of 1000.
        if (!tempIds.isEmpty()) {
            getLeaseContract4RentSettle(tempIds, leaseContractIds4RentSettle);
            getLeaseContract4PayPlan(tempIds, leaseContractIds4PayPlan);
        }
        Map<Long, String> idToStatusMap = new HashMap<>(tempList.size());
        for (LeaseContractTemp leaseContractTemp : tempList) {
            boolean needRentSettle = checkLeaseNeedRentSettle(leaseContractTemp, leaseContractIds4PayPlan);
            Long id = leaseContractTemp.getId();
            // Status C means a settlement is needed and one exists, A means one is needed but none
            // exists, and B means none is needed.
            if (needRentSettle) {
                if (leaseContractIds4RentSettle.contains(id)) {
                    idToStatusMap.put(id, LeaseContractRentSettleStatus.C.name());
                } else {
                    idToStatusMap.put(id, LeaseContractRentSettleStatus.A.name());
                }
            } else {
                idToStatusMap.put(id, LeaseContractRentSettleStatus.B.name());
            }
        }
        List<Object[]> list = new ArrayList<>(idToStatusMap.size());
        for (Map.Entry<Long, String> idToStatus : idToStatusMap.entrySet()) {
            Long id = idToStatus.getKey();
            String status = idToStatus.getValue();
            // The parameters are ordered status first and then id, matching the two placeholders
            // of the update.
            list.add(new Object[]{status, id});
        }
        if (!list.isEmpty()) {
            DB.executeBatch(FA, "update t_fa_lease_contract_new set frentsettlestatus = ? where fmasterid = ?", list);
        }
    }

    /**
     * 通过融租合同ids，返回存在租金结算单的融租合同ids
     * @param ids ids
     * @param leaseContractIds 融租合同ids
     */
    private void getLeaseContract4RentSettle(List<Object> ids, Set<Long> leaseContractIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendIn("select fleasecontractid from t_fa_lease_rent_settle where fleasecontractid ", ids);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, sqlBuilder);
        DataSet distinct = dataSet.distinct();
        for (Row row : distinct) {
            leaseContractIds.add(row.getLong("fleasecontractid"));
        }
        dataSet.close();
        distinct.close();
    }

    /**
     * 通过融租合同ids，返回存在租金付款计划的融租合同ids
     * @param ids ids
     * @param leaseContractIds 融租合同ids
     */
    private void getLeaseContract4PayPlan(List<Object> ids, Set<Long> leaseContractIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // t_fa_lease_pay_plan.fid is matched against contract ids, so plan rows are found by the
        // contract's own id.
        sqlBuilder.appendIn("select fid from t_fa_lease_pay_plan where fid ", ids);
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, sqlBuilder);
        DataSet distinct = dataSet.distinct();
        for (Row row : distinct) {
            leaseContractIds.add(row.getLong("fid"));
        }
        dataSet.close();
        distinct.close();
    }

    /**
     * 判断融租合同是否需要生成租金结算单
     * @param leaseContractTemp 参数
     * @param hasPayPlanLeaseIds 付款计划的融租合同id
     * @return 融租合同true/false
     */
    private boolean checkLeaseNeedRentSettle(LeaseContractTemp leaseContractTemp, Set<Long> hasPayPlanLeaseIds) {
        String isExempt = leaseContractTemp.getIsExempt();
        Long id = leaseContractTemp.getId();
        // 非短期、非低价租赁：租赁负债非零且存在付款计划
        if ("0".equals(isExempt)) {
            BigDecimal leaseLiab = leaseContractTemp.getLeaseLiab();
            // Both null and any value comparing equal to zero, such as 0.00, count as having no
            // lease liability.
            if (leaseLiab == null || BigDecimal.ZERO.compareTo(leaseLiab) == 0) {
                return false;
            }
            return hasPayPlanLeaseIds.contains(id);
        } else {
            // 豁免租赁：起始日期后存在核算分类为A的付款计划
            Date intDetailBeginDate = leaseContractTemp.getIntDetailBeginDate();
            String payRuleSql = "select a.fid from t_fa_lease_pay_plan a " +
                    "left join t_fa_payment_item b on a.fpayitemid = b.fid " +
                    " where a.fid = ? and a.fplanpaydate >= ? and b.faccountingclass = 'A'";
            // This issues one query per exempt contract, unlike the batched lookups used for the
            // other checks.
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FA, payRuleSql, new Object[]{id, intDetailBeginDate});
            boolean needRentSettle = !dataSet.isEmpty();
            dataSet.close();
            return needRentSettle;
        }
    }

    /**
     * Holds the four values upgrade needs from each master contract row, with the start date
     * already chosen by source type.
     */
    static class LeaseContractTemp {
        private final Long id;
        private final String isExempt;
        private final BigDecimal leaseLiab;
        private final Date intDetailBeginDate;

        public LeaseContractTemp(Long id, String isExempt, BigDecimal leaseLiab, Date intDetailBeginDate) {
            this.id = id;
            this.isExempt = isExempt;
            this.leaseLiab = leaseLiab;
            this.intDetailBeginDate = intDetailBeginDate;
        }

        public Long getId() {
            return id;
        }

        public String getIsExempt() {
            return isExempt;
        }

        public BigDecimal getLeaseLiab() {
            return leaseLiab;
        }

        public Date getIntDetailBeginDate() {
            return intDetailBeginDate;
        }
    }

}
