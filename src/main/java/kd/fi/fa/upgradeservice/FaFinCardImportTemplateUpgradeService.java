/*
 * After the upgrade SQL runs, makes sure every import template for fa_card_fin and fa_initcard_fin
 * has an importable 'id' field entry. It collects the template ids and looks up their existing
 * 'id' entries. Templates that have one get it flagged as importable by update. Templates that
 * lack one get a new 'id' entry under their billhead entry from insert, and a mixed set gets both.
 * Id lists are joined into the SQL text rather than bound, and all writes share one new
 * transaction that is rolled back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 财务卡片新增字段“卡片id”修改导入模版
 */
public class FaFinCardImportTemplateUpgradeService implements IUpgradeService {

    private static final DBRoute DB_ROUT_SYS = DBRoute.of("sys");

    /**
     * Template ids are read as longs and turned back into strings, so the joined lists hold only
     * numeric literals.
     */
    private static final String QUERY_IMPORT_TEMPLATE = "select fid from t_bas_importtemplate where fbizobject in ('fa_card_fin', 'fa_initcard_fin');";
    private static final String QUERY_BILL_HEAD = "select fid, fentryid from t_bas_importtemplateentry where fid in (%s) and ffieldkey = 'billhead';";
    private static final String QUERY_ENTRY = "select fid, fentryid from t_bas_importtemplateentry where fid in (%s) and ffieldkey = 'id';";

    private static final String UPDATE = "update t_bas_importtemplateentry set fisimport = '1' where fentryid in (%s);";
    /**
     * Only the template fid, the parent billhead entry id and the new entry id are bound. The
     * remaining columns are fixed, including fseq 3 and the field key 'id'.
     */
    private static final String INSERT = "INSERT INTO t_bas_importtemplateentry(fid,fisimport,fimportprop,fisfield,fparententryid,fentryid,ffieldkey,fseq,fmustinput,fdescription,fexportprop,ffieldname) VALUES (?,'1',' ','1',?,?,'id',3,'0',' ',' ',NULL); ";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.requiresNew()) {
            Set<String> ids = new HashSet<>(4);
            try(DataSet dataSet = DB.queryDataSet(getClass().getName(), DB_ROUT_SYS, QUERY_IMPORT_TEMPLATE)){
                dataSet.forEach(v -> ids.add(v.getLong("fid").toString()));
            }
            // With no matching templates the method returns before any write, leaving the result
            // as constructed.
            if (ids.isEmpty()) {
                return result;
            }
            String idStr = String.join(", ", ids);
            Map<String, String> entryMap = new HashMap<>(4);
            try (DataSet entryDataSet = DB.queryDataSet(getClass().getName(), DB_ROUT_SYS, String.format(QUERY_ENTRY, idStr))){
                // The map keeps one entry per template: if a template has several 'id' entries,
                // the last one read wins.
                entryDataSet.forEach(v -> entryMap.put(v.getLong("fid").toString(), v.getLong("fentryid").toString()));
            }
            try {
                // An empty map means no template has the field, so every template id goes to
                // insert.
                if (entryMap.isEmpty()) {
                    //全是没有id字段的
                    insert(ids, result);
                } else if (ids.size() == entryMap.size()) {
                    // 全是有id字段的，更新列表
                    Set<String> entryIds = new HashSet<>(entryMap.values());
                    // Equal sizes mean every template already has an 'id' entry, because entryMap
                    // keys come only from ids.
                    update(entryIds, result);
                } else  {
                    // 部分有id字段的，部分没有
                    Set<String> idsCopy = new HashSet<>(ids);

                    // retainAll on a copy keeps the templates that already have the field. ids
                    // itself is trimmed afterwards to the templates that still lack it, before
                    // insert.
                    idsCopy.retainAll(entryMap.keySet());
                    Set<String> entryIds = new HashSet<>(idsCopy.size());
                    idsCopy.forEach(v -> entryIds.add(entryMap.get(v)));
                    // 已有字段的执行修改操作
                    update(entryIds, result);
                    // 剩余的执行插入操作
                    ids.removeAll(entryMap.keySet());
                    insert(ids, result);
                }
                // In the mixed case, the success flag and log set by insert overwrite what update
                // set.
                h.commit();
            } catch (Exception ex) {
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog("sql execute failed :" + ex.getMessage());
                h.markRollback();
            }
        }
        return result;
    }

    private void update(Set<String> entryIds, UpgradeResult result) {
        String entryIdStr = String.join(", ", entryIds);
        // The result's success becomes whatever DB.execute returned.
        boolean execute = DB.execute(DB_ROUT_SYS, String.format(UPDATE, entryIdStr));
        result.setSuccess(execute);
    }

    private void insert(Set<String> ids, UpgradeResult result) {
        String idStr = String.join(", ", ids);
        Map<Long, Long> billHeadMap = new HashMap<>(4);
        // Each template's billhead entry becomes the parent of its new 'id' entry; a template with
        // no billhead entry gets no row.
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DB_ROUT_SYS, String.format(QUERY_BILL_HEAD, idStr))){
            dataSet.forEach(v -> billHeadMap.put(v.getLong("fid"), v.getLong("fentryid")));
        }
        // Ids are generated for every template passed in, and rows take them in order only for
        // templates found in billHeadMap.
        long[] newEntryIds = DB.genLongIds("t_bas_importtemplateentry", ids.size());
        List<Object[]> param = new ArrayList<>(4);
        int i = 0;
        for (Map.Entry<Long, Long> entry : billHeadMap.entrySet()) {
            param.add(new Object[]{entry.getKey(), entry.getValue(), newEntryIds[i++]});
        }
        int[] ints = DB.executeBatch(DB_ROUT_SYS, INSERT, param);
        result.setSuccess(true);
        // The log reports the number of statements in the batch, one per template that has a
        // billhead entry.
        result.setLog("update count:" + ints.length);
    }
}
