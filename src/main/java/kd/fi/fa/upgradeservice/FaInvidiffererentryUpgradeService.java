/*
 * After the upgrade SQL runs, sets fhandlestatus to 'C' on every entry of inventory difference
 * bills whose fbillstatus is 'D'. The select and the batch update run in the same transaction; an
 * exception marks it for rollback and is returned as a failed result with the stack trace, while
 * success is logged under LOG.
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

public class FaInvidiffererentryUpgradeService implements IUpgradeService {
    private static final Log LOG = LogFactory.getLog("kd.fi.fa.upgradeservice.FaInvidiffererentryUpgradeService");
    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.required("accountmappingversion")) {
            try {
                upgradeInvDifferEntry();
                result.setSuccess(true);
                LOG.info("FAUPGRADE_INVIDIFFERENTRY_SUCCESS");
                tx.commit();
            } catch (Throwable throwable) {
                tx.markRollback();
                throw throwable;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            LOG.info("FAUPGRADE_INVIDIFFERENTRY_ERROR");
            result.setErrorInfo("FAUPGRADE_INVIDIFFERENTRY_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void upgradeInvDifferEntry() {
        // The join limits the update to entries of bills in status 'D'; entries of bills in any
        // other status keep their handle status.
        String sql = "select a.fentryid from t_fa_invdiffererentry a,t_fa_invdiffer b where a.fid = b.fid and b.fbillstatus = 'D'";
        List<Object[]> params = DB.query(FA, sql, resultSet -> {
            List<Object[]> list = new ArrayList<>(1024);
            while (resultSet.next()) {
                // One parameter per row, matching the single placeholder in the update.
                Object[] objs = new Object[1];
                objs[0] = resultSet.getLong("fentryid");
                list.add(objs);
            }
            return list;
        });
        sql = "update t_fa_invdiffererentry set fhandlestatus = 'C' where fentryid = ?";
        // With no matching entries no batch is sent, and the upgrade still reports success.
        if (!params.isEmpty()) {
            DB.executeBatch(FA, sql, params);
        }
    }
}
