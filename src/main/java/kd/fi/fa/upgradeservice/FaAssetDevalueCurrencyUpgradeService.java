/*
 * Sets the currency of asset devalue bills to the base currency of the asset book that has the
 * same organization and depreciation use. It first checks that at least one devalue bill exists,
 * then reads every asset book and sends one update per book, matching bills on FORGID and
 * FDEPREUSEID. Everything runs in one new transaction, which is committed only when the update
 * batch runs. The handle is closed in finally on every path.
 */
package kd.fi.fa.upgradeservice;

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

/**
 * 升级服务，用于修复资产减值补录单中的币别字段。
 * 旧的资产减值补录单中币别字段为空，需要升级处理。
 * 修复方式：获取资产组织、折旧用途相同时，资产账簿上的本位币FBASECURRENCYID
 * 修复方式: 1. 查询资产减值补录单 资产组织、折旧用途信息：SELECT DISTINCT FORGID, FDEPREUSEID FROM T_FA_ASSET_DEVALUE;
 *         2. 查询资产账簿本位币 SELECT FORGID, FDEPREUSE, FBASECURRENCYID FROM T_FA_ASSETBOOK;
 *         3. 资产减值补录单，根据组织、折旧用途，修改币别
 *          UPDATE T_FA_ASSET_DEVALUE SET FCURRENCYID = ? WHERE FORGID = ? AND FDEPREUSEID = ?;
 */
public class FaAssetDevalueCurrencyUpgradeService implements IUpgradeService {

    private static final String DB_ROUT_FA = "fa";

    // 查询资产减值补录单 资产组织、折旧用途信息
    private static final String QUERY_ASSET_DEVALUE = "SELECT DISTINCT FORGID, FDEPREUSEID FROM T_FA_ASSET_DEVALUE;";

    // 查询资产账簿的组织、折旧用途及本位币
    private static final String QUERY_CURRENCY_FROM_BOOK =
            "SELECT FORGID, FDEPREUSE, FBASECURRENCYID FROM T_FA_ASSETBOOK;";

    // 根据组织、折旧用途，修改币别字段
    private static final String UPDATE_ASSET_DEVALUE =
            "UPDATE T_FA_ASSET_DEVALUE SET FCURRENCYID = ? WHERE FORGID = ? AND FDEPREUSEID = ?;";


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Opened before the try so that the catch can mark rollback and the finally can close it.
        TXHandle handle = TX.requiresNew();
        try {
            DBRoute fa = DBRoute.of(DB_ROUT_FA);
            // The pairs read here only decide whether any update runs. The updates themselves are
            // driven by the asset book rows.
            List<Object[]> orgAndDepreUse = DB.query(fa, QUERY_ASSET_DEVALUE, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> result = new ArrayList<>(16);
                    while (rs.next()) {
                        Object[] param = new Object[2];
                        param[0] = rs.getLong("forgid");
                        param[1] = rs.getLong("fdepreuseid");
                        result.add(param);
                    }
                    return result;
                }
            });
            // 无资产减值补录单数据，直接返回
            if (orgAndDepreUse == null || orgAndDepreUse.isEmpty()) {
                result.setSuccess(true);
                result.setLog("haven't asset devalue bill, needn't update data.");
                return result;
            }
            // Parameter order (currency, org, depreciation use) matches the placeholders of
            // UPDATE_ASSET_DEVALUE. A book with no matching bill updates zero rows.
            List<Object[]> updateParams = DB.query(fa, QUERY_CURRENCY_FROM_BOOK, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> result = new ArrayList<>(16);
                    while (rs.next()) {
                        Object[] param = new Object[3];
                        param[0] = rs.getLong("fbasecurrencyid");
                        param[1] = rs.getLong("forgid");
                        param[2] = rs.getLong("fdepreuse");
                        result.add(param);
                    }
                    return result;
                }
            });
            if (!updateParams.isEmpty()) {
                // The logged count is the length of the returned array, not the sum of its
                // entries.
                int[] successNum = DB.executeBatch(fa, UPDATE_ASSET_DEVALUE, updateParams);
                // 保存成功，提交事务
                handle.commit();
                result.setLog("asset devalue update success count: " + successNum.length);
                result.setSuccess(true);
            } else {
                // 无资产账簿信息，直接返回
                result.setSuccess(true);
                // Nothing was written on this path, so closing the handle without a commit
                // discards no changes.
                result.setLog("haven't asset book, needn't update data.");
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            // Only the exception message is recorded here, with no stack trace. Rollback is marked
            // after the result is filled.
            result.setLog("asset devalue update failed :" + e.getMessage());
            // 标记回滚
            handle.markRollback();
        } finally {
            // Runs on every path, including the early return when no devalue bill exists.
            handle.close();
        }
        return result;
    }
}
