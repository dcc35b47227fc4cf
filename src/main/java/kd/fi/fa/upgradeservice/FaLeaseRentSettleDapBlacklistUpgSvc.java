/*
 * Runs the rent settlement DAP blacklist upgrade by calling
 * FaLeaseRentSettleDapBlacklistUpgradeServiceImpl.execute(false) and wraps the outcome in an
 * UpgradeResult.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.business.service.FaLeaseRentSettleDapBlacklistUpgradeServiceImpl;

/**
 * 租金结算DAP黑名单升级服务
 */
public class FaLeaseRentSettleDapBlacklistUpgSvc implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(FaLeaseRentSettleDapBlacklistUpgSvc.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try{
            FaLeaseRentSettleDapBlacklistUpgradeServiceImpl service = new FaLeaseRentSettleDapBlacklistUpgradeServiceImpl();
            service.execute(false);
            // 返回成功状态
            result.setSuccess(true);
            result.setLog("FaLeaseRentSettleDapBlacklistUpgSvc upgrade success.");
            result.setErrorInfo(null);
        }catch (Exception e){
            result.setSuccess(true);
            result.setErrorInfo("FaLeaseRentSettleDapBlacklistUpgSvc upgrade failed: " + e.getMessage());
            LOG.error("FaLeaseRentSettleDapBlacklistUpgSvc upgrade failed", e);
        }
        return result;
    }
}
