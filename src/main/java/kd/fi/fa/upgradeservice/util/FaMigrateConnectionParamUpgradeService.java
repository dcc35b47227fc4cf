/*
 * After the SQL step, inserts one parameter row into t_fa_billparam for the migration connection
 * setting, and skips the insert when that row already exists. Whether the row is enabled depends
 * on the imsc database having any migration control row with scope fa. Any exception along the way
 * marks the result failed and stores the stack trace.
 */
package kd.fi.fa.upgradeservice.util;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 异构系统数据迁移连接参数升级
 */
public class FaMigrateConnectionParamUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            String cloudIdFi = "83bfebc8000002ac";
            String appIdFa = "83bfebc800001aac";
            String param = "enableHeterogeneousSysDataMigrateConnectionImplServiceCloud";

            // 去重判断是否已经存在该参数
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid from t_fa_billparam where ");
            sqlBuilder.append("fbizcloudid = ?", new Object[]{cloudIdFi});
            sqlBuilder.append(" and fbizappid = ?", new Object[]{appIdFa});
            sqlBuilder.append(" and fparam = ?", new Object[]{param});
            // ResultSet::next is true when a row matches the cloud, app and parameter name. In
            // that case the untouched result is returned, so running the upgrade again adds no
            // second row.
            Boolean hasParam = DB.query(DBRoute.of("fa"), sqlBuilder, ResultSet::next);
            if (hasParam) {
                return result;
            }
            // 参数类型id
            long paramTypeId = 1703086120940001281L;

            // 判断imsc中是否存在fa的迁移方案，决定参数是否启用
            Boolean faHasData = DB.query(DBRoute.of("imsc"), "select fid from t_dmw_migration_control where fbizscope = 'fa'", ResultSet::next);
            long id = DB.genLongId("t_fa_billparam");
            String insertSql = "insert into t_fa_billparam(fid, fbizcloudid, fbizappid, fparamtypeid, fparam, fvalue, fenable) values (?, ?, ?, ?, ?, ?, ?)";
            // fvalue is always "true"; only fenable varies. It is "1" when imsc has at least one
            // fa migration control row, otherwise "0". For example, an empty
            // t_dmw_migration_control inserts the row disabled.
            Object[] params = {
                    id,
                    cloudIdFi,
                    appIdFa,
                    paramTypeId,
                    param,
                    "true",
                    faHasData ? "1" : "0"
            };
            // The insert goes to the fa route, the same route as the existence check, while only
            // the enable lookup reads imsc.
            DB.execute(DBRoute.of("fa"), insertSql, params);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }
}
