/*
 * Copies each inventory entrust's id onto the inventory record it points to, running before the
 * upgrade SQL inside a transaction. upgradeInventoryRecord reads the entrust–record pairs and
 * batch-updates t_fa_inventory_record; on any exception the transaction is marked for rollback and
 * the result is failed with the stack trace.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 根据盘点委托回写盘点记录的委托id
 **/
public class FaInventoryRecordUpgradeService implements IUpgradeService {

    /**
     * The logger takes the name string shown rather than this class.
     */
    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaUpgradeService");

    private static final String Fa = "83bfebc800001aac"; //固定资产

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.required("accountmappingversion")) {
            try {
                upgradeInventoryRecord();  //升级处理
                result.setSuccess(true);
                log.info("FAUPGRADE_INVENTORYRECORD_SUCCESS");
                tx.commit();
            } catch (Throwable throwable) {
                tx.markRollback();
                throw throwable;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("FAUPGRADE_INVENTORYRECORD_ERROR");
            result.setErrorInfo("FAUPGRADE_INVENTORYRECORD_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }


    private void upgradeInventoryRecord() {
        // The inner join keeps only entrusts whose finventoryrecordid matches an existing record.
        String sql = "select a.fid ,a.finventoryrecordid from t_fa_inventory_entrust a,t_fa_inventory_record b where a.finventoryrecordid = b.fid";
        List<Object[]> params = DB.query(DBRoute.of("fa"), sql, resultSet -> {
            List<Object[]> list = new ArrayList<>(1024);
            while (resultSet.next()) {
                // Slot order follows the update's placeholders: objs[0] is the entrust fid written
                // to finventoryentrustid, objs[1] the record fid in the where clause; e.g. entrust
                // 10 pointing at record 7 sets record 7's finventoryentrustid to 10.
                Object[] objs = new Object[2];
                objs[0] = resultSet.getLong("fid");
                objs[1] = resultSet.getLong("finventoryrecordid");
                list.add(objs);
            }
            return list;
        });

        sql = "update t_fa_inventory_record set finventoryentrustid = ? where fid = ?";
        // An empty list sends no batch, and the upgrade still reports success.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

}
