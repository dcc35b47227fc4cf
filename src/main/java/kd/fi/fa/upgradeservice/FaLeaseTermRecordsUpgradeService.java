/*
 * Back-fills lease termination records for terminated lease contracts that have none yet. It first
 * collects contracts that already have a non-undone record, then reads terminated, non-backup
 * contracts and builds one TermRecords per remaining contract. Amortization date and period come
 * from the contract's clear bill when it has one; otherwise they come from the termination date
 * and the period found for its organisation. Renewal contracts supply a renewal end date. All
 * records are inserted in one batch inside a new transaction, and the two maps cache period
 * lookups across contracts.
 */
package kd.fi.fa.upgradeservice;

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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.utils.FaFindPeriodHelper;

public class FaLeaseTermRecordsUpgradeService implements IUpgradeService {

    /**
     * 算法唯一Key
     */
    private static final String ALGO_KEY = FaLeaseTermRecordsUpgradeService.class.getName();

    /**
     * fa业务库路由
     */
    private static final DBRoute DB_ROUT_FA = DBRoute.of("fa");

    /**
     * 期间帮助类
     */
    private final Map<Long, FaFindPeriodHelper> findPeriodHelperMap = new HashMap<>(16);

    /**
     * Maps organisation id to period type id. It is filled all at once from t_fa_lease_init on the
     * first cache miss.
     */
    private final Map<Long, Long> periodTypeIdMap = new HashMap<>(16);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle handle = TX.requiresNew()){
            try {
                // 开始升级
                upgrade();
                result.setLog("lease termination records update success");
                handle.commit();
                result.setSuccess(true);
            } catch (Exception ex){
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("lease termination records update failed :" + ex.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }

    private void upgrade(){
        // 0. 获取已有终止或终止变更的租赁合同
        String queryExistTermRecords = "select fid, fleasecontractid from t_fa_lease_term_records where fundotermination = '0';";
        // The rows are read once in the loop below, only to collect contract ids.
        DataSet existTermRecordsDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUT_FA, queryExistTermRecords);
        Set<Long> hasTermRecordsContractIdSet = new HashSet<>(16);
        // Records inserted below also carry fundotermination '0', so a second run finds them here
        // and inserts nothing again for those contracts.
        for(Row row : existTermRecordsDataSet){
            Long leaseContractId = row.getLong("fleasecontractid");
            // 已有终止数据的合同，排除升级，防止重复添加
            hasTermRecordsContractIdSet.add(leaseContractId);
        }
        existTermRecordsDataSet.close();

        // 1. 查找已终止的租赁合同
        String queryTerminationContractSql = "select fid, forgid, fleaseterminationdate, frenewalcontractid, fclearbillid, fmodifierid, fmodifytime from t_fa_lease_contract_new where fisbak = '0' and fbizstatus = 'B';";
        // Status 'B' with fisbak '0' selects the contracts treated here as terminated and leaves
        // backup rows out.
        DataSet terminationContractDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUT_FA, queryTerminationContractSql);
        List<Object> clearBillIdList = new ArrayList<>(10);
        Map<Long, Long> contractClearBillMap = new HashMap<>(16);
        List<Object> renewalContractIdList = new ArrayList<>(10);
        Map<Long ,Long> renewalContractMap = new HashMap<>(16);
        List<TermRecords> termRecordsList = new ArrayList<>(10);
        for(Row row : terminationContractDataSet){
            Long leaseContractId = row.getLong("fid");
            if (hasTermRecordsContractIdSet.contains(leaseContractId)) {
                continue;
            }
            Date leaseTerminationDate = row.getDate("fleaseterminationdate");
            Long renewalContractId = row.getLong("frenewalcontractid");
            Long clearBillId = row.getLong("fclearbillid");
            Long modifierId = row.getLong("fmodifierid");
            Date modifyTime = row.getDate("fmodifytime");
            // The modifier id and modify time are handed to TermRecords; the insert takes the
            // operator user and date from the record's getters.
            TermRecords termRecords = new TermRecords(leaseContractId, leaseTerminationDate, modifierId, modifyTime);
            termRecordsList.add(termRecords);
            // 2. 查找转续租合同是否有值，如果有则记录续租合同ID
            if (renewalContractId != 0) {
                renewalContractIdList.add(renewalContractId);
                renewalContractMap.put(leaseContractId, renewalContractId);
            }
            // 3. 查找清理单是否有值，如果有则记录清理单ID
            if(clearBillId != 0){
                clearBillIdList.add(clearBillId);
                contractClearBillMap.put(leaseContractId, clearBillId);
            } else {
                // Without a clear bill, the termination date doubles as the amortization date, and
                // its period is found through the organisation's period type.
                termRecords.setAmortizationDate(leaseTerminationDate);
                Long orgId = row.getLong("forgid");
                Long amortizationPeriodId = findPeriodId(orgId, leaseTerminationDate);
                termRecords.setAmortizationPeriodId(amortizationPeriodId);
            }
        }
        terminationContractDataSet.close();
        // 4. 查询清理单Id的所有清理单，则查出摊销日期和摊销期间、变更方式
        if(!clearBillIdList.isEmpty()){
            SqlBuilder queryClearBillSql = new SqlBuilder();
            queryClearBillSql.append("select fid, fcleardate, fclearperiodid, fchangemodeid from t_fa_clrbill where ");
            // appendIn builds the IN list from the collected ids; the list is non-empty here
            // because of the check above.
            queryClearBillSql.appendIn(" fid ", clearBillIdList);
            DataSet clearBillDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUT_FA, queryClearBillSql);
            Map<Long, ClearBill> clearBillMap = new HashMap<>(16);
            for(Row row : clearBillDataSet){
                Long id = row.getLong("fid");
                Date clearDate = row.getDate("fcleardate");
                Long clearPeriodId = row.getLong("fclearperiodid");
                Long changeModeId = row.getLong("fchangemodeid");
                ClearBill clearBill = new ClearBill(id, clearDate, clearPeriodId, changeModeId);
                clearBillMap.put(id, clearBill);
            }
            clearBillDataSet.close();
            if(!clearBillMap.isEmpty()){
                // 查询到租赁合同对应的摊销信息
                for (TermRecords records : termRecordsList){
                    Long clearBillId = contractClearBillMap.get(records.getLeaseContractId());
                    if(clearBillId == null){
                        continue;
                    }
                    ClearBill clearBill = clearBillMap.get(clearBillId);
                    if(clearBill == null){
                        continue;
                    }
                    records.setAmortizationDate(clearBill.getClearDate());
                    records.setAmortizationPeriodId(clearBill.getClearPeriodId());
                    records.setChangeModeId(clearBill.getChangeModeId());
                }
            }
        }
        // 5. 查询转续租合同，则查出租赁期限结束日期
        if(!renewalContractIdList.isEmpty()){
            SqlBuilder queryRenewalContractSql = new SqlBuilder();
            queryRenewalContractSql.append("select fid, fleaseenddate from t_fa_lease_contract_new where ");
            queryRenewalContractSql.appendIn(" fid ", renewalContractIdList);
            DataSet renewalContractDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUT_FA, queryRenewalContractSql);
            Map<Long, Date> renewalEndDateMap = new HashMap<>(16);
            for(Row row : renewalContractDataSet){
                Long id = row.getLong("fid");
                Date leaseEndDate = row.getDate("fleaseenddate");
                renewalEndDateMap.put(id, leaseEndDate);
            }
            renewalContractDataSet.close();
            if(!renewalEndDateMap.isEmpty()){
                // 查询到租赁合同对应的续租结束日期
                for (TermRecords records : termRecordsList){
                    Long renewalContractId = renewalContractMap.get(records.getLeaseContractId());
                    if(renewalContractId == null){
                        continue;
                    }
                    // A renewal contract absent from the query result gives a null renewal end
                    // date.
                    records.setRenewalEndDate(renewalEndDateMap.get(renewalContractId));
                }
            }
        }
        // 6. 根据获取到的数据, 批量添加终止单数据
        if(termRecordsList.isEmpty()){
            return;
        }
        // One generated id is made per record and consumed in list order through the counter i.
        long[] ids =  DB.genLongIds("famortizationperiodid", termRecordsList.size());
        // The ten columns are filled in this same order by the param array below.
        String insertRecordsSql = "INSERT INTO t_fa_lease_term_records (fid, fleasecontractid, fleaseterminationdate, fchangemodeid, frenewalenddate, ftermoperuserid, fundotermination, famortizationdate, famortizationperiodid, ftermoperdate) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object[]> paramList = new ArrayList<>(10);
        int i = 0;
        for(TermRecords records : termRecordsList){
            Object[] param = new Object[10];
            param[0] = ids[i++];
            param[1] = records.getLeaseContractId();
            param[2] = records.getLeaseTerminationDate();
            param[3] = records.getChangeModeId();
            param[4] = records.getRenewalEndDate();
            param[5] = records.getTermOperUserId();
            param[6] = "0";
            param[7] = records.getAmortizationDate();
            param[8] = records.getAmortizationPeriodId();
            param[9] = records.getTermOperDate();
            paramList.add(param);
        }
        if(!paramList.isEmpty()){
            DB.executeBatch(DB_ROUT_FA, insertRecordsSql, paramList);
        }
    }

    /**
     * Resolves the period containing the date in two steps: organisation to period type, then a
     * FaFindPeriodHelper cached per period type.
     */
    private Long findPeriodId(long orgId, Date date){
        Long periodTypeId = getPeriodTypeId(orgId);
        // computeIfAbsent keys on the period type id, so organisations sharing a period type share
        // one helper, built once.
        FaFindPeriodHelper helper = findPeriodHelperMap.computeIfAbsent(periodTypeId, v -> new FaFindPeriodHelper(periodTypeId));
        return helper.findPeriodIdByDate(date);
    }

    private Long getPeriodTypeId(long orgId){
        // An organisation absent from t_fa_lease_init is never cached, so each call for it reloads
        // the whole table and returns null.
        if(periodTypeIdMap.containsKey(orgId)){
            return periodTypeIdMap.get(orgId);
        }
        String queryLeaseInitSql = "select fid, forgid, fperiodtypeid from t_fa_lease_init;";
        DataSet leaseInitDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUT_FA, queryLeaseInitSql);
        for(Row row : leaseInitDataSet){
            Long orgIdQuery = row.getLong("forgid");
            Long periodTypeId = row.getLong("fperiodtypeid");
            periodTypeIdMap.put(orgIdQuery, periodTypeId);
        }
        return periodTypeIdMap.get(orgId);
    }

    /**
     * One termination record to insert. The ids not yet known stay 0, as an empty reference is
     * stored; the dates stay null.
     */
    static class TermRecords {
        private final Long leaseContractId;
        private final Date leaseTerminationDate;
        private final Long termOperUserId;
        private final Date termOperDate;
        private Date amortizationDate;
        private Long amortizationPeriodId = 0L;
        private Long changeModeId = 0L;
        private Date renewalEndDate;

        public TermRecords(Long leaseContractId, Date leaseTerminationDate, Long termOperUserId, Date termOperDate) {
            this.leaseContractId = leaseContractId;
            this.leaseTerminationDate = leaseTerminationDate;
            this.termOperUserId = termOperUserId;
            this.termOperDate = termOperDate;
        }

        public Long getLeaseContractId() {
            return leaseContractId;
        }

        public Date getLeaseTerminationDate() {
            return leaseTerminationDate;
        }

        public Long getTermOperUserId() {
            return termOperUserId;
        }

        public Date getTermOperDate() {
            return termOperDate;
        }

        public Date getAmortizationDate() {
            return amortizationDate;
        }

        public void setAmortizationDate(Date amortizationDate) {
            this.amortizationDate = amortizationDate;
        }

        public Long getAmortizationPeriodId() {
            return amortizationPeriodId;
        }

        public void setAmortizationPeriodId(Long amortizationPeriodId) {
            this.amortizationPeriodId = amortizationPeriodId;
        }

        public Long getChangeModeId() {
            return changeModeId;
        }

        public void setChangeModeId(Long changeModeId) {
            this.changeModeId = changeModeId;
        }

        public Date getRenewalEndDate() {
            return renewalEndDate;
        }

        public void setRenewalEndDate(Date renewalEndDate) {
            this.renewalEndDate = renewalEndDate;
        }
    }

    /**
     * The amortization data of a clear bill.
     */
    static class ClearBill {
        private final Long id;
        private final Date clearDate;
        private final Long clearPeriodId;
        private final Long changeModeId;

        public ClearBill(Long id, Date clearDate, Long clearPeriodId, Long changeModeId) {
            this.id = id;
            this.clearDate = clearDate;
            this.clearPeriodId = clearPeriodId;
            this.changeModeId = changeModeId;
        }

        public Date getClearDate() {
            return clearDate;
        }

        public Long getClearPeriodId() {
            return clearPeriodId;
        }

        public Long getChangeModeId() {
            return changeModeId;
        }
    }
}
