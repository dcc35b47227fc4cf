/*
 * Counts the rows of the asset card financial table t_fa_card_fin before the upgrade SQL runs and,
 * unless the table is empty or holds more than 8,000,000 rows, runs
 * FaHisFinIsneeddepreUpgradeUtil.hisFinIsneeddepreUpgrade inside a transaction. The class is its
 * own ResultSetHandler, so its handle method turns the count query into a Long. Any exception is
 * caught and returned as a failed UpgradeResult carrying the stack trace instead of propagating.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaHisFinIsneeddepreUpgradeUtil;

public class FaHisFinIsneeddepreUpgradeService implements IUpgradeService, ResultSetHandler<Long> {

    private static final Log log = LogFactory.getLog(FaHisFinIsneeddepreUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.required("accountmappingversion")) {
            try {
                Long startTime = System.currentTimeMillis();

                String finCountSql = "select count(fid) counts from t_fa_card_fin where 1=1";
                // 资产卡片财务信息表的数量
                Long allCounts = DB.query(FaConstants.faDBRoute, finCountSql, this);

                //1.当大于800w时，不做处理，直接返回成功
                if (allCounts > 8000000L) {
                    result.setSuccess(true);
                    log.info("FaHisFinIsneeddepreUpgradeService_largethan500_SUCCESS");
                    return result;
                }

                //2.当卡片财务信息表的数据存在时，执行更新
                if (allCounts > 0) {
                    FaHisFinIsneeddepreUpgradeUtil.hisFinIsneeddepreUpgrade();
                }

                result.setSuccess(true);
                log.info("FaHisFinIsneeddepreUpgradeService_SUCCESS");

                Long endTime = System.currentTimeMillis();
                // Integer division truncates to whole seconds, so 2,500 ms is logged as 2.
                Long totalTime = (endTime - startTime) / 1000;
                log.info(String.format("FaHisFinIsneeddepreUpgradeService总共耗时：%s s", totalTime));

                tx.commit();
            } catch (Throwable throwable) {
                // Marking rollback before the handle closes undoes the util's writes; the rethrow
                // reaches the outer catch, which turns it into the error result.
                tx.markRollback();
                throw throwable;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("FaHisFinIsneeddepreUpgradeService_ERROR");
            result.setErrorInfo("FaHisFinIsneeddepreUpgradeService_ERROR"
                    + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    @Override
    public Long handle(ResultSet rs) throws Exception {
        try {
            // 只需取一行数据，表示卡片财务信息表的数量
            while (rs.next()) {
                return rs.getLong("counts");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        // Reached only when the count query returned no rows.
        return 0L;
    }
}
