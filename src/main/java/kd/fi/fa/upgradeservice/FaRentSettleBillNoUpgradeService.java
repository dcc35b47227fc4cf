/*
 * Rewrites the bill number of every rent-settlement row in the fa database as its lease contract's
 * number, a hyphen and a three-digit zero-padded sequence. It first loads all contracts into an
 * id-to-number map. It then reads every settlement, rebuilds the number from the text that follows
 * the contract number and its one-character separator, and queues (new number, id) pairs; a
 * number with no digits there keeps its text. The
 * pairs are written in one batch update inside a fresh transaction, which is committed only after
 * the batch. Any exception rolls the whole run back.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 修复租赁结算单编号
 *
 */
public class FaRentSettleBillNoUpgradeService implements IUpgradeService {

    /**
     * 固资库
     */
    private static final String DB_ROUT_FA = "fa";

    /**
     * 租赁合同
     */
    private static final String QUERY_LEASE_CONTRACT = "select fid, fnumber from t_fa_lease_contract_new";
    /**
     * 租金结算
     */
    private static final String QUERY_RENT_SETTLE = "select fid, fleasecontractid, fbillno from t_fa_lease_rent_settle;";

    private static final String UPDATE_RENT_SETTLE = "update t_fa_lease_rent_settle set fbillno = ? where fid = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        // A new transaction lets the batch update commit or roll back on its own; every exit path,
        // including the early return, reaches close in the finally block.
        TXHandle ts = TX.requiresNew();
        try {
            DBRoute fa = DBRoute.of(DB_ROUT_FA);
            Map<Long, String> idNumberMap = DB.query(fa, QUERY_LEASE_CONTRACT, new ResultSetHandler<Map<Long, String>>() {
                @Override
                public Map<Long, String> handle(ResultSet rs) throws Exception {
                    //id number
                    Map<Long, String> result = new HashMap<Long, String>(16);
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        String number = rs.getString("fnumber");
                        result.put(id, number);
                    }
                    return result;
                }
            });
            List<Object[]> rentSettles = DB.query(fa, QUERY_RENT_SETTLE, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> result = new ArrayList<>(360);
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        String rentSettleNo = rs.getString("fbillno");
                        long leaseContractId = rs.getLong("fleasecontractid");
                        // A settlement whose contract id is not in the map gets no update and
                        // keeps its old bill number.
                        String contractNum = idNumberMap.get(leaseContractId);
                        if (null == contractNum) {
                            //没有租赁合同，略过
                            continue;
                        }
                        int len = contractNum.length();
                        if (rentSettleNo.length() <= len + 1 || !rentSettleNo.substring(len + 1).matches("\\d{1,9}")) {
                            //编号不是合同号加分隔符加数字，略过
                            continue;
                        }
                        //字符串截取
                        String seq = rentSettleNo.substring(len + 1);
                        DecimalFormat format = new DecimalFormat("000");
                        seq = format.format(Integer.valueOf(seq));
                        rentSettleNo = contractNum + "-" + seq;
                        Object[] param = new Object[2];
                        param[0] = rentSettleNo;
                        param[1] = id;
                        result.add(param);
                    }
                    return result;
                }
            });
            // With nothing to update, the method returns success without committing; the finally
            // block still closes the transaction.
            if (null == rentSettles || rentSettles.isEmpty()) {
                //不需要更新
                upgradeResult.setSuccess(true);
                upgradeResult.setLog("haven't rent settle need update.");
                return upgradeResult;
            }
            int[] successNum = DB.executeBatch(fa, UPDATE_RENT_SETTLE, rentSettles);
            ts.commit();
            // The logged count is the number of parameter sets sent in the batch, not a sum of the
            // per-statement results in the returned array.
            upgradeResult.setLog("rent settle update success count: " + successNum.length);
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog("rent settle update failed :" + e.getMessage());
            ts.markRollback();
        } finally {
            ts.close();
        }

        return upgradeResult;
    }


}
