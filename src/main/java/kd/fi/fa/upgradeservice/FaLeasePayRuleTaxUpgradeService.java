/*
 * Copies the tax amount from lease pay plans into lease pay rule entries whose tax is null or
 * zero. Rule rows are read first and indexed by a text key made of contract id, pay item id and
 * short-formatted start date. Each rule then triggers one plan lookup by those same three values,
 * and the key rebuilt from the plan row finds the rule entry id to update. All updates go out as
 * one batch inside a new transaction, which commits only when there is something to write.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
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
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Tuple;

/**
 * <h3>租赁付款规则税额升级服务</h3>
 * <p>将租金规则中的税额为空或为0的数据修复为付款计划中的税额</p>
 */
public class FaLeasePayRuleTaxUpgradeService implements IUpgradeService {

    /**
     * fa业务库路由
     */
    private static final DBRoute DB_FA = DBRoute.of("fa");

    /**
     * 查询需要修复的数据
     */
    private static final String SELECT_PAY_RULE = "SELECT fid, fentryid, fpayitemid, fstartdate FROM t_fa_lease_pay_rule WHERE ftax IS NULL OR ftax = 0;";

    /**
     * 查询租赁付款计划中的税额
     */
    private static final String SELECT_PAY_PLAN = "SELECT fid, fpayitemid, fstartdate, ftax FROM t_fa_lease_pay_plan WHERE fid = ? AND fpayitemid = ? AND fstartdate = ?;";

    /**
     * 修复租赁付款规则数据
     */
    private static final String UPDATE_PAY_RULE = "UPDATE t_fa_lease_pay_rule SET ftax = ? WHERE fentryid = ?;";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle handle = TX.requiresNew()){
            try {
                // 查询租金规则
                List<Object[]> payRuleList = queryPayRuleList();
                Map<String, Long> payRuleMap = new HashMap<>(payRuleList.size());
                List<Object[]> queryPayPlanParams = new ArrayList<>(payRuleList.size());
                SimpleDateFormat format = DateUtil.getShortDate();

                // Rows with no start date are dropped because both the plan lookup and the key
                // need it. Example: id 100 with pay item 7 yields the key "100_7_" followed by the
                // formatted date, mapped to that rule's entry id. If two entries share a key, the
                // later entry id replaces the earlier one.
                for(Object[] arr : payRuleList){
                    long id = (long)arr[0];
                    long entryId = (long)arr[1];
                    long payItemId = (long)arr[2];
                    Date startDate = (Date)arr[3];
                    if(startDate == null){
                        continue;
                    }
                    payRuleMap.put(id + "_" + payItemId + "_" + format.format(startDate), entryId);
                    queryPayPlanParams.add(new Object[]{id, payItemId, startDate});
                }

                // 组装批量更新数据
                List<Object[]> updatePayRuleParams = new ArrayList<>(queryPayPlanParams.size());
                // Each rule costs one query. A rule with no matching plan row, or whose plan row
                // has no start date, yields null and is skipped.
                for(Object[] params : queryPayPlanParams){
                    Tuple<String, BigDecimal> taxTuple = queryPayPlanTaxTuple(params);
                    if(taxTuple == null){
                        continue;
                    }
                    // The key is rebuilt from the plan row with the same short-date formatter, so
                    // it matches the key stored above. A null plan tax is written as null.
                    Long entryId =  payRuleMap.get(taxTuple.item1);
                    updatePayRuleParams.add(new Object[]{taxTuple.item2, entryId});
                }
                if(!updatePayRuleParams.isEmpty()){
                    // The logged count is the length of the returned array, one element per
                    // parameter set, not a sum of affected rows.
                    int[] successNum = DB.executeBatch(DB_FA, UPDATE_PAY_RULE, updatePayRuleParams);
                    handle.commit();
                    result.setLog("lease contract pay rule update success count: " + successNum.length);
                    result.setSuccess(true);
                } else {
                    result.setSuccess(true);
                    result.setLog("lease contract pay rule needn't update");
                }
            }catch (Exception ex){
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("lease contract pay rule update failed :" + ex.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }

    private List<Object[]> queryPayRuleList(){
        return DB.query(DB_FA, SELECT_PAY_RULE, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> result = new ArrayList<>(16);
                while(rs.next()){
                    Object[] param = new Object[4];
                    // getLong returns 0 for a null column, so the later casts to long never meet a
                    // null.
                    param[0] = rs.getLong("fid");
                    param[1] = rs.getLong("fentryid");
                    param[2] = rs.getLong("fpayitemid");
                    param[3] = rs.getDate("fstartdate");
                    result.add(param);
                }
                return result;
            }
        });
    }

    private Tuple<String, BigDecimal> queryPayPlanTaxTuple(Object[] params){
        SimpleDateFormat format = DateUtil.getShortDate();
        return DB.query(DB_FA, SELECT_PAY_PLAN, params, new ResultSetHandler<Tuple<String, BigDecimal>>() {
            @Override
            public Tuple<String, BigDecimal> handle(ResultSet rs) throws Exception {
                // Only the first matching plan row is used; further rows with the same id, pay
                // item and start date are ignored.
                if(rs.next()){
                    long fid = rs.getLong("fid");
                    long payItemId = rs.getLong("fpayitemid");
                    Date startDate = rs.getDate("fstartdate");
                    BigDecimal tax = rs.getBigDecimal("ftax");
                    if(startDate == null){
                        return null;
                    }
                    return new Tuple<>(fid + "_" + payItemId + "_" + format.format(startDate), tax);
                }
                return null;
            }
        });
    }
}
