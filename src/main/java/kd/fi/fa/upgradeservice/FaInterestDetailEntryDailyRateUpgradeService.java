/*
 * Fills in the real daily rate of interest detail entries: entries are read joined to their
 * header, those whose rate is missing or not positive are collected with the header's daily rate,
 * and all are written back in one batch. The query and the update share one new transaction; on
 * any exception the result is marked failed with the message and the transaction is marked for
 * rollback, so no partial batch is kept.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 利息明细分录日利率数据更新：分录实际日利率为空或不大于0时，取表头日利率
 */
public class FaInterestDetailEntryDailyRateUpgradeService implements IUpgradeService {

    private static final String DB_ROUT_FA = "fa";

    /**
     * The left join also returns headers without entries; the handler selects rows by
     * frealdailyrate alone.
     */
    private static final String QUERY_INTEREST_DETAIL = "select a.fdailyrate, b.fentryid, b.frealdailyrate "
            + "from t_fa_interest_detail a left join t_fa_interest_detail_e  b on a.fid = b.fid;";

    private static final String UPDATE_INTEREST_DETAIL = "update t_fa_interest_detail_e set frealdailyrate = ? where fentryid = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DBRoute fa = DBRoute.of(DB_ROUT_FA);
                List<Object[]> updateParams = DB.query(fa, QUERY_INTEREST_DETAIL, new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> result = new ArrayList<>(32);
                        while (rs.next()) {
                            BigDecimal entryRate = rs.getBigDecimal("frealdailyrate");
                            // compareTo ignores scale, so 0 and 0.00 both count as not positive,
                            // as does -0.01; e.g. an entry at 0.0000 under a header rate of 0.0003
                            // is queued as (0.0003, entry id).
                            if (entryRate == null || BigDecimal.ZERO.compareTo(entryRate) >= 0) {
                                // Parameter order matches the update statement: the rate first,
                                // then the entry id.
                                Object[] param = new Object[2];
                                param[0] = rs.getBigDecimal("fdailyrate");
                                param[1] = rs.getLong("fentryid");
                                result.add(param);
                            }
                        }
                        return result;
                    }
                });
                // With nothing to fix the method returns success without committing.
                if (updateParams == null || updateParams.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("haven't interest detail, needn't update data.");
                    return result;
                }
                int[] successNum = DB.executeBatch(fa, UPDATE_INTEREST_DETAIL, updateParams);
                handle.commit();
                // The logged count is the number of batch statements, one per queued entry, not a
                // sum of affected rows.
                result.setLog("update success count: " + successNum.length);
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("update failed :" + e.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }

}
