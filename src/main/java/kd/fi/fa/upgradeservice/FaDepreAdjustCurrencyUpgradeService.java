/*
 * Fills the currency of depreciation adjustment bills from the base currency of the asset book
 * that has the same organization and depreciation use. It first checks that any adjustment bill
 * exists. It then reads every asset book's org, depreciation use and base currency, and runs one
 * batched update per book in a new transaction. When there are no bills or no books, it ends with
 * success and an explanatory log. An exception rolls back and is reported in the result.
 */
package kd.fi.fa.upgradeservice;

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
 * depre adjust upgrade depre adjust currency field
 */
public class FaDepreAdjustCurrencyUpgradeService implements IUpgradeService {

    private static final String DB_ROUT_FA = "fa";
    /**
     * DISTINCT gives one row per org and depreciation use pair; these pairs are used only to
     * detect whether any bill exists.
     */
    private static final String QUERY_DEPRE_ADJUST = "SELECT DISTINCT FORGID, FDEPREUSEID FROM T_FA_DEPREADJUSTBILL;";
    private static final String QUERY_CURRENCY_FROM_BOOK = "SELECT FORGID, FDEPREUSE, FBASECURRENCYID FROM T_FA_ASSETBOOK;";
    private static final String UPDATE_DEPRE_ADJUST = "UPDATE T_FA_DEPREADJUSTBILL SET FCURRENCYID = ? WHERE FORGID = ? AND FDEPREUSEID = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DBRoute route = DBRoute.of(DB_ROUT_FA);
                // get org and depreUse
                List<Object[]> orgAndDepreUse = DB.query(route, QUERY_DEPRE_ADJUST, new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> result = new ArrayList<>(16);
                        while (rs.next()) {
                            result.add(new Object[]{rs.getLong("forgid"), rs.getLong("fdepreuseid")});
                        }
                        return result;
                    }
                });
                // With no bills there is nothing to update, so the method returns before it reads
                // any books.
                if (orgAndDepreUse == null || orgAndDepreUse.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("haven't depre adjust bill, needn't update data.");
                    return result;
                }

                // The update parameters come from the asset books, not from the bill pairs, so
                // each book adds one update, in the order currency, org, depreciation use. For
                // example, a book with org 10, use 2 and currency 7 sets every bill with org 10
                // and use 2 to currency 7. A book with no such bills matches no rows.
                List<Object[]> updateParams = DB.query(route, QUERY_CURRENCY_FROM_BOOK, new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> result = new ArrayList<>(16);
                        while (rs.next()) {
                            result.add(new Object[]{rs.getLong("fbasecurrencyid"), rs.getLong("forgid"), rs.getLong("fdepreuse")});
                        }
                        return result;
                    }
                });

                // update data
                if (!updateParams.isEmpty()) {
                    // The count is the number of batched statements, which equals the number of
                    // books, not the number of bills changed.
                    int[] successNum = DB.executeBatch(route, UPDATE_DEPRE_ADJUST, updateParams);
                    txHandle.commit();
                    result.setLog("depre adjust bill update success count: " + successNum.length);
                    result.setSuccess(true);
                    return result;
                }
                // This is reached only when no asset book exists. Only queries have run up to
                // here, so nothing was written.
                result.setSuccess(true);
                result.setLog("haven't asset book, needn't update data.");
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog("depre adjust bill update failed :" + e.getMessage());
                txHandle.markRollback();
            }
        }
        return result;
    }
}
