/*
 * Makes sure every purchase bill entry has a name in its multilingual table
 * t_fa_purchasebillentry_l. First, entries with no language row get a new zh_CN row that carries
 * the entry's base name. Then language rows whose name is a single blank are filled from the base
 * table. Both steps run in that order inside one new transaction, and any exception rolls both
 * back and stores a prefixed stack trace as the error info.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 采购名称多语言升级服务
 */
public class FaPurchaseAssetNameUpgradeService implements IUpgradeService {

    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 升级
                upgrade();
                // 提交
                h.commit();
                upgradeResult.setSuccess(true);
            } catch (Exception e) {
                upgradeResult.setSuccess(false);
                // The full stack trace, not just the message, is kept after the fixed prefix so
                // that the failing SQL step can be traced.
                upgradeResult.setErrorInfo("FaPurchaseAssetNameUpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
                h.markRollback();
            }
        }
        return upgradeResult;
    }

    /**
     * 处理升级数据
     */
    private void upgrade() {
        // 插新数据补充多语言
        insertDataUpgrade();
        // 更新切换
        updateUpgrade();
    }

    /**
     * 更新切换
     */
    private void updateUpgrade() {
        // Only rows whose name is exactly one space are overwritten. The correlated subquery
        // copies the base-table name of the same fentryid.
        String updateSql = "update t_fa_purchasebillentry_l b set fname = (select fname from t_fa_purchasebillentry a where b.fentryid = a.fentryid) where b.fname = ' '";
        DB.update(FA, updateSql);
    }

    /**
     * 插新数据补充多语言
     */
    private void insertDataUpgrade() {
        // The left join leaves b.fname null for entries that have no language row, which selects
        // the entries needing an insert.
        String needInsertDataSql = "select a.fentryid, a.fname from t_fa_purchasebillentry a left join t_fa_purchasebillentry_l b on a.fentryid = b.fentryid where b.fname is null";
        DataSet needInsertDataSet = DB.queryDataSet(getClass().getName() + "_query_hasMuliLangData", FA, needInsertDataSql);
        // Keyed by entry id, so an entry repeated in the result is inserted only once, and a later
        // row overwrites the earlier name.
        Map<Long, String> entryId2NameMap = new HashMap<>(64);
        for (Row row : needInsertDataSet) {
            entryId2NameMap.put(row.getLong("fentryid"), row.getString("fname"));
        }
        needInsertDataSet.close();
        if (!entryId2NameMap.isEmpty()) {
            List<Object[]> purchaseLangList = new ArrayList<>(entryId2NameMap.size());
            // One generated primary key per map entry is fetched up front. Index i walks pkIds in
            // step with the map iteration, so the array length must equal the map size.
            String[] pkIds = DBServiceHelper.genStringIds("t_fa_purchasebillentry_l", entryId2NameMap.size());
            int i = 0;
            for (Map.Entry<Long, String> entry : entryId2NameMap.entrySet()) {
                Object[] objL = new Object[4];
                objL[0] = pkIds[i];
                objL[1] = entry.getKey();
                // New rows are written only for the zh_CN locale, with the base name as their
                // text.
                objL[2] = "zh_CN";
                objL[3] = entry.getValue();
                purchaseLangList.add(objL);
                i++;
            }
            String insertPurchaseLangL = "insert into t_fa_purchasebillentry_l (fpkid, fentryid, flocaleid, fname) values (?, ?, ?, ?)";
            DB.executeBatch(FA, insertPurchaseLangL, purchaseLangList);
        }
    }

}
