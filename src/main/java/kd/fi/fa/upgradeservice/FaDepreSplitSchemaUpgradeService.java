/*
 * Moves the assets that each depreciation split schema stores as delimited text into rows of
 * t_fa_depresplitschema_ast. Only schemas that have no rows there yet are read, so a rerun skips
 * those already converted. Each ftext is split into segments on ';', and the part of each segment
 * before its first ':' is parsed as an asset id. One row per asset is inserted with a generated
 * primary key, all in one new transaction that rolls back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/*
* 折旧分摊方案方案中资产拼接ftext转换为字段t_fa_depresplitschema_ast
* 使用pk id为主键
* */
public class FaDepreSplitSchemaUpgradeService implements IUpgradeService {


    private static final Log logger = LogFactory.getLog(FaDepreSplitSchemaUpgradeService.class);
    private static DBRoute fa = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {

                StringBuilder querySql = new StringBuilder("select a.fid, a.ftext from t_fa_depresplitschema a ");
                // NOT EXISTS limits the conversion to schemas that have no asset rows yet.
                querySql.append("where not exists (select 1 from t_fa_depresplitschema_ast d where d.fid = a.fid)");

                List<Object[]> queryResult = DB.query(fa, querySql.toString(), rs -> {
                    List<Object[]> resultList = new ArrayList<>(10);
                    while (rs.next()) {
                        Object[] data = new Object[2];
                        data[0] = rs.getLong("fid");
                        data[1] = rs.getString("ftext");
                        resultList.add(data);
                    }
                    return resultList;
                });

                int size = queryResult.size();
                // With nothing to convert, the method returns without committing, since nothing
                // has been written.
                if (size == 0) {
                    return result;
                }

                List<Object[]> params = new ArrayList<>(20);
                for (Object[] data : queryResult) {
                    Object fid = data[0];
                    Object text = data[1];
                    // A null or empty ftext is logged and skipped, so it does not stop the other
                    // schemas.
                    if (text == null || StringUtils.isEmpty(text.toString())) {
                        logger.warn("t_fa_depresplitschema data is invalid ftext is empty! fid = {}", fid);
                        continue;
                    }
                    String[] assIdWithFields = text.toString().split(";");
                    for (String assIdWithField : assIdWithFields) {
                        // A segment such as "101:x" gives split[0] = "101". A segment made only of
                        // colons splits into an empty array and is skipped.
                        String[] split = assIdWithField.split(":");
                        if (split.length == 0) {
                            logger.warn("t_fa_depresplitschema data is invalid ftext is empty! fid = {}", fid);
                            continue;
                        }
                        // Parsing throws NumberFormatException when the first part is not a whole
                        // number, which sends the whole run to the catch and rolls it back.
                        long assId = Long.parseLong(split[0]);
                        // 0 holds the place of the primary key, which is filled in once the total
                        // row count is known so that all ids can be generated in one call.
                        Object[] param = {0, fid, assId};
                        params.add(param);
                    }
                }
                if (params.size() == 0) {
                    return result;
                }

                // One id is generated per row and assigned in list order, so pks and params have
                // the same length.
                long[] pks = DB.genLongIds("t_fa_depresplitschema_ast", params.size());
                int index = 0;
                for (Object[] param : params) {
                    param[0] = pks[index++];
                }
                // Columns follow the param order: generated key, schema fid, asset id.
                String insertSql = "INSERT INTO t_fa_depresplitschema_ast(FPKID,FID,fbasedataid) VALUES (?,?,?)";
                int[] executeBatch = DB.executeBatch(fa, insertSql, params);
                txHandle.commit();
                result.setLog("t_fa_depresplitschema_ast update success count" + executeBatch.length);

            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog(e.getMessage());
                txHandle.markRollback();
            }
        }
        return result;
    }
}
