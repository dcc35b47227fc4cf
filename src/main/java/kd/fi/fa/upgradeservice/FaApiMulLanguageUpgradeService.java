/*
 * Adds Chinese (zh_CN) names for a fixed list of open API service ids to t_open_apiservice_l on
 * the sys route, and skips any id that already has a row there. The upgrade entry point opens a
 * transaction, delegates to upgradeApiMulLanguage, and turns any exception into a failed
 * UpgradeResult that carries the stack trace. The fids and names arrays are paired by index, so
 * their order and length must stay aligned with each other.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 升级服务，
 * t_open_apiservice_l表，insert新API对应的中文数据
 */
public class FaApiMulLanguageUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaApiMulLanguageUpgradeService");

    @SuppressWarnings("all")
    private static final DBRoute sys = DBRoute.of("sys");

    @SuppressWarnings("all")
    private static final String TABLE_NAME = "t_open_apiservice_l";

    private static final String SYSTEM_TYPE = "fi-fa-upgradeservice";

    private static final String ZH_CN = "zh_CN";

    private static final String ALGO_KEY = "kd.fi.fa.upgradeservice.FaApiMulLanguageUpgradeService";

    /**
     * Service ids that receive a Chinese name. Entry i pairs with names[i].
     */
    private static final Long[] fids = {1503511820290683904L, 1503512235073546240L, 1503512432298108928L,
        1505130419996321792L, 1503506222731949056L, 1503506673099286528L, 1503507007989543936L, 1503513589641049088L,
        1503513755232171008L, 1503513921041396736L, 1503514817959752704L, 1503514373128647680L, 1503514595426759680L,
        1505156209462767616L, 1503633144258425856L, 1504907773966775296L, 1504458601992104960L, 1503606722844108800L,
        1503599895121176576L};
    /**
     * Resolved once, when the class loads, through ResManager. The last two entries share one
     * resource key, so both of those ids get the same text.
     */
    private static final String[] names = {ResManager.loadKDString("资产变更单撤销", "FaApiMulLanguageUpgradeService_0", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单提交", "FaApiMulLanguageUpgradeService_1", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单删除", "FaApiMulLanguageUpgradeService_2", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单保存", "FaApiMulLanguageUpgradeService_3", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单查询", "FaApiMulLanguageUpgradeService_4", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单反审核", "FaApiMulLanguageUpgradeService_5", "fi-fa-upgradeservice"),
        ResManager.loadKDString("资产变更单审核", "FaApiMulLanguageUpgradeService_6", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单删除", "FaApiMulLanguageUpgradeService_7", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单反审核", "FaApiMulLanguageUpgradeService_8", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单审核", "FaApiMulLanguageUpgradeService_9", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单提交", "FaApiMulLanguageUpgradeService_10", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单查询", "FaApiMulLanguageUpgradeService_11", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单撤销", "FaApiMulLanguageUpgradeService_12", "fi-fa-upgradeservice"),
        ResManager.loadKDString("清理单保存", "FaApiMulLanguageUpgradeService_13", "fi-fa-upgradeservice"),
        ResManager.loadKDString("盘点记录保存", "FaApiMulLanguageUpgradeService_14", "fi-fa-upgradeservice"),
        ResManager.loadKDString("租赁合同撤销终止", "FaApiMulLanguageUpgradeService_15", "fi-fa-upgradeservice"),
        ResManager.loadKDString("租赁合同终止", "FaApiMulLanguageUpgradeService_16", "fi-fa-upgradeservice"),
        ResManager.loadKDString("查询", "FaApiMulLanguageUpgradeService_17", "fi-fa-upgradeservice"),
        ResManager.loadKDString("查询", "FaApiMulLanguageUpgradeService_17", "fi-fa-upgradeservice")};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The work runs in a required transaction. It is committed only after
        // upgradeApiMulLanguage returns, and any throwable marks it for rollback before being
        // rethrown to the outer catch.
        try (TXHandle handle = TX.required("accountmappingversion")) {
            try {
                upgradeApiMulLanguage();
                result.setSuccess(true);
                log.info("UPGRADE_API_SUCCESS");
                handle.commit();
            } catch (Throwable throwable) {
                handle.markRollback();
                throw throwable;
            }
        } catch (Exception e) {
            // 失败情况下返回错误信息
            result.setSuccess(false);
            // Only Exception is caught here, so an Error rethrown by the inner block still leaves
            // the method. For exceptions, the result is marked failed and the full stack trace is
            // appended to the error code.
            log.info("UPGRADE_API_ERROR");
            result.setErrorInfo("UPGRADE_API_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void upgradeApiMulLanguage() {
        // 1 构建待插入的中文数据
        // 2 过滤本地库已存在的API
        // 3 往多语言表中添加中文数据
        Map<Long, Object[]> map = new HashMap<>(fids.length);
        // One key is generated per fid.
        String[] fpkids = DB.genStringIds(TABLE_NAME, fids.length);
        for (int i = 0; i < fids.length; i++) {
            // Parameter order matches the insert columns fpkid, fid, flocaleid, fname.
            Object[] paramCn = {fpkids[i], fids[i], ZH_CN, names[i]};
            // Keyed by fid so that ids found in the table can be dropped by a plain remove.
            map.put(fids[i], paramCn);
        }
        // 过滤本地库已存在的API
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Any existing row for a fid counts as present, whatever its locale, because the query
        // does not filter on flocaleid.
        sqlBuilder.append("select distinct(fid) from t_open_apiservice_l where ");
        sqlBuilder.appendIn("fid", fids);
        DataSet dataSet = DB.queryDataSet(ALGO_KEY, sys, sqlBuilder);
        for (Row row : dataSet) {
            // Ids already in the table are removed, so a rerun inserts nothing for them. If all
            // of them exist, the map ends empty and the insert is skipped.
            map.remove(row.getLong("fid"));
        }
        dataSet.close();
        if (map.size() > 0) {
            String insetSql = "insert into t_open_apiservice_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
            List<Object[]> paramList = new ArrayList<>(map.values());
            // One batched insert covers every remaining id. HashMap iteration order decides only
            // the order of the batch, not its content.
            DB.executeBatch(sys, insetSql, paramList);
        }
    }
}
