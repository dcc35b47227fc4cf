/*
 * Grants extra permission items on the fa_lease_pay_plan entity inside one required transaction.
 * It builds a key from an existing permission item, the entity and FA joined by "_split_", then
 * hands that key and the two new item ids to FaPermissionUpgradeServiceImpl. Any failure rolls
 * back and becomes a failed UpgradeResult carrying the stack trace.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.upgradeservice.util.FaPermissionUpgradeServiceImpl;

/**
 * <h3>租赁付款计划权限升级服务</h3>
 */
public class FaLeasePayPlanPermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaLeasePayPlanPermissionUpgradeService.class);

    /**
     * These identifier strings are passed through unchanged to the permission helper. FA serves
     * both as the app id argument and as the last segment of the existing-permission key.
     */
    private static final String FA = "83bfebc800001aac";
    private static final String SELECT = "47150e89000000ac";
    private static final String PUSH = "4730fc9f000002ae";
    private static final String TRACK_DOWN = "0K6+MBJ9Z/Y2";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle txHandle = TX.required("accountmappingversion")) {
            try {
                FaPermissionUpgradeServiceImpl upgradeService = new FaPermissionUpgradeServiceImpl();
                List<String> existPermInfoList = new ArrayList<>(4);
                existPermInfoList.add(String.join("_split_", SELECT, "fa_lease_pay_plan", FA));
                List<String> newPermItemIds = new ArrayList<>(2);
                newPermItemIds.add(PUSH);
                newPermItemIds.add(TRACK_DOWN);
                upgradeService.addPermItemsByExistPermItem(existPermInfoList, "fa_lease_pay_plan", FA, newPermItemIds);
                log.info("UPGRADE_PERMISSION_SUCCESS");
                txHandle.commit();
            } catch (Throwable throwable) {
                txHandle.markRollback();
                throw throwable;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_PERMISSION_ERROR");
            result.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}
