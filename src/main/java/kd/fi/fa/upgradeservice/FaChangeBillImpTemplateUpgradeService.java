/*
 * Adds a physical-change detail entry and its id column to one import template, just before the
 * finance entry, and moves the finance entry under it. It stops early if those rows already exist
 * or the finance entry is absent, so rerunning after a success changes nothing. Otherwise it
 * shifts sequence numbers, inserts two rows with fresh ids and reparents, all in one transaction.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

public class FaChangeBillImpTemplateUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult(null);
        try (TXHandle tx = TX.required("accountmappingversion")) {
            try {
                // ResultSet::next yields true when any row matches, so either key being present
                // means the template was already upgraded.
                Boolean isExists = DB.query(DBRoute.base, "select fid from t_bas_importtemplateentry where fid = 768587392033833984 and ffieldkey in ('realentry.id', 'realentry')", ResultSet::next);
                if (isExists) {
                    return upgradeResult;
                }

                // The finance entry's fseq becomes the insert position. A missing row, or one
                // whose fseq is 0, returns 0 and ends the step without changes.
                int index = DB.query(DBRoute.base, "select fseq from t_bas_importtemplateentry where fid = 768587392033833984 and ffieldkey = 'finentry'", resultSet -> {
                    if (resultSet.next()) return resultSet.getInt("fseq");
                    return 0;
                });

                if (index == 0) {
                    return upgradeResult;
                }

                // 为新增的两行腾出序号
                DB.execute(DBRoute.base, "update t_bas_importtemplateentry set fseq = fseq + 2 where fid = 768587392033833984 and fseq >= " + index);

                // Two ids are generated: the first for the realentry row and the second for its id
                // column.
                long[] entryIds = DBServiceHelper.genLongIds("t_bas_importtemplateentry", 2);

                String insertSql = "INSERT INTO t_bas_importtemplateentry " +
                        "(FID,FISIMPORT,FISFIELD,FIMPORTPROP,FPARENTENTRYID,FENTRYID,FFIELDKEY,FSEQ,FMUSTINPUT,FDESCRIPTION,FEXPORTPROP,FFIELDNAME)" +
                        " VALUES(768587392033833984,'0','0',' ',?,?,?,?,'0',' ',' ',?)";

                long realEntryId = entryIds[0];
                long realEntryIdId = entryIds[1];


                // The detail row gets fseq index and parent 770182575669972992, and the id row
                // gets index + 1 with the detail row as its parent. For example, with finentry at
                // 5, the shift moves it to 7 and leaves 5 and 6 for these two rows.
                DB.execute(DBRoute.base, insertSql, new Object[]{770182575669972992L, realEntryId, "realentry", index, ResManager.loadKDString("实物变更详情", "FaChangeBillImpTemplateUpgradeService_0", "fi-fa-upgradeservice")});
                DB.execute(DBRoute.base, insertSql, new Object[]{realEntryId, realEntryIdId, "realentry.id", index + 1, ResManager.loadKDString("实物变更详情.id", "FaChangeBillImpTemplateUpgradeService_1", "fi-fa-upgradeservice")});
                // 财务分录挂到实物变更详情下
                DB.execute(DBRoute.base, "update t_bas_importtemplateentry set fparententryid = " + realEntryId + " where fid = 768587392033833984 and ffieldkey = 'finentry'");
                tx.commit();
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        } catch (Exception e) {
            // Only a caught exception changes the result here. The commit path and the early
            // returns leave it as constructed.
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo("UPGRADE_CHANGE_IMPORT_TEMPLATE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return upgradeResult;
    }
}
