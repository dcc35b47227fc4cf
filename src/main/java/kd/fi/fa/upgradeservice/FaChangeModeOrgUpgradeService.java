/*
 * Sets the creating and owning organization of two fixed rows in T_FA_CHANGEMODE to the root
 * organization, sending both changes as one batch inside a transaction. The root id is looked up
 * once and used for both columns of both rows. Any failure rolls the batch back and is reported
 * through the returned result rather than thrown.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * fcreateorgid, forgid
 * set the two fields to ROOT ORGID
 */
public class FaChangeModeOrgUpgradeService implements IUpgradeService {

    private static final DBRoute DB_ROUTE_FA = DBRoute.of("fa");

    private static final String UPDATE_ORG = "UPDATE T_FA_CHANGEMODE SET fcreateorgid = ?, forgid = ? WHERE fid = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle txHandle = TX.required("accountmappingversion")) {
            try {
                // get default root orgId
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

                // update data
                List<Object[]> updateParams = new ArrayList<>(16);
                // Each array fills the placeholders in order: the root id twice, then the fid of
                // the row to change.
                updateParams.add(new Object[]{rootOrgId, rootOrgId, 1455098287437775872L});
                updateParams.add(new Object[]{rootOrgId, rootOrgId, 1455100429317956608L});
                // 批量处理所有的修改数据
                int[] successNum = DB.executeBatch(DB_ROUTE_FA, UPDATE_ORG, updateParams);
                // The count is the length of the batch result array, which has one entry per
                // parameter row, so it reads 2 here.
                upgradeResult.setLog("T_FA_CHANGEMODE baseData update success, count: " + successNum.length);
                upgradeResult.setSuccess(true);
                txHandle.commit();
            } catch (Throwable e) {
                // Rollback is marked before rethrowing so that closing the handle does not commit;
                // the outer catch then turns the exception into a failed result.
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setSuccess(false);
        }
        return upgradeResult;
    }
}
