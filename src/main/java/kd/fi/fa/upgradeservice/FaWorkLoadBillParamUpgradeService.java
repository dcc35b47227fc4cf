/*
 * Registers the 'workLoadUnitNotMustInput' asset bill parameter with the value 'true', but only
 * when t_fa_card_fin holds at least one row. In one new transaction it deletes and re-inserts both
 * the parameter type row and the parameter row under fixed ids, so a rerun leaves a single copy of
 * each. The parameter row refers to the type row through fparamtypeid, which is why the type is
 * written first. A failure marks the transaction for rollback and returns a failed result, and
 * finally always closes the handle.
 */
package kd.fi.fa.upgradeservice;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaWorkLoadBillParamUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaWorkLoadBillParamUpgradeService");
    private static final DBRoute faDBRoute = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // If there are no financial card rows, the method returns a new result without running any
        // statement.
        if (!isHaveFinCard()) {
            return result;
        }
        TXHandle handle = null;
        try{
            handle = TX.requiresNew();
            // Deleting first keeps the step repeatable, because the following insert uses a fixed
            // primary key.
            String deleteBillParamType = "DELETE FROM t_fa_billparam_type WHERE fid = 1751596284256782336";
            DB.execute(faDBRoute, deleteBillParamType);
            String insertBillParamType = "INSERT INTO t_fa_billparam_type (fid, fbizcloudid, fbizappid, fnumber, fname, fdescription) "
                + "VALUES(1751596284256782336, '83bfebc8000002ac', '83bfebc800001aac', "+ ResManager.loadKDString("'workLoadUnitNotMustInput', '工作量单位非必填', '用于控制卡片上的工作量单位是否必填；必填：false，非必填：true');", "FaWorkLoadBillParamUpgradeService_0", "fi-fa-upgradeservice");
            DB.execute(faDBRoute, insertBillParamType);
            String deleteBillParam = "DELETE FROM t_fa_billparam WHERE fid = 1751600730839786496";
            DB.execute(faDBRoute, deleteBillParam);
            // fparamtypeid holds the same id as the type row inserted above, which links the
            // parameter to its type.
            String insertBillParam = "INSERT INTO t_fa_billparam (fid, fparam, fvalue, fenable, fsyspre, fbizcloudid, fbizappid, fparamtypeid, fcanmodify) VALUES(1751600730839786496, 'workLoadUnitNotMustInput', 'true', '1', '1', '83bfebc8000002ac', '83bfebc800001aac', 1751596284256782336, '1');";
            DB.execute(faDBRoute, insertBillParam);
            handle.commit();
        }catch(Throwable e){
            result.setSuccess(Boolean.FALSE);
            result.setErrorInfo(e.getMessage());
            result.setLog("insert workLoadUnitNotMustInput bill param failed :" + e.getMessage());
            // handle is still null if TX.requiresNew itself threw, hence the null checks here and
            // in finally.
            if(Objects.nonNull(handle)){
                handle.markRollback();
            }
            return result;
        } finally {
            if(Objects.nonNull(handle)){
                handle.close();
            }
        }
        return result;
    }

    /**
     * fin card is have data, need to init data
     */
    private boolean isHaveFinCard(){
        SqlBuilder sql = new SqlBuilder();
        // A single row is enough to answer the question, so the query stops at top 1.
        sql.append("SELECT top 1 fid FROM t_fa_card_fin");
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), faDBRoute, sql)) {
            return dataSet.hasNext();
        }
    }
}
