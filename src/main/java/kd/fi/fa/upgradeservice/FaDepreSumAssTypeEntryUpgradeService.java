/*
 * Fills the depreciation summary's apportionment-dimension entry table after the upgrade SQL runs.
 * It reads every (org, depreciation use, period) triple from t_fa_depre. For each triple,
 * upgradeBatch finds the summary id and collects the distinct non-null fasstype values from the
 * matching split-detail sub-entries. It then deletes that summary's existing rows in
 * t_fa_depresum_assentry and inserts one row per dimension. All batches share one new transaction,
 * so a failure in any batch rolls back every batch and puts the exception message in the result.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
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

/**
 * 折旧汇总升级类：处理新增分录《分摊维度》
 */
public class FaDepreSumAssTypeEntryUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(FaDepreSumAssTypeEntryUpgradeService.class);

    /**
     * Used as the algo key for every DataSet query in this class.
     */
    private static final String ALGO_KEY = "kd.fi.fa.upgradeservice" + ".FaDepreSumAssTypeEntryUpgradeService";

    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 查询折旧汇总的数据
        SqlBuilder queryDepreSum = new SqlBuilder();
        queryDepreSum.append("select forgid, fdepreuseid, fperiodid from t_fa_depre;");
        DataSet depreSumDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE_FA, queryDepreSum);
        // 按照每组[主组织、折旧方案、会计期间]对数据分批处理
        List<Map<String, Long>> batchInfoMap = new ArrayList<>();
        // The triples are copied into plain maps before the transaction opens. If the summary
        // table holds the same triple twice, the batch runs twice, and the delete-then-insert in
        // upgradeBatch keeps it from doubling the rows.
        for (Row row : depreSumDataSet) {
            HashMap<String, Long> map = new HashMap<>(4);
            map.put("orgId", row.getLong("forgid"));
            map.put("depreUseId", row.getLong("fdepreuseid"));
            map.put("periodId", row.getLong("fperiodid"));
            batchInfoMap.add(map);
        }
        depreSumDataSet.close();
        // Success is set only after commit. On any exception the handle is marked for rollback, so
        // none of the batches' deletes or inserts persist.
        try (TXHandle h = TX.requiresNew()) {
            try {
                logger.info("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>开始升级数据");
                // 处理每一批
                for (Map<String, Long> map : batchInfoMap) {
                    long orgId = map.get("orgId");
                    long depreUseId = map.get("depreUseId");
                    long periodId = map.get("periodId");
                    // 处理一批数据
                    upgradeBatch(orgId, depreUseId, periodId);
                }
                // 提交事务
                h.commit();
                logger.info("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>所有数据升级完成");
                result.setLog("fa_depre_sum update success");
                result.setSuccess(true);
            } catch (Exception ex) {
                logger.error("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>升级失败", ex);
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("fa_depre_sum update failed :" + ex.getMessage());
                h.markRollback();
            }
        }
        return result;
    }

    /**
     * 按（主组织、折旧方案、会计期间）处理一批数据
     *
     * @param orgId
     * @param depreUseId
     * @param periodId
     */
    private void upgradeBatch(long orgId, long depreUseId, long periodId) {
        logger.info(String.format("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>开始处理一批数据，orgId=[%s]，depreUseId=[%s]，periodId=[%s]", orgId, depreUseId, periodId));
        // 1. 查询本组数据（orgId, depreUseId, periodId）对应的折旧汇总是否存在
        SqlBuilder queryDepreSum = new SqlBuilder();
        queryDepreSum.append("select fid from t_fa_depre where forgid = ? and fdepreuseid = ? and fperiodid = ?;", orgId, depreUseId, periodId);
        DataSet depreSumDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE_FA, queryDepreSum);
        // A triple with no summary row is skipped. When several rows match, only the first fid is
        // used.
        if (!depreSumDataSet.hasNext()) {
            depreSumDataSet.close();
            logger.info("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>本批数据未查到对应的折旧汇总，无需升级");
            return;
        }

        long depreSumId = depreSumDataSet.next().getLong("fid");
        depreSumDataSet.close();
        // 2. 找到对应的折旧拆分，并查询所有的分摊维度（去重）
        SqlBuilder queryAllAssType = new SqlBuilder();
        // Sub-entries are reached through the split detail for the same triple, joined to detail
        // entries on fdetailsid. The set removes duplicate dimensions and null dimensions are
        // dropped.
        queryAllAssType.append("select c.fasstype from t_fa_depredetailsubentry c where c.fentryid in ( ");
        queryAllAssType.append("    select b.fentryid ");
        queryAllAssType.append("    from t_fa_depresplitdetail a ");
        queryAllAssType.append("    left join t_fa_depredetailentry b on a.fdetailsid = b.fdetailsid ");
        queryAllAssType.append("    where a.forgid = ? and a.fdepreuseid = ? and a.fperiodid = ? ",  orgId, depreUseId, periodId);
        queryAllAssType.append(");");
        DataSet allAssType = DB.queryDataSet(ALGO_KEY, DB_ROUTE_FA, queryAllAssType);
        Set<String> assTypeSet = new HashSet<>();
        for (Row row : allAssType) {
            String assType = row.getString("fasstype");
            if (assType == null) {
                continue;
            }
            assTypeSet.add(assType);
        }
        allAssType.close();

        // Nothing is deleted when no dimension is found, so any existing entries for this summary
        // are left in place.
        if (assTypeSet.isEmpty()) {
            logger.info("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>本批数据未查到分摊维度，无需升级");
            return;
        }

        // 3. 删除本组可能存在的历史数据（防止重复升级导致的重复分录问题）
        SqlBuilder deleteHisData = new SqlBuilder();
        // Deleting by the summary fid before inserting makes a rerun replace this summary's
        // entries rather than duplicate them.
        deleteHisData.append("delete from t_fa_depresum_assentry where fid = ?;", depreSumId);
        boolean isDelete = DB.execute(DB_ROUTE_FA, deleteHisData);
        if (isDelete) {
            logger.info("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>已删除历史数据");
        }
        // 4. 生成分摊维度分录，并插入到单据体中
        long[] ids = DB.genLongIds("t_fa_depresum_assentry", assTypeSet.size());
        int i = 0;
        List<Object[]> insertParams = new ArrayList<>(assTypeSet.size());
        for (String assType : assTypeSet) {
            Object[] param = new Object[4];
            param[0] = depreSumId;
            param[1] = ids[i++];
            // i was already incremented when the id was taken, so fseq runs from 1. With three
            // dimensions the rows get ids[0..2] and fseq 1, 2, 3, in HashSet iteration order
            // rather than any sort.
            param[2] = i;
            param[3] = assType;
            insertParams.add(param);
        }
        String insert = "insert into t_fa_depresum_assentry(fid, fentryid, fseq, fasstype) values (?, ?, ?, ?);";
        int[] result = DB.executeBatch(DB_ROUTE_FA, insert, insertParams);
        // Logs the length of the per-statement result array, which equals the number of dimension
        // rows submitted.
        logger.info(String.format("折旧汇总升级(FaDepreSumAssTypeEntryUpgradeService)==>本批数据处理完毕，共插入[%s]条数据", result.length));
    }

}
