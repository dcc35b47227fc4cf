/*
 * Fills in the number and name of asset books whose fnumber or fname equals a single space. Each
 * value joins the book's organization data from basedata with its depreciation use data from fa.
 * The two sources sit on different routes, so the join happens in memory on algo DataSets rather
 * than in SQL. The entry point wraps the work in a transaction and reports failure through
 * UpgradeResult instead of throwing.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 资产账簿的名称、编码由后台直接维护，但是旧数据没有资产账簿的名称、编码，需要刷旧数据
 *
 * 新的资产账簿编码 = 组织编码 + 折旧用途编码，名称 = 组织名称 + 折旧用途名称
 */
public class FaAssetBookNameAndNumberUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.fa.upgradeservice.FaAssetBookNameAndNumberUpgradeService");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle handle = TX.required("accountmappingversion")){
            try {
                upgradeNumberandName();
                result.setSuccess(true);
                log.info("FAUPGRADE_ASSETBOOK_SUCCESS");
                handle.commit();
            } catch (Throwable throwable) {
                handle.markRollback();
                throw throwable;
            }
        } catch (Exception e) { // 无需再次捕获异常 只记录错误信息即可
            // 失败情况下返回错误信息
            result.setSuccess(false);
            log.info("FAUPGRADE_ASSETBOOK_ERROR");
            result.setErrorInfo("FAUPGRADE_ASSETBOOK_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void upgradeNumberandName(){
        // 资产账簿表的折旧用途引用了折旧用途表的fid
        // 资产账簿表通过使用组织id引用了组织表的fid
        // 最终的资产账簿名称应该是 组织的fname + 折旧用途的fname，
        // 最终的资产账簿编码应该是 组织的fnumber + 折旧用途的fnumber，
        // 因此要快速根据资产账簿fid找到使用组织和折旧用途的fname、fnumber
        // 先找资产账簿fid 使用组织fid 和 折旧用途的fnumber 和 fname
        String sql = "select a.fid,a.forgid,b.fnumber fdeprenumber,b.fname fdeprename  from t_fa_assetbook a left join t_fa_depreuse b on a.fdepreuse = b.fid where a.fnumber = ' ' or a.fname = ' '";
        DBRoute dbRoute = DBRoute.of("fa");

        DataSet bookDepreuseSet = DB.queryDataSet(FaAssetBookNameAndNumberUpgradeService.class.getName(), dbRoute, sql);
        // Every organization is loaded, not only the referenced ones, because matching to books
        // happens afterwards in memory.
        sql = "select fid,fnumber forgnumber,fname forgname from t_org_org";
        DataSet orgSet = DB.queryDataSet(FaAssetBookNameAndNumberUpgradeService.class.getName(), DBRoute.basedata, sql);
        // 以资产账簿数据集为基础左连接组织数据集，连接条件为账簿的forgid等于组织的fid，再拼接出新的编码和名称
        DataSet resultSet = bookDepreuseSet.leftJoin(orgSet).on("forgid", "fid").
            select(new String[] {"fid", "fdeprenumber", "fdeprename"}, new String[] {"forgnumber", "forgname"}).finish().
            select("fid, concat(forgnumber, fdeprenumber) fnewnumber, concat(forgname, fdeprename) fnewname");

        List<Object[]> params = new ArrayList<>(16);
        Row next;
        while (resultSet.hasNext()){
            next = resultSet.next();
            // Order matches the update placeholders: number, name, then fid.
            Object[] param = new Object[3];
            param[0] = next.getString("fnewnumber");
            param[1] = next.getString("fnewname");
            param[2] = next.getLong("fid");
            params.add(param);
        }
        resultSet.close();
        orgSet.close();
        bookDepreuseSet.close();
        // 更新资产账簿编码、名称
        if (!params.isEmpty()){
            String updateNumberSql = "update t_fa_assetbook set fnumber = ?,fname = ? where fid = ?";
            // The update runs on the fa route, where the books were read.
            DB.executeBatch(dbRoute, updateNumberSql, params);
        }
    }
}
