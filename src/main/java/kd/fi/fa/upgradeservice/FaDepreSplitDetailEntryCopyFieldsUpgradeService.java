/*
 * Copies organization, depreciation use, period and asset category from depreciation split detail
 * rows onto the depreciation detail entries that share their fdetailsid. The run first reads every
 * org, depreciation use and period combination from t_fa_depre, outside any transaction. Then, in
 * one new transaction, it queries each combination's split detail rows and updates them in batches
 * of up to 1000. The whole run commits once at the end. Any exception rolls back every combination
 * together and is reported in the result.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 折旧分摊明细字段复制服务
 */
public class FaDepreSplitDetailEntryCopyFieldsUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(FaDepreSplitDetailEntryCopyFieldsUpgradeService.class);

    /**
     * Key passed to queryDataSet with each query this service runs.
     */
    private static final String ALGO_KEY = "kd.fi.fa.upgradeservice.FaDepreSplitDetailEntryCopyFieldsUpgradeService";

    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 查询要升级的数据范围
        SqlBuilder queryDepreSum = new SqlBuilder();
        // There is no DISTINCT here, so a combination found in several t_fa_depre rows is
        // processed once per row; the repeated passes write the same values again.
        queryDepreSum.append("select forgid, fdepreuseid, fperiodid from t_fa_depre;");
        DataSet depreSumDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE_FA, queryDepreSum);
        // Rows are copied into plain maps so the loop below depends only on these ids and not on
        // the DataSet.
        List<Map<String, Long>> batchInfoMap = new ArrayList<>();
        for (Row row : depreSumDataSet) {
            HashMap<String, Long> map = new HashMap<>(4);
            map.put("orgId", row.getLong("forgid"));
            map.put("depreUseId", row.getLong("fdepreuseid"));
            map.put("periodId", row.getLong("fperiodid"));
            batchInfoMap.add(map);
        }
        depreSumDataSet.close();

        // 开始处理分摊明细数据，并进行批量升级
        try (TXHandle txHandle = TX.requiresNew()){
            try {
                logger.info("折旧分摊明细升级(FaDepreSplitDetailEntryCopyFieldsUpgradeService)==>开始升级数据");
                for (Map<String, Long> map : batchInfoMap) {
                    long orgId = map.get("orgId");
                    long depreUseId = map.get("depreUseId");
                    long periodId = map.get("periodId");
                    // Every combination runs in the same transaction, so a failure in a later
                    // combination also undoes the earlier ones.
                    upgradeBatch(orgId, depreUseId, periodId);
                }

                logger.info("折旧分摊明细升级(FaDepreSplitDetailEntryCopyFieldsUpgradeService)==>所有数据升级完成");
                result.setLog("fa_depresplitdetail update success");
                // Commit is reached only after all combinations have been processed without an
                // exception.
                txHandle.commit();
                result.setSuccess(true);
            } catch (Exception e) {
                logger.error("折旧分摊明细升级(FaDepreSplitDetailEntryCopyFieldsUpgradeService)==>升级失败", e);
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("fa_depresplitdetail update failed :" + e.getMessage());
                txHandle.markRollback();
            }
        }
        return result;
    }

    /**
     * 升级本批数据到明细表
     *
     * @param orgId 组织id
     * @param depreUseId 折旧用途id
     * @param periodId 会计期间id
     */
    private void upgradeBatch(long orgId, long depreUseId, long periodId) {
        logger.info(String.format("折旧分摊明细升级(FaDepreSplitDetailEntryCopyFieldsUpgradeService)==>开始处理一批数据，" +
                "orgId=[%s]，depreUseId=[%s]，periodId=[%s]", orgId, depreUseId, periodId));
        // 查询本批数据的分摊明细
        SqlBuilder querySplitDetail = new SqlBuilder();
        querySplitDetail.append(" select fdetailsid, forgid, fdepreuseid, fperiodid, fassetcatid ");
        querySplitDetail.append(" from t_fa_depresplitdetail ");
        // The three values bind to the placeholders in order, which limits the query to one
        // combination.
        querySplitDetail.append(" where forgid = ? and fdepreuseid = ? and fperiodid = ?;",
                orgId, depreUseId, periodId);
        DataSet splitDetail = DB.queryDataSet(ALGO_KEY, DB_ROUTE_FA, querySplitDetail);
        String updateSql = "update t_fa_depredetailentry " +
                "set forgid = ?, " +
                "fdepreuseid = ?, " +
                "fperiodid = ?, " +
                "fassetcatid = ? " +
                "where fdetailsid = ?;";
        // Updates are flushed every 1000 rows to bound memory and batch size. For example, 2500
        // detail rows are sent as batches of 1000 and 1000, and the last 500 go out after the
        // loop.
        int paramMaxSize = 1000;
        List<Object[]> updateParams = new ArrayList<>(paramMaxSize);
        for (Row row : splitDetail) {
            Object[] param = new Object[5];
            param[0] = row.getLong("forgid");
            param[1] = row.getLong("fdepreuseid");
            param[2] = row.getLong("fperiodid");
            param[3] = row.getLong("fassetcatid");
            // Parameter order matches updateSql: the four copied values, then fdetailsid for the
            // WHERE clause.
            param[4] = row.getLong("fdetailsid");
            updateParams.add(param);
            if (updateParams.size() == paramMaxSize) {
                DB.executeBatch(DB_ROUTE_FA, updateSql, updateParams);
                // Clearing after each flush lets the same list be refilled for the next batch.
                updateParams.clear();
            }
        }
        splitDetail.close();
        // Sends the last partial batch. This list is empty when the row count is an exact multiple
        // of 1000.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DB_ROUTE_FA, updateSql, updateParams);
        }
        logger.info("折旧分摊明细升级(FaDepreSplitDetailEntryCopyFieldsUpgradeService)==>本批数据处理完成");
    }
}
