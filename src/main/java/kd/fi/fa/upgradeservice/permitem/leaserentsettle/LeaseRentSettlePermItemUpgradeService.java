/*
 * Before the SQL step, attaches the trace-voucher item to the view item on fa_lease_rent_settle.
 * It builds a fresh permission service inside the lambda and hands the work to PermUpgradeHandler
 * together with this class's logger.
 */
package kd.fi.fa.upgradeservice.permitem.leaserentsettle;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.permitem.AbstractPerItemUpgradeService;
import kd.fi.fa.upgradeservice.permitem.PermItemUpgradeService1;
import kd.fi.fa.upgradeservice.permitem.PermUpgradeHandler;

public class LeaseRentSettlePermItemUpgradeService extends AbstractPerItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermItemUpgradeService1.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return PermUpgradeHandler.upgrade(() ->{ 
            PermissionUpgradeServiceImpl permService = new PermissionUpgradeServiceImpl();
            // Source and target entity are the same, so the new item is added beside view on the
            // same entity rather than on another one.
            addPermission(permService,AbstractPerItemUpgradeService.VIEW, "fa_lease_rent_settle","fa_lease_rent_settle",AbstractPerItemUpgradeService.TRACE_VOUCHER);
        }, log);
    }
}
