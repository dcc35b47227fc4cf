/*
 * Decides which default home page layouts in t_bas_mainpagelayout are disabled after upgrade. The
 * choice depends on how many t_meta_formdesign rows match a fixed form id through fid or
 * fmasterid. More than one match disables two layouts; otherwise a single other layout is
 * disabled. The layout update runs in its own new transaction. For the more-than-one case, a bill
 * parameter update follows after that transaction has closed, so it is outside it.
 */
package kd.fi.fa.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FapHomeUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 查询更新前是否有二开的资产分析页面
        String selectSql = "select fid from t_meta_formdesign where fmasterid = '/OSOW35D29M7' or fid = '/OSOW35D29M7'";
        DataSet expand = DB.queryDataSet(FapHomeUpgradeService.class.getName(), DBRoute.meta, selectSql);
        // A count above 1 means other rows reference the form through fmasterid in addition to its
        // own row.
        int count = expand.count("fid", false);
        expand.close();

        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 存在二开页面时，停用新的默认首页
                if (count > 1) {
                    String updateSql_new = "update t_bas_mainpagelayout set fenable = '0' " +
                            " where fid in(1799383800971855872,1800081678069449728)";
                    DB.execute(DBRoute.of("sys"), updateSql_new);
                } else {
                    // 不存在二开页面时，停用旧的默认首页
                    String updateSql_old = "update t_bas_mainpagelayout set fenable = '0' " +
                            " where fid = 610769112838233088";
                    DB.execute(DBRoute.of("sys"), updateSql_old);
                }
                handle.commit();
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("FapHomeUpgradeService failed :" + e.getMessage());
                handle.markRollback();
                // Returning here also skips the bill parameter update below.
                return result;
            }
        }
        // The same count decides this update, which runs on the fa route outside the transaction
        // above.
        if (count > 1) {
            String updateParamSql = "update t_fa_billparam set fvalue = 'false' where fid = 1799919830623862784";
            DB.execute(DBRoute.of("fa"), updateParamSql);
        }
        result.setLog("FapHomeUpgradeService success");
        result.setSuccess(true);
        return result;
    }
}
