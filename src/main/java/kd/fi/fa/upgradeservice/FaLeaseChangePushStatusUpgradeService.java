/*
 * Sets the push status of every audited lease change bill (status 'C') to 'C' when a change bill
 * in t_fa_changebill already names it as its source, or to 'B' when the checks decide that nothing
 * needs to be pushed. The entry method loads the audited bills and their before and after contract
 * ids, queryHasPushBill splits off the already pushed ones, and queryLeaseChangeItem groups the
 * change items of the rest. A mapping check and checkLeaseChangeNeedPush then fill the no-push
 * set, and updateLeaseChangePushStatus writes both sets. All of this runs in one new transaction
 * that is rolled back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Tuple;

/**
 * 统一版本升级：将已审核租赁变更单的推单状态设置为“已推单”或“不推单”
 */
public class FaLeaseChangePushStatusUpgradeService implements IUpgradeService {
    /**
     * Route to the "fa" database, which every query and update in this class uses.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // A new transaction, so both status updates commit or roll back together and apart from
        // any outer transaction; try-with-resources closes the handle.
        try (TXHandle handle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            try {
                // Change bill id to a pair of (before contract id, after contract id), read later
                // by the special-item checks.
                Map<Long, Tuple<Long, Long>> changeId2BefLeaseId2AftLeaseId = new HashMap<>(512);
                // Typed List<Object> so it can be passed straight to SqlBuilder.appendIn;
                // queryHasPushBill later shrinks it in place.
                List<Object> leaseChangeIds = new ArrayList<>(512);
                // 查询已审核的租赁变更单
                queryAuditLeaseChangeBill(changeId2BefLeaseId2AftLeaseId, leaseChangeIds);
                // 没有已审核的租赁变更单则不处理
                if (leaseChangeIds.isEmpty()) {
                    // Nothing has been written, so the result goes back without a commit.
                    return result;
                }

                Set<Long> alreadyPushIds = new HashSet<>(leaseChangeIds.size(), 1);
                // 排除已推单的
                queryHasPushBill(leaseChangeIds, alreadyPushIds);
                // 全部已推单，只更新已推单状态
                if (leaseChangeIds.isEmpty()) {
                    // A null no-push set is skipped by updateLeaseChangePushStatus, so only the
                    // 'C' update runs.
                    updateLeaseChangePushStatus(alreadyPushIds, null);
                    return result;
                }

                // 查询租赁变更单的变更项
                Map<Long, Set<Long>> changeId2ChangeItemIds = queryLeaseChangeItem(leaseChangeIds);
                // 查询存在映射数据的变更项
                String queryChangeItemMapping = "select fleaseitemid from t_fa_change_mapping";
                // Reads the whole mapping table, not filtered by bill, so any change item with at
                // least one mapping row counts as mapped.
                DataSet changeItemMappingDataSet = DB.queryDataSet("query change item mapping:", FA, queryChangeItemMapping);
                Set<Long> existsMappingChangeItemIds = new HashSet<>(16, 1);
                while (changeItemMappingDataSet.hasNext()) {
                    existsMappingChangeItemIds.add(changeItemMappingDataSet.next().getLong("fleaseitemid"));
                }
                changeItemMappingDataSet.close();

                // 查询特殊项：payruleentryentity, leaseenddate
                String queryPayRuleChangeItem = "select fid, fnumber from t_fa_change_item "
                        + "where fnumber in ('payruleentryentity', 'leaseenddate')";
                // Collects the ids of the two special change items by their fnumber.
                DataSet payRuleChangeItemDataSet = DB.queryDataSet("query pay rule change item:", FA, queryPayRuleChangeItem);
                Set<Long> specialChangeItemIds = new HashSet<>(4);
                while (payRuleChangeItemDataSet.hasNext()) {
                    specialChangeItemIds.add(payRuleChangeItemDataSet.next().getLong("fid"));
                }
                payRuleChangeItemDataSet.close();

                Set<Long> noPushDownIds = new HashSet<>(leaseChangeIds.size());
                Set<Long> needCheckIds = new HashSet<>(leaseChangeIds.size());

                // Only bills with at least one change item row appear here; a bill without rows
                // ends up in neither set, and its push status is left unchanged.
                for (Map.Entry<Long, Set<Long>> entry : changeId2ChangeItemIds.entrySet()) {
                    Long leaseChangeId = entry.getKey();
                    Set<Long> changeItemIds = entry.getValue();
                    // 变更项均无映射数据，则不下推
                    if (Collections.disjoint(changeItemIds, existsMappingChangeItemIds)) {
                        noPushDownIds.add(leaseChangeId);
                        continue;
                    }
                    needCheckIds.add(leaseChangeId);
                }

                // 特殊项校验
                checkLeaseChangeNeedPush(changeId2BefLeaseId2AftLeaseId, changeId2ChangeItemIds,
                        existsMappingChangeItemIds, specialChangeItemIds, noPushDownIds, needCheckIds);

                // 已推单据更新为“已推单”C，确定不下推单据更新为“不推单”B
                updateLeaseChangePushStatus(alreadyPushIds, noPushDownIds);
                // Commits only after both updates have run, so a failure in either one leaves no
                // partial change.
                handle.commit();
            } catch (Exception e) {
                result.setSuccess(false);
                // The stack trace text is appended directly after the fixed prefix.
                result.setErrorInfo("FaLeaseChangePushStatusUpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
                handle.markRollback();
            }
            return result;
        }
    }

    /**
     * 特殊项校验：payruleentryentity, leaseenddate
     */
    private void checkLeaseChangeNeedPush(Map<Long, Tuple<Long, Long>> changeId2BefLeaseId2AftLeaseId,
                                          Map<Long, Set<Long>> changeId2ChangeItemIds,
                                          Set<Long> existsMappingChangeItemIds,
                                          Set<Long> specialChangeItemIds,
                                          Set<Long> noPushDownIds,
                                          Set<Long> needCheckIds) {
        // 查询变更前后租赁合同的免租标识、租赁资产和折旧期数
        if (!needCheckIds.isEmpty()) {
            // Two contract ids per bill; when the before and after ids are equal, the id appears
            // twice, which the IN clause tolerates.
            List<Object> leaseContractIds = new ArrayList<>(FaUtils.getInitialCapacity43(needCheckIds.size() * 2));
            for (Long needCheckId : needCheckIds) {
                // Every needCheckId comes from bills loaded in queryAuditLeaseChangeBill, so the
                // pair is always present.
                Tuple<Long, Long> tuple = changeId2BefLeaseId2AftLeaseId.get(needCheckId);
                leaseContractIds.add(tuple.item1);
                leaseContractIds.add(tuple.item2);
            }

            SqlBuilder queryLeaseContract = new SqlBuilder();
            queryLeaseContract.appendIn("select fid, fleaseassets, fdepremonths, fisexempt from t_fa_lease_contract_new where fid ",
                    leaseContractIds);
            DataSet leaseContractDataSet = DB.queryDataSet("query lease contract lease asset:", FA, queryLeaseContract);

            // Exempt contracts are never put in this map, only in isExemptLeaseContractIds.
            Map<Long, Tuple<BigDecimal, BigDecimal>> id2Asset = new HashMap<>(leaseContractIds.size(), 1);
            Set<Long> isExemptLeaseContractIds = new HashSet<>(leaseContractIds.size(), 1);
            while (leaseContractDataSet.hasNext()) {
                Row next = leaseContractDataSet.next();
                Long id = next.getLong("fid");
                String isExempt = next.getString("fisexempt");
                // 租赁合同是免租则不推单
                if ("1".equals(isExempt)) {
                    isExemptLeaseContractIds.add(id);
                    continue;
                }
                BigDecimal asset = next.getBigDecimal("fleaseassets");
                BigDecimal depMonths = next.getBigDecimal("fdepremonths");
                id2Asset.put(id, new Tuple<>(asset, depMonths));
            }
            leaseContractDataSet.close();

            // 1、变更前后任一合同为免租，则不推单
            // 2、有特殊项变更时，租赁资产总额或折旧期数没有值，则不推单
            // 3、有特殊项变更时，租赁资产总额和折旧期数均不变，且其余变更项均无映射数据，则不推单
            for (Long needCheckId : needCheckIds) {
                Tuple<Long, Long> tuple = changeId2BefLeaseId2AftLeaseId.get(needCheckId);
                Long befContractId = tuple.item1;
                Long aftContractId = tuple.item2;
                // 任一为免租则直接不推单处理
                if (isExemptLeaseContractIds.contains(befContractId) || isExemptLeaseContractIds.contains(aftContractId)) {
                    noPushDownIds.add(needCheckId);
                    continue;
                }

                // 有变更特殊项
                Set<Long> changeItemIds = changeId2ChangeItemIds.get(needCheckId);
                // When no special item changed, the bill stays undecided and keeps its status.
                boolean disjoint = Collections.disjoint(changeItemIds, specialChangeItemIds);
                if (!disjoint) {
                    // 获取对应租赁合同的租赁资产和折旧期数
                    Tuple<BigDecimal, BigDecimal> bef = id2Asset.get(befContractId);
                    // 对应租赁合同没有则不推单
                    if (bef == null) {
                        noPushDownIds.add(needCheckId);
                        continue;
                    }

                    Tuple<BigDecimal, BigDecimal> aft = id2Asset.get(aftContractId);
                    // 对应租赁合同没有则不推单
                    if (aft == null) {
                        noPushDownIds.add(needCheckId);
                        continue;
                    }

                    BigDecimal befAssetValue = bef.item1;
                    BigDecimal aftAssetValue = aft.item1;
                    BigDecimal befDepMonthsValue = bef.item2;
                    BigDecimal aftDepMonthsValue = aft.item2;

                    // 任意一个为空则不推单
                    if (befAssetValue == null || aftAssetValue == null || befDepMonthsValue == null || aftDepMonthsValue == null) {
                        noPushDownIds.add(needCheckId);
                        continue;
                    }

                    // compareTo ignores scale, so 100.00 and 100 count as equal; any real
                    // difference in asset total or depreciation months leaves the bill undecided.
                    if (befAssetValue.compareTo(aftAssetValue) != 0 || befDepMonthsValue.compareTo(aftDepMonthsValue) != 0) {
                        continue;
                    }

                    // 剔除特殊项后剩下的项没有存在映射数据，则不推单
                    changeItemIds.removeAll(specialChangeItemIds);
                    disjoint = Collections.disjoint(changeItemIds, existsMappingChangeItemIds);
                    if (disjoint) {
                        noPushDownIds.add(needCheckId);
                    }
                }
            }
        }
    }

    /**
     * Builds change bill id to the set of change item ids (fbasedataid) from the item rows.
     */
    private Map<Long, Set<Long>> queryLeaseChangeItem(List<Object> leaseChangeIds) {
        SqlBuilder queryLeaseChangeItem = new SqlBuilder();
        queryLeaseChangeItem.appendIn("select fid, fbasedataid from t_fa_lease_chg_items where fid ",
                leaseChangeIds);

        DataSet leaseChangeItemDataSet = DB.queryDataSet("query lease change item:", FA, queryLeaseChangeItem);
        Map<Long, Set<Long>> changeId2ChangeItemIds = new HashMap<>(leaseChangeIds.size(), 1);
        while (leaseChangeItemDataSet.hasNext()) {
            Row next = leaseChangeItemDataSet.next();
            Long changeId = next.getLong("fid");
            Long changeItemId = next.getLong("fbasedataid");
            Set<Long> changeItemIds = changeId2ChangeItemIds.computeIfAbsent(changeId, v -> new HashSet<>(4));
            changeItemIds.add(changeItemId);
        }
        leaseChangeItemDataSet.close();
        return changeId2ChangeItemIds;
    }

    /**
     * Adds every source id that has a downstream change bill, then removes those ids from the
     * caller's list in place.
     */
    private void queryHasPushBill(List<Object> leaseChangeIds, Set<Long> alreadyPushIds) {
        SqlBuilder queryChangeBill = new SqlBuilder();
        queryChangeBill.appendIn("select fsourceid from t_fa_changebill where fsourceid ",
                leaseChangeIds);

        DataSet changeBillDataSet = DB.queryDataSet("query change bill:", FA, queryChangeBill);
        while (changeBillDataSet.hasNext()) {
            alreadyPushIds.add(changeBillDataSet.next().getLong("fsourceid"));
        }
        changeBillDataSet.close();

        // 剔除已经存在下游变更单的单据id后，剩下的则为需要校验推单状态的单据
        if (!alreadyPushIds.isEmpty()) {
            // Long.equals matches the list's Long elements, so every pushed id is removed from
            // leaseChangeIds.
            leaseChangeIds.removeAll(alreadyPushIds);
        }
    }

    /**
     * Fills both outputs from the same rows; fbillstatus 'C' selects audited bills.
     */
    private void queryAuditLeaseChangeBill(Map<Long, Tuple<Long, Long>> changeId2BefLeaseId2AftLeaseId, List<Object> leaseChangeIds) {
        String queryLeaseChange = "select fid, fbefcontractid, faftcontractid from t_fa_lease_change_bill where fbillstatus = 'C'";
        DataSet leaseChangeDataSet = DB.queryDataSet("query lease change for audit:", FA, queryLeaseChange);
        while (leaseChangeDataSet.hasNext()) {
            Row next = leaseChangeDataSet.next();
            Long changeBillId = next.getLong("fid");
            Long befContractId = next.getLong("fbefcontractid");
            Long aftContractId = next.getLong("faftcontractid");
            changeId2BefLeaseId2AftLeaseId.put(changeBillId, new Tuple<>(befContractId, aftContractId));
            leaseChangeIds.add(changeBillId);
        }
        leaseChangeDataSet.close();
    }

    /**
     * Either set may be null or empty, and then that update is skipped. The two sets never
     * overlap, because the no-push ids come only from bills that had no downstream change bill.
     */
    private void updateLeaseChangePushStatus(Set<Long> alreadyPushIds, Set<Long> noPushDownIds) {
        if (alreadyPushIds != null && !alreadyPushIds.isEmpty()) {
            SqlBuilder updateHasPush = new SqlBuilder();
            updateHasPush.appendIn("update t_fa_lease_change_bill set fpushstatus = 'C' where fid ",
                    alreadyPushIds.toArray());
            DB.execute(FA, updateHasPush);
        }

        if (noPushDownIds != null && !noPushDownIds.isEmpty()) {
            SqlBuilder updateNoPush = new SqlBuilder();
            updateNoPush.appendIn("update t_fa_lease_change_bill set fpushstatus = 'B' where fid ", noPushDownIds.toArray());
            DB.execute(FA, updateNoPush);
        }
    }

}
