/*
 * Assigns bill numbers of the form orgNumber-depreUseNumber-periodNumber-NNNN to asset devalue
 * records selected by their trimmed fbillno. Each issued serial is also recorded in
 * t_signer_record. The bill update runs in one new transaction and the serial records in a second
 * new one, so they commit separately and in that order. Bills, periods and depreciation uses are
 * read from fa, and org numbers from basedata. TempData holds each bill's values between the query
 * and the numbering loop, so the org numbers can be fetched before numbering starts.
 */
package kd.fi.fa.upgradeservice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 资产减值补录 单据编号修复升级服务
 * 需求：资产减值补录的单据编号为空的数据，需要补上单据编号。
 *      组成规则：组织编码-折旧用途编码-期间编码-4位流水号
 *      流水号写入流水记录表。
 */
public class FaAssetDevalueBillNoUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaAssetDevalueBillNoUpgradeService");

    /**
     * Pads the serial to four digits: 1 becomes 0001 and 12 becomes 0012. Values above 9999 print
     * with more digits.
     */
    private static final DecimalFormat SERIAL_NUMBER = new DecimalFormat("0000");

    // 分割字符
    private static final String SPLIT = "_split_";

    /**
     * Fixed part of every record key, placed directly after BAS_CODE_RULE.
     */
    private static final String RULE_ID = "2HK046AH1JG=";

    private static final String BAS_CODE_RULE = "bas/coderule/";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // insertParam is filled inside the first transaction but written only in the second, so it
        // is declared outside both.
        try {
            // 待插入流水记录表的数据
            List<Object[]> insertParam = new ArrayList<>(200);
            // 单据更新事务
            try (TXHandle requiresNew = TX.requiresNew()) {
                try {
                    // 1 查询出单据编号为空的数据
                    // 2 按组织、折旧用途、期间生成流水号并更新单据编号
                    // 3 记录流水号，之后写入流水记录表
                    String queryAssetDevalue = "select a.fid fid, a.forgid forgid, c.fnumber depreusenumber, b.fnumber periodnumber from t_fa_asset_devalue a " +
                        "inner join t_bd_period b on a.fdevalueperiod = b.fid " +
                        "inner join t_fa_depreuse c on a.fdepreuseid = c.fid " +
                        "where trim(a.fbillno) = ''";
                    // Inner joins drop bills whose period or depreciation use row is missing, so
                    // those bills keep their current number.
                    DataSet assetDevalue = DB.queryDataSet("queryAssetDevalue", DBRoute.of("fa"), queryAssetDevalue);
                    // When no bill matches, the method returns before the org lookup and before
                    // the second transaction.
                    if (assetDevalue.isEmpty()){
                        assetDevalue.close();
                        return result;
                    }
                    List<TempData> updateData = new ArrayList<>(512);
                    // The set removes duplicate org ids, so the IN list names each organization
                    // once.
                    Set<Long> orgIds = new HashSet<>(64);
                    for (Row row : assetDevalue) {
                        Long id = row.getLong("fid");
                        Long orgId = row.getLong("forgid");
                        String depreUseNumber = row.getString("depreusenumber");
                        String periodNumber = row.getString("periodnumber");
                        TempData tempData = new TempData(id, orgId, depreUseNumber, periodNumber);
                        updateData.add(tempData);
                        orgIds.add(orgId);
                    }
                    assetDevalue.close();
                    SqlBuilder orgSql = new SqlBuilder();
                    orgSql.append("select fid, fnumber from t_org_org where ");
                    orgSql.appendIn("fid ",orgIds.toArray());
                    // Organizations are read from the basedata route, separately from the fa query
                    // above.
                    DataSet orgNumberDataSet = DB.queryDataSet("queryOrg", DBRoute.basedata, orgSql);
                    Map<Long, String> orgToNumber = new HashMap<>(orgIds.size());
                    for (Row row : orgNumberDataSet) {
                        Long id = row.getLong("fid");
                        String number = row.getString("fnumber");
                        orgToNumber.put(id, number);
                    }
                    orgNumberDataSet.close();
                    List<Object[]> updateParam = new ArrayList<>(updateData.size());
                    // <单据编号前缀，最大流水号>
                    Map<String, Integer> billMaxSerial = new HashMap<>(updateData.size());
                    for (TempData tempData : updateData) {
                        Long orgId = tempData.getOrgId();
                        String orgNumber = orgToNumber.get(orgId);
                        String depreUseNumber = tempData.getDepreUseNumber();
                        String periodNumber = tempData.getPeriodNumber();
                        // 格式：orgNumber-depreUseNumber-periodNumber-流水号，流水号在同一前缀下自增
                        String billNo = orgNumber + "-" + depreUseNumber + "-" + periodNumber + "-";
                        // 记录表 key= bas/coderule/2HK046AH1JG=orgNumber_split_depreUseNumber_split_periodNumber
                        String key = BAS_CODE_RULE+RULE_ID+orgNumber+SPLIT+depreUseNumber+SPLIT+periodNumber;
                        // Serials count per prefix, going on from the highest serial already
                        // recorded under its key. Example: with none recorded, two bills for org
                        // 1001, use 01 and period P1 become 1001-01-P1-0001 and 1001-01-P1-0002.
                        Integer serial = billMaxSerial.get(billNo);
                        if (serial == null) {
                            serial = DB.query(DBRoute.basedata, "select max(fconsumeseq) from t_signer_record where fkey = ?",
                                    new Object[]{key}, rs -> rs.next() ? rs.getInt(1) : 0);
                        }
                        serial++;
                        billMaxSerial.put(billNo, serial);
                        billNo = billNo + SERIAL_NUMBER.format(serial);
                        updateParam.add(new Object[]{billNo, tempData.getId()});
                        // Two generated ids fill FID and FENTRYID, FVERSION is 0, and FCONSUMESEQ
                        // is the serial just issued. One record is added per bill, so a prefix
                        // with three bills yields sequences 1, 2 and 3 under the same key.
                        insertParam.add(new Object[]{DBServiceHelper.genStringId(), DBServiceHelper.genStringId(), key, 0, serial});
                    }
                    if (!updateParam.isEmpty()) {
                        String updateSql = "update t_fa_asset_devalue set fbillno = ? where fid = ?";
                        DB.executeBatch(DBRoute.of("fa"), updateSql, updateParam);
                    }
                    // Committed only after the batch update succeeds. A throw skips the second
                    // block entirely, so no serial record is written for a failed update.
                    requiresNew.commit();
                } catch (Throwable throwable){
                    requiresNew.markRollback();
                    throw throwable;
                }
            }
            // 单据更新事务结束，另外新建一个事务保存到记录表

            // 保存到记录表事务
            try (TXHandle requiresNew = TX.requiresNew()) {
                // A separate new transaction, so a failure here cannot undo the bill numbers
                // already committed above.
                try {
                    if (!insertParam.isEmpty()){
                        String consumeSql = "insert into t_signer_record(FID, FENTRYID, FKEY, FVERSION, FCONSUMESEQ) VALUES (?, ?, ?, ?, ?)";
                        // Records go to the basedata route, not to fa where the bills live.
                        DB.executeBatch(DBRoute.basedata, consumeSql, insertParam);
                    }
                    requiresNew.commit();
                } catch (Throwable throwable){
                    requiresNew.markRollback();
                    throw throwable;
                }
            }
            // 保存到记录表事务，结束
        } catch (Exception e) {
            // 失败情况下返回错误信息
            result.setSuccess(false);
            // Exceptions from either transaction land here. By this point the first transaction
            // may already be committed.
            log.info("UPGRADE_ERROR");
            result.setErrorInfo("UPGRADE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    /**
     * One bill's id, organization, depreciation use number and period number, copied out of the
     * query row.
     */
    static class TempData{

        Long id;

        Long orgId;

        String depreUseNumber;

        String periodNumber;

        public TempData(Long id, Long orgId, String depreUseNumber, String periodNumber) {
            this.id = id;
            this.orgId = orgId;
            this.depreUseNumber = depreUseNumber;
            this.periodNumber = periodNumber;
        }

        public Long getId() {
            return id;
        }

        public Long getOrgId() {
            return orgId;
        }

        public String getDepreUseNumber() {
            return depreUseNumber;
        }

        public String getPeriodNumber() {
            return periodNumber;
        }
    }
}
